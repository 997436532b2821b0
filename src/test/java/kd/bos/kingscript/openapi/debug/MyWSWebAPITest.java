/*
 * Checks that MyWSWebAPI.getToken succeeds and returns the global session id of the context bound
 * by signing in.
 */
package kd.bos.kingscript.openapi.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostSessions;
import kd.bos.openapi.common.result.CustomApiResult;

class MyWSWebAPITest {

	@Test
	void getTokenReturnsTheRequestsGlobalSessionId() {
		// signIn binds the returned context as the current one, and getToken reads its global
		// session id from there.
		RequestContext ctx = HostSessions.signIn("1", "alice");
		CustomApiResult<String> result = new MyWSWebAPI().getToken();
		assertTrue(result.isStatus());
		assertEquals(ctx.getGlobalSessionId(), result.getData());
	}
}
