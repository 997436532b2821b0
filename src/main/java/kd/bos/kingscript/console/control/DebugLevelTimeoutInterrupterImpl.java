/*
 * Enforces an evaluation time limit on a debug script run by interrupting its GraalVM context.
 * startTiming reads the limit from the engine's cached security controller and records the start;
 * each run call goes to check, which interrupts the context once the remaining time goes negative
 * and leaves a message for onTimeout. onTimeout then throws ScriptTimeoutException and resumes the
 * context, while endTiming waits on interruptedLock as long as an interrupt is still in progress.
 */
package kd.bos.kingscript.console.control;

import com.oracle.truffle.polyglot.PolyglotContextImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeoutException;

import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.exception.ScriptTimeoutException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.timeout.service.LevelTimeoutInterrupter;

import org.graalvm.polyglot.Context;
import org.slf4j.Logger;

public class DebugLevelTimeoutInterrupterImpl implements LevelTimeoutInterrupter {
    private static final Logger logger = Logs.getLogger();

    private final Context  context;
    private final String engineName;
    private final KingScriptEngineImpl engine;
    /**
     * Set by destroy; once true, run does nothing and isStartTiming reports false.
     */
    private volatile boolean terminated = false;
    private volatile boolean started = false;
    private volatile boolean checking = false;
    /**
     * False only while check is inside an interrupt; endTiming waits on interruptedLock until it
     * turns true again.
     */
    private volatile boolean interrupted = true;
    private final Object interruptedLock = new Object();
    /**
     * Set by check on timeout and consumed once by onTimeout, which clears it before throwing.
     */
    private volatile String timeoutMessage = null;
    private long timeout;
    private volatile long beginTimeMillis;
    private String scriptName;
    private String scriptPath;

    public DebugLevelTimeoutInterrupterImpl(String engineName,Context context,KingScriptEngineImpl engine){
        this.engineName = engineName;
        this.context = context;
        this.engine = engine;
    }

    @Override
    public void startTiming(String scriptName, String scriptPath) {
        this.scriptPath = scriptPath;
        try {
            // Compared in check against elapsed milliseconds, so the value is treated as
            // milliseconds.
            timeout = engine.getOptions().getCachedSecurityController().getScriptEvalDebugTimeout();
        } catch (Exception e) {
            timeout=Long.MAX_VALUE;
            logger.warn("error:" + e.getMessage());
        }finally {
            //在这里开始计时，如果获取上面的timeout值失败，timeout的值超时值是Long的最大值
            //不会因异常直接抛出，则无法启动计时器
            this.beginTimeMillis = System.currentTimeMillis();
            this.scriptName=scriptName;
            this.started=true;
        }
    }

    @Override
    public void endTiming() {
        this.started=false;
        //在可能中断的时候等待中断处理完成
        if(!interrupted) {
            // Checked again under the lock so a notifyAll sent between the first test and wait is
            // not missed.
            synchronized (interruptedLock) {
                if(!interrupted) {
                    try {
                        interruptedLock.wait();
                    } catch (InterruptedException e) {

                    }
                }
            }
        }
    }

    @Override
    public void onTimeout() {
        // Does nothing unless the latest check recorded a timeout.
        if(timeoutMessage!=null){
            ScriptTimeoutException e = new ScriptTimeoutException(timeoutMessage);
            timeoutMessage=null;
            resume();
            throw e;
        }
    }

    private void resume(){
        Context context = KingScriptContext.get().getContext();
        try {
            // Reads the private receiver field of the polyglot Context by reflection to call
            // resumeInterrupt, so the context can run again after the interrupt; any failure
            // becomes a RuntimeException.
            Field field = context.getClass().getDeclaredField("receiver");
            field.setAccessible(true);
            PolyglotContextImpl receiver = (PolyglotContextImpl) field.get(context);
            receiver.resumeInterrupt();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public void destroy() {
        this.terminated=true;
    }

    @Override
    public void run() {
        // The checking flag skips a run that starts while another is still inside check.
        if(!terminated && started && !checking) {
            checking = true;
            try {
                check();
            }finally {
                checking=false;
            }
        }
    }

    private void check() {
        try {
            timeoutMessage=null;
            // Example: timeout 5000 and a start 6000 ms ago give 5000 - 6000 = -1000, so the
            // interrupt fires; started is cleared so it fires once per timing.
            if (remainTimeMillis() < 0L){
                started = false;
                //脚本执行超时了
                Thread currentThread = Thread.currentThread();
                String oldName = currentThread.getName();
                // The thread carries a name like oldName#engine#script#millis only while the
                // interrupt runs, and gets its old name back in finally.
                String newName = oldName+'#'+engineName+'#'+scriptName+'#'+System.currentTimeMillis();
                currentThread.setName(newName);
                try{
                    timeoutMessage="KingScript execute timeout(>"+timeout+"ms): "+scriptName;
                    logger.warn(timeoutMessage);
                    synchronized(interruptedLock) {
                        interrupted = false;
                    }
                    engine.getKingScriptContext().setRuntimeAttr("timeout_message_key",timeoutMessage);
                    // Waits with an effectively unbounded duration, so a TimeoutException is not
                    // expected and is ignored below.
                    context.interrupt(Duration.ofMillis(Long.MAX_VALUE));
                    synchronized(interruptedLock) {
                        interrupted = true;
                        interruptedLock.notifyAll();
                    }
                }finally {
                    currentThread.setName(oldName);
                }
            }
        }catch (TimeoutException e){
            //不太可能发生超时异常
        } catch (Exception e) {
            // Releases any endTiming waiter before rethrowing, so a failed interrupt cannot leave
            // it waiting.
            synchronized(interruptedLock) {
                interrupted = true;
                interruptedLock.notifyAll();
            }
            throw ScriptException.wrap(e);
        }
    }

    @Override
    public boolean isStartTiming() {
        return !terminated?this.started:false;
    }

    @Override
    public long remainTimeMillis() {
        // Returns 0 before the first startTiming; with timeout Long.MAX_VALUE the result stays
        // large and positive.
        return (beginTimeMillis==0)? 0L :(timeout - (System.currentTimeMillis() - beginTimeMillis));
    }

    @Override
    public long getTimeout() {
        return this.timeout;
    }

    @Override
    public boolean isDestroyed() {
        return terminated;
    }

    @Override
    public String getScriptPath() {
        return scriptPath;
    }
}
