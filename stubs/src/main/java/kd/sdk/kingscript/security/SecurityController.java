/* Stand-in for the script SDK's SecurityController: the engine's eval and debug time limits (ms). */
package kd.sdk.kingscript.security;

public interface SecurityController {

	long getScriptEvalTimeout();

	long getScriptEvalDebugTimeout();
}
