/* Stand-in for the host platform's design-time entry grid of a form. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<Object> {
}
