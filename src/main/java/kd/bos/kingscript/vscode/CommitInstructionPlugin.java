/*
 * Listens for clicks on the form's btnok and btncancel buttons and dispatches on the key of the
 * clicked button.
 */
package kd.bos.kingscript.vscode;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CommitInstructionPlugin extends AbstractFormPlugin {
	
	public void registerListener(EventObject e) {
		addClickListeners("btncancel","btnok");
	}
	
	public void click(EventObject evt) {
		String key = ((Button) evt.getSource()).getKey();
		switch(key) {
		case "btnok":
		case "btncancel":
			break;
		default:
		}
		
	}

}
