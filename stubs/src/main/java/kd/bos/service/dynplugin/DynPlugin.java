/* Stand-in for the host platform's dynamic plugin definition (a row of bos_dynplugin). */
package kd.bos.service.dynplugin;

public class DynPlugin {
	private long fid;
	private String eventmethod;
	private String bizapp;
	private String interfacetype;
	private String codeType;
	private String client;
	private String className;

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public String getEventmethod() {
		return eventmethod;
	}

	public void setEventmethod(String eventmethod) {
		this.eventmethod = eventmethod;
	}

	public String getBizapp() {
		return bizapp;
	}

	public void setBizapp(String bizapp) {
		this.bizapp = bizapp;
	}

	public String getInterfacetype() {
		return interfacetype;
	}

	public void setInterfacetype(String interfacetype) {
		this.interfacetype = interfacetype;
	}

	public String getCodeType() {
		return codeType;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
