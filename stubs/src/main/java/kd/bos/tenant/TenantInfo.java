/* Stand-in for the host platform's tenant record: id and name. */
package kd.bos.tenant;

public class TenantInfo {
	private final String id;
	private final String name;

	public TenantInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
