/* Stand-in for the host platform's list box item (its content). */
package kd.bos.entity;

public class ListboxItem {
	private String content;

	public void setContent(String content) {
		this.content = content;
	}
}
