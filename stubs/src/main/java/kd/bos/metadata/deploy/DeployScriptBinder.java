/* Stand-in for the host platform's script deploy binder; the project only uses it to reach the bundled /SystemEntity/ScriptEntity.xml. */
package kd.bos.metadata.deploy;

public class DeployScriptBinder {
}
