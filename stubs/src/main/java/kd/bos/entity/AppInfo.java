/* Stand-in for the host platform's application info (number, cloud number). */
package kd.bos.entity;

public class AppInfo {
	private String number;
	private String cloudNum;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCloudNum() {
		return cloudNum;
	}

	public void setCloudNum(String cloudNum) {
		this.cloudNum = cloudNum;
	}
}
