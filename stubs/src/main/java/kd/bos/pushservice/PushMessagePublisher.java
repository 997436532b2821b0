/* Stand-in for the host platform's socket push publisher: keeps every message sent, with its socket ids, for the host to read. */
package kd.bos.pushservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.message.PushMessage;

public class PushMessagePublisher {
	private static final List<Sent> SENT = new CopyOnWriteArrayList<>();

	public static void sendPushMessage(List<String> socketIds, PushMessage message) {
		SENT.add(new Sent(new ArrayList<>(socketIds), message));
	}

	/** Host side: the messages sent so far, oldest first. */
	public static List<Sent> getSent() {
		return new ArrayList<>(SENT);
	}

	/** Host side: forgets the messages sent. */
	public static void clear() {
		SENT.clear();
	}

	public static class Sent {
		private final List<String> socketIds;
		private final PushMessage message;

		Sent(List<String> socketIds, PushMessage message) {
			this.socketIds = socketIds;
			this.message = message;
		}

		public List<String> getSocketIds() {
			return socketIds;
		}

		public PushMessage getMessage() {
			return message;
		}
	}
}
