/* Stand-in for the script SDK's WsMessagePusher callback: sends debugger answers and events to the client. */
package kd.sdk.kingscript.debug.client.messagepusher;

public interface WsMessagePusher {

	boolean isConnectionAlive(String debugId);

	void pushMessage(String message);
}
