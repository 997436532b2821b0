/* Stand-in for the host platform's label control: keeps the text shown. */
package kd.bos.form.control;

public class Label extends Control {
	private String text;

	public void setText(String text) {
		this.text = text;
	}

	/** Host side: the text shown. */
	public String getText() {
		return text;
	}
}
