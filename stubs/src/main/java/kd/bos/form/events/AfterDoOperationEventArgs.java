/* Stand-in for the host platform's after-operation event (source: the FormOperate). */
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {
	public AfterDoOperationEventArgs(Object source) {
		super(source);
	}
}
