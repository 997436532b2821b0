/*
 * Exposes KingScript debugger commands as HTTP POST endpoints for a VS Code client and forwards
 * each command to the script debug server. Nearly every handler follows one pattern: it opens a
 * RequestContextChanged in try-with-resources, creates a fresh DebugServerEndpoint, sends one or
 * more protocol messages addressed by debugId, and returns ProtocolData with the debug id and two
 * command-id values. The client supplies the starting command id (cid), and handlers that send
 * several messages number them consecutively from it. The expected order is prepare, then
 * onPrepared once the debug id is registered, then breakpoint, stepping and inspection calls;
 * mockRunScript sits outside this flow and runs a script directly.
 */
package kd.bos.kingscript.openapi.debug;

import kd.bos.kingscript.console.RequestContextChangeException;
import kd.bos.kingscript.console.RequestContextChanged;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.script.ProjectInitializerManager;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerDisable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerEnable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerEvaluateOnCallFrame;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerGo;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerKeepAlive;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerPause;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerPrepare;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerReady;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerRemoveBreakpoint;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerResume;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointByUrl;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointsActive;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetPauseOnExceptions;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetVariableValue;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerStepInto;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerStepOut;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerStepOver;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeEnable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeGetProperties;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeRunIfWaitingForDebugger;
import kd.sdk.kingscript.debug.client.inspect.domain.type.RuntimeCallFrame;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.debug.endpoint.DebugServerEndpoint;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.log.Logs;

import org.slf4j.Logger;

/**
 * Registered as an API controller, so each annotated method below becomes a POST route, and each
 * returns a CustomApiResult rather than throwing for the context-change case.
 */
@ApiController(value = "kingscript-debugger-protocol", desc = "kingscript-debugger-protocol")
public class DebuggerProtocolService {

    /**
     * Shared by all handlers, but only to record the message of a RequestContextChangeException
     * before the matching failure result is returned.
     */
    private final static Logger logger = Logs.getLogger();

    /**
     * 延长会话激活时间
     * 
     * @param debugId
     * @return
     */
    @ApiPostMapping("kingscript/debugger/keepAlive")
    public CustomApiResult<ProtocolData> keepAlive(@ApiParam("调试ID") String debugId) {
        // The context is a resource, so it is closed when the block exits, including after the
        // return statement has built its result. Only RequestContextChangeException is caught
        // here; any other exception from the endpoint propagates to the caller.
        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            // A new endpoint is created on every call, so this service holds no per-session state
            // and the debug id alone links successive requests.
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();
            // The keep-alive message is built without a command id, which is why the result below
            // reports -1 for both id values.
            endpoint.request(debugId, DebuggerKeepAlive.create());
            return CustomApiResult.success(new ProtocolData(debugId, -1, -1));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            // The error code and message come from the same DebuggerProtocolError constant in
            // every handler, so clients can recognise a context change by that code alone.
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * 调试准备
     * 
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @param enginePoolName 引擎名称
     * @param scriptPaths 脚本路径集
     * @return
     */
    @ApiPostMapping("kingscript/debugger/prepare")
    public CustomApiResult<ProtocolData> prepare(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId,
        @ApiParam("引擎名称") String enginePoolName,
        @ApiParam("脚本路径集") String... scriptPaths) {
        // The message is built before the request context is opened, so malformed arguments are
        // rejected without creating a context or an endpoint.
        String message;
        try {
            message = DebuggerPrepare.createForApi(cid, enginePoolName, scriptPaths);
        } catch (Exception e) {
            // Any exception while building the prepare message becomes failure code "-1"; the
            // exception itself is neither logged nor returned.
            return CustomApiResult.fail("-1","Error parsing arguments");
        }
        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();
            endpoint.request(debugId, message);
            // Only one message is sent with cid, so both id values in the result equal cid.
            return CustomApiResult.success(new ProtocolData(debugId, cid, cid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * prepare方法执行成功后回调方法
     *
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @return
     * @see DebuggerProtocolService#prepare(long, String, String, String...)
     */
    @ApiPostMapping("kingscript/debugger/onPrepared")
    public CustomApiResult<ProtocolData> onPrepared(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId) {
        // Refuses to continue unless DebugInfoRegistry already knows this debug id; in that case
        // no message is sent and the call fails with code "-1".
        if(!DebugInfoRegistry.get().hasRegistered(debugId)) {
            String errorMessage = String.format("Request not allowed for method %s, Debugger.prepare is not completed.", "onPrepared");
            return CustomApiResult.fail("-1",errorMessage);
        }
        // Working counter for the four messages below; cid itself stays unchanged so the result
        // can report the starting id.
        long nextCid = cid;

        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // Enable messages go first, so the runtime and debugger domains are on before the
            // script may run. Post-increment gives each message its own id: with cid 10 they
            // receive 10, 11, 12 and 13.
            endpoint.request(debugId, RuntimeEnable.createForApi(nextCid++));
            endpoint.request(debugId, DebuggerEnable.createForApi(nextCid++));

            // 通知server端, 当前调试引擎已经完成数据准备, 可以唤起脚本执行.
            endpoint.request(debugId, RuntimeRunIfWaitingForDebugger.createForApi(nextCid++));
            // No increment on this last message, so nextCid ends as the id actually used here;
            // with cid 10 the result is (debugId, 10, 13).
            endpoint.request(debugId, DebuggerReady.createForApi(nextCid));

            // The result spans the first and the last id used by the four requests.
            return CustomApiResult.success(new ProtocolData(debugId, cid, nextCid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }

    }

    /**
     * 设置断点数据
     * 
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @param breakpointData 断点数据
     * @return
     */
    @ApiPostMapping("kingscript/debugger/setBreakpointData")
    public CustomApiResult<ProtocolData> setBreakpointData(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId,
        @ApiParam("断点信息") BreakpointData breakpointData) {
        // Two messages are numbered from this counter, the breakpoint itself and the activation
        // that follows.
        long nextCid = cid;

        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // The url, line and column come straight from breakpointData; a null breakpointData
            // would throw here, and that exception is not caught by this handler.
            String setBreakpointMessage = DebuggerSetBreakpointByUrl.createForApi(nextCid++, breakpointData.getUrl(),
                breakpointData.getLineNumber(), breakpointData.getColumnNumber());
            // The breakpoint is sent before breakpoints are activated, so it is already registered
            // when activation takes effect.
            endpoint.request(debugId, setBreakpointMessage);

            // 激活所有的断点
            endpoint.request(debugId, DebuggerSetBreakpointsActive.createForApi(nextCid++, true));

            // Both requests post-increment, so with cid 10 they use ids 10 and 11 and the result
            // reports 12, the value after the last one used.
            return CustomApiResult.success(new ProtocolData(debugId, cid, nextCid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }

    }

    /**
     * 删除断点
     *
     * @param cid
     * @param debugId 调试ID
     * @param breakpointId
     * @return
     */
    @ApiPostMapping("kingscript/debugger/removeBreakpoint")
    public CustomApiResult<ProtocolData> removeBreakpoint(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId, @ApiParam("断点信息") String breakpointId) {
        // Counter for a single message; the post-increment below only changes the value reported
        // in the result.
        long nextCid = cid;
        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();
            // The breakpoint id is passed through as a string, unchanged.
            String message = DebuggerRemoveBreakpoint.createForApi(nextCid++, breakpointId);
            endpoint.request(debugId, message);

            // With cid 10 the remove message uses id 10 and the result reports (debugId, 10, 11).
            return CustomApiResult.success(new ProtocolData(debugId, cid, nextCid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * 代码resume, 可能会使代码的执行暂停在断点位置(如果设置了断点)
     * 
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @return
     */
    @ApiPostMapping("kingscript/debugger/onScriptParsed")
    public CustomApiResult<ProtocolData> onScriptParsed(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId) {
        // onScriptParsed 之后发送 go, 继续执行脚本.

        long nextCid = cid;

        // Sends only a go command using cid as its id; the counter is never incremented, so both
        // reported ids equal cid.
        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();
            // Resumes execution after script parsing; whether execution then stops depends on
            // breakpoints set earlier through setBreakpointData.
            endpoint.request(debugId, DebuggerGo.createForApi(nextCid));
            return CustomApiResult.success(new ProtocolData(debugId, cid, nextCid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * 获取调用栈里面具体的属性.
     * <ui>
     * <li>ownProperties 是否只获取对象自身的属性</li>
     * <li>generatePreview 是否生成预览数据</li>
     * <li>accessorPropertiesOnly 只获取带有get/set函数的数据</li>
     * <li>nonIndexedPropertiesOnly 只获取命名属性，不获取index 属性</li>
     * </ui>
     * 
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @param objectId 对象ID
     * @param ownProperties 是否为自定义属性
     * @param generatePreview 是否生成预览
     * @param accessorPropertiesOnly 只获取get/set方法
     * @param nonIndexedPropertiesOnly 只获取命名属性, 不获取index属性
     */
    @ApiPostMapping("kingscript/debugger/getProperties")
    public CustomApiResult<ProtocolData> getProperties(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId,
        @ApiParam("变量iD") String objectId,
        @ApiParam("ownProperties") boolean ownProperties,
        @ApiParam("generatePreview") boolean generatePreview,
        @ApiParam("accessorPropertiesOnly") boolean accessorPropertiesOnly,
        @ApiParam("nonIndexedPropertiesOnly") boolean nonIndexedPropertiesOnly) {
        // Single-message handler: cid is used directly as the command id and reported twice in the
        // result.
        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // The flags are passed in a different order from this method's parameters
            // (accessorPropertiesOnly, generatePreview, nonIndexedPropertiesOnly, ownProperties);
            // keep this order when changing either signature.
            String message = RuntimeGetProperties.createForApi(
                cid,
                objectId,
                accessorPropertiesOnly,
                generatePreview,
                nonIndexedPropertiesOnly,
                ownProperties);
            endpoint.request(debugId, message);

            return CustomApiResult.success(new ProtocolData(debugId, cid, cid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }

    }

    /**
     * 设置变量属性
     *
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @param scopeNumber 变量所属域下标
     * @param variableName 变量名称
     * @param newValue 变量新值
     * @param callFrameId 调用栈号
     * @return
     */
    @ApiPostMapping("kingscript/debugger/setVariableValue")
    public CustomApiResult<ProtocolData> setVariableValue(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId,
        @ApiParam("scopeNumber") int scopeNumber,
        @ApiParam("variableName") String variableName,
        @ApiParam("newValue") RuntimeCallFrame newValue,
        @ApiParam("callFrameId") String callFrameId) {
        // nextCid is never incremented here, so the request id and both reported ids are all cid.
        long nextCid = cid;

        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // The new value is passed as a RuntimeCallFrame object, together with the scope index,
            // variable name and call frame id, without checks in this handler.
            endpoint.request(debugId,
                DebuggerSetVariableValue.createForApi(nextCid, scopeNumber, variableName, newValue, callFrameId));
            return CustomApiResult.success(new ProtocolData(debugId, cid, nextCid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * 获取监控
     *
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @param expression JS执行代码
     * @param callFrameId 调用帧id
     * @param silent 是否为静默模式
     * @param returnByValue 是否通过值返回执行结果
     * @param generatePreview 是否生成预览
     * @param includeCommandLineAPI 是否接入命令型的API
     * @param objectGroup 对象分组
     * @return
     */
    @ApiPostMapping("kingscript/debugger/evaluateOnCallFrame")
    public CustomApiResult<ProtocolData> evaluateOnCallFrame(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId,
        @ApiParam("expression") String expression,
        @ApiParam("callFrameId") String callFrameId,
        @ApiParam("silent") boolean silent,
        @ApiParam("returnByValue") boolean returnByValue,
        @ApiParam("generatePreview") boolean generatePreview,
        @ApiParam("includeCommandLineAPI") boolean includeCommandLineAPI,
        @ApiParam("objectGroup") String objectGroup) {
        // As in setVariableValue, the counter stays at cid, so the single request and the result
        // share that id.
        long nextCid = cid;

        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // All evaluation options are forwarded as received; the expression is not examined
            // here and runs wherever the debug server evaluates it.
            endpoint.request(debugId, DebuggerEvaluateOnCallFrame.createForApi(nextCid,
                expression, callFrameId, silent,
                returnByValue, generatePreview,
                includeCommandLineAPI, objectGroup));
            return CustomApiResult.success(new ProtocolData(debugId, cid, nextCid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     *
     * @param cid
     *            客户端ID
     * @param debugId
     *            调试ID
     * @param state
     *            是否暂停
     * @return
     */
    @ApiPostMapping("kingscript/debugger/setPauseOnExceptions")
    public CustomApiResult<ProtocolData> setPauseOnExceptions(@ApiParam("客户端ID") long cid,
                                                         @ApiParam("调试ID") String debugId,
                                                         @ApiParam("state") String state) {
        // The state string is forwarded unchecked; accepted values are decided by the message
        // builder or the server.
        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // Uses cid as the only command id, which the result then reports twice.
            endpoint.request(debugId,DebuggerSetPauseOnExceptions.createForApi(cid, state));
            return CustomApiResult.success(new ProtocolData(debugId, cid, cid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * 单步跳过
     *
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @return
     */
    @ApiPostMapping("kingscript/debugger/stepOver")
    public CustomApiResult<ProtocolData> stepOver(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId) {

        // The stepping, pause, resume and disable handlers below share one shape: one message
        // whose id is cid, with cid reported as both id values.
        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // Sends a single step-over command to the session identified by debugId; the paused
            // position is not checked here.
            endpoint.request(debugId, DebuggerStepOver.createForApi(cid));
            return CustomApiResult.success(new ProtocolData(debugId, cid, cid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * 单步调入
     * 
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @return
     */
    @ApiPostMapping("kingscript/debugger/stepInto")
    public CustomApiResult<ProtocolData> stepInto(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId) {

        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // Same as stepOver apart from the message type; no state from earlier steps is kept in
            // this service.
            endpoint.request(debugId, DebuggerStepInto.createForApi(cid));
            return CustomApiResult.success(new ProtocolData(debugId, cid, cid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * 单步跳出
     *
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @return
     *
     */
    @ApiPostMapping("kingscript/debugger/stepOut")
    public CustomApiResult<ProtocolData> stepOut(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId) {

        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // Like the other step commands, this sends one message and returns as soon as the
            // request call finishes.
            endpoint.request(debugId, DebuggerStepOut.createForApi(cid));
            return CustomApiResult.success(new ProtocolData(debugId, cid, cid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }

    }

    /**
     * 暂停脚本执行
     *
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @return
     */
    @ApiPostMapping("kingscript/debugger/pause")
    public CustomApiResult<ProtocolData> pause(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId) {

        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // Asks the debug server to pause the running script; the id in the result is the
            // caller's cid.
            endpoint.request(debugId, DebuggerPause.createForApi(cid));
            return CustomApiResult.success(new ProtocolData(debugId, cid, cid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * Resume the脚本执行
     *
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @return
     */
    @ApiPostMapping("kingscript/debugger/resume")
    public CustomApiResult<ProtocolData> resume(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId) {

        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // Counterpart to pause; the same cid-based numbering applies, so callers must choose a
            // fresh cid themselves.
            endpoint.request(debugId, DebuggerResume.createForApi(cid));
            return CustomApiResult.success(new ProtocolData(debugId, cid, cid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * 关闭调试模式
     * 
     * @param cid 客户端ID
     * @param debugId 调试ID
     * @return
     */
    @ApiPostMapping("kingscript/debugger/disable")
    public CustomApiResult<ProtocolData> disable(@ApiParam("客户端ID") long cid,
        @ApiParam("调试ID") String debugId) {

        try(RequestContextChanged context = RequestContextChanged.newInstanceForVSCode()) {
            DebugServerEndpoint endpoint = DebugServerEndpoint.createForVscode();

            // Sends the disable command; the debug id is not removed from DebugInfoRegistry by
            // this handler.
            endpoint.request(debugId, DebuggerDisable.createForApi(cid));
            return CustomApiResult.success(new ProtocolData(debugId, cid, cid));
        } catch (RequestContextChangeException e) {
            logger.warn(e.getMessage());
            return CustomApiResult.fail(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(),DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrMessage());
        }
    }

    /**
     * 模拟运行脚本
     *
     * @param scriptPath
     */
    @ApiPostMapping("kingscript/debugger/mockRunScript")
    public CustomApiResult<Object> mockRunScript(@ApiParam("脚本路径")String scriptPath) {


        // Takes the engine for the script path from ProjectInitializerManager; this handler opens
        // no RequestContextChanged and uses no debug id.
        KingScriptEngine scriptEngine = ProjectInitializerManager.getEngineAutoDebug(scriptPath);
        // The banner is printed to standard output only when the engine reports it is debuggable;
        // otherwise the script still runs below.
        if (scriptEngine.isDebuggable()) {  //调试引擎
            System.out.println("-------调试引擎执行-------");
        }

        // Runs the script synchronously in this request thread; any exception from evaluation
        // propagates, because this handler has no catch block.
        scriptEngine.evalPath(scriptPath);
        // Printed after every evaluation that returns normally, whether or not the engine was
        // debuggable.
        System.out.println("-------调试引擎结束-------");
        // Succeeds with a null payload; the script's own result is not returned.
        return CustomApiResult.success(null);
    }
}
