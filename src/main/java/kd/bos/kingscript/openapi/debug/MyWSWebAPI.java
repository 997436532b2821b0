/*
 * Exposes the POST endpoint "getToken" under controller "ks", returning the caller's global
 * session id from the current request context as a success result.
 */
package kd.bos.kingscript.openapi.debug;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "ks", desc = "ks")
public class MyWSWebAPI {

  @ApiPostMapping("getToken")
  public CustomApiResult<String> getToken() {
    return CustomApiResult.success(RequestContext.get().getGlobalSessionId());
  }
}
