/* Stand-in for the host platform's metadata deploy extension point. */
package kd.bos.service.metadata;

import java.util.List;

public interface IMetadataDeployService {
	MetadataDeployResult deploy(List<MetadataDeployFile> fileList);
}
