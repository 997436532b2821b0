/* Stand-in for the host platform's custom metadata exporter: the rows of a design type by id, as a plain XML temp file. */
package kd.bos.metadata.deploy;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CustomMetaDeploy {
	private final DynamicObjectType designType;
	private final String typeTag;

	/** langType: the type of the language rows; the host keeps texts in the main rows, so it is not read. */
	public CustomMetaDeploy(IDataEntityType designType, IDataEntityType langType, String typeTag) {
		this.designType = (DynamicObjectType) designType;
		this.typeTag = typeTag;
	}

	/** The URL of a temp file with the rows of those ids; result gets "count" (rows written) and "url". */
	public String exportUrlFile(String[] ids, Map<String, Object> result) {
		DynamicObject[] rows = BusinessDataServiceHelper.load(ids, designType);
		byte[] xml = RowsXml.write(typeTag, designType, Arrays.asList(rows)).getBytes(StandardCharsets.UTF_8);
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
				.saveAsUrl(typeTag + ".xml", new ByteArrayInputStream(xml), 5000);
		result.put("count", rows.length);
		result.put("url", url);
		return url;
	}
}
