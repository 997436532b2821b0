/* Stand-in for the host platform's entity property interface. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}
