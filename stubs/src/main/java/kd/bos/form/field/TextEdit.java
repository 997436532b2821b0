/* Stand-in for the host platform's text field editor: keeps its caption. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TextEdit extends Control {
	private LocaleString caption;

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}
}
