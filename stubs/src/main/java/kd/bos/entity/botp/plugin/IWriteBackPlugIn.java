/* Stand-in for the host platform's write-back plugin interface (only its type is asked for). */
package kd.bos.entity.botp.plugin;

public interface IWriteBackPlugIn {
}
