/*
 * Exposes one endpoint that asks the app identified by appId to run its ScriptLibService uploadLib
 * operation and returns the result.
 */
package kd.bos.kingscript.openapi.development;

import kd.bos.kingscript.api.ScriptLibService;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

@ApiController(value = "kingscript-sdk", desc = "kingscript脚本-sdk")
public class SDKService {

    @ApiPostMapping("kingscript/dev/poll/sdk")
    public CustomApiResult<Object> pollSDK(@ApiParam("应用标识") String appId) {
        // The service is addressed by the interface's simple name, and the result is wrapped as
        // success unchanged.
        final Object result = DispatchServiceHelper.invokeBOSService(appId, ScriptLibService.class.getSimpleName(), "uploadLib");
        return CustomApiResult.success(result);
    }

}
