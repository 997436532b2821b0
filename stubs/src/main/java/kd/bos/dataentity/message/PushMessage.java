/* Stand-in for the host platform's push message: a target (kind + id) and its content. */
package kd.bos.dataentity.message;

public class PushMessage {
	private final PushMessageRange range;
	private final String identify;
	private final Object content;

	public PushMessage(PushMessageRange range, String identify, Object content) {
		this.range = range;
		this.identify = identify;
		this.content = content;
	}

	public PushMessageRange getRange() {
		return range;
	}

	public String getIdentify() {
		return identify;
	}

	public Object getContent() {
		return content;
	}
}
