/* Stand-in for the host platform's tab select listener. */
package kd.bos.form.control.events;

public interface TabSelectListener {
	default void tabSelected(TabSelectEvent evt) {
	}
}
