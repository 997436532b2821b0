/* Stand-in for the host platform's temporary file store: saved streams get a URL; the host reads the bytes back by that URL. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
	private final Map<String, Object[]> files = new ConcurrentHashMap<>();

	/** Stores the stream's bytes for timeout seconds; returns "tempfile:<id>/<name>". */
	public String saveAsUrl(String name, InputStream in, int timeout) {
		try {
			String url = "tempfile:" + UUID.randomUUID() + "/" + name;
			files.put(url, new Object[] {in.readAllBytes(), System.currentTimeMillis() + timeout * 1000L});
			return url;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Host side: the bytes saved under that URL (its query part ignored), or null when unknown or expired. */
	public byte[] getBytes(String url) {
		int query = url.indexOf('?');
		Object[] file = files.get(query < 0 ? url : url.substring(0, query));
		if (file == null || (Long) file[1] < System.currentTimeMillis()) {
			return null;
		}
		return (byte[]) file[0];
	}
}
