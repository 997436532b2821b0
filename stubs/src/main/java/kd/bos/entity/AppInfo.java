/* Stand-in for the host platform's application info (id, number, name, cloud, master app). */
package kd.bos.entity;

public class AppInfo {
	private String id;
	private String number;
	private String name;
	private String cloudId;
	private String cloudNum;
	private String masterId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudNum() {
		return cloudNum;
	}

	public void setCloudNum(String cloudNum) {
		this.cloudNum = cloudNum;
	}

	public String getMasterId() {
		return masterId;
	}

	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}
}
