/* Stand-in for the host platform's tree node expand (query children) listener. */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
	default void queryTreeNodeChildren(TreeNodeEvent evt) {
	}
}
