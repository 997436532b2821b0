/* Stand-in for the host platform's dynamic plugin binding (a row of bos_dynpluginbind). */
package kd.bos.service.dynplugin;

public class DynPluginBind {
	private long fid;
	private long dynpluginId;
	private String objecttype;
	private String operationkey;
	private String enable;

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public long getDynpluginId() {
		return dynpluginId;
	}

	public void setDynpluginId(long dynpluginId) {
		this.dynpluginId = dynpluginId;
	}

	public String getObjecttype() {
		return objecttype;
	}

	public void setObjecttype(String objecttype) {
		this.objecttype = objecttype;
	}

	public String getOperationkey() {
		return operationkey;
	}

	public void setOperationkey(String operationkey) {
		this.operationkey = operationkey;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}
}
