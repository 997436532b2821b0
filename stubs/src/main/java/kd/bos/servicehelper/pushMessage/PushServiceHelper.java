/* Stand-in for the host platform's push service: keeps every message pushed, for the host to read. */
package kd.bos.servicehelper.pushMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {
	private static final List<PushMessage> SENT = new CopyOnWriteArrayList<>();

	public static void push(PushMessage message) {
		SENT.add(message);
	}

	/** Host side: the messages pushed so far, oldest first. */
	public static List<PushMessage> getSent() {
		return new ArrayList<>(SENT);
	}

	/** Host side: forgets the messages pushed. */
	public static void clear() {
		SENT.clear();
	}
}
