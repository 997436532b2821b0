/* Stand-in for the host platform's push target kinds. */
package kd.bos.dataentity.message;

public enum PushMessageRange {
	RootPage, Session
}
