/*
 * Serializable holder for an application's number, cloud number and name, with plain getters and
 * setters.
 */
package kd.bos.kingscript.vscode;

import java.io.Serializable;

public class AppInfo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = -6315897197008524835L;
	private String number;
	private String cloudnumber;
	private String name;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
	
	public String getCloudnumber() {
		return cloudnumber;
	}

	public void setCloudnumber(String cloudnumber) {
		this.cloudnumber = cloudnumber;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
}
