/* Stand-in for the script SDK's key/value pair. */
package kd.sdk.kingscript.util;

/**
 * Holds a key and a value, either of which setters can replace after construction.
 */
public class Tuple<K, V> {
	private K key;
	private V value;

	public Tuple(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}
}
