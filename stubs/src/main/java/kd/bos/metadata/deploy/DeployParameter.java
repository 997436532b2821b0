/* Stand-in for the host platform's metadata deploy parameters. */
package kd.bos.metadata.deploy;

public class DeployParameter {
	private String appGroup;

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}
}
