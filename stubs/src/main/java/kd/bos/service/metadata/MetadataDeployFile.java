/* Stand-in for the host platform's file handed to a metadata deploy service. */
package kd.bos.service.metadata;

public class MetadataDeployFile {
	private final String appGroup;
	private final byte[] contentBytes;

	public MetadataDeployFile(String appGroup, byte[] contentBytes) {
		this.appGroup = appGroup;
		this.contentBytes = contentBytes;
	}

	public String getAppGroup() {
		return appGroup;
	}

	public byte[] getContentBytes() {
		return contentBytes;
	}
}
