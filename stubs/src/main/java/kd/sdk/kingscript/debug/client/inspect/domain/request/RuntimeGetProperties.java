/* Stand-in for the script SDK's debugger protocol builder of "Runtime.getProperties". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class RuntimeGetProperties {

	public static String createForApi(long cid, String objectId, boolean accessorPropertiesOnly,
			boolean generatePreview, boolean nonIndexedPropertiesOnly, boolean ownProperties) {
		return ProtocolMessage.of(cid, "Runtime.getProperties", "objectId", objectId,
				"accessorPropertiesOnly", accessorPropertiesOnly, "generatePreview", generatePreview,
				"nonIndexedPropertiesOnly", nonIndexedPropertiesOnly, "ownProperties", ownProperties);
	}
}
