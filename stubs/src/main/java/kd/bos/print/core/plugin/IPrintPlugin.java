/* Stand-in for the host platform's print plugin interface (only its type is asked for). */
package kd.bos.print.core.plugin;

public interface IPrintPlugin {
}
