/* Stand-in for the host platform's script code editor control: the text the user typed (null until typed). */
package kd.bos.form.control;

public class KingScriptEdit extends Control {
	private String text;

	public String getText() {
		return text;
	}

	/** Host side: the user types this text into the editor. */
	public void setText(String text) {
		this.text = text;
	}
}
