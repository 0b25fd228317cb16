package se.evsavia.cs.nlp.nlputils.core;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Maps each key to a set of values.
 */
public class SetMap<K, V> {

	private HashMap<K, HashSet<V>> map = new HashMap<K, HashSet<V>>();

	/** @return the values of the key, or null if it has none */
	public HashSet<V> get(K key) {
		// Returns the stored set itself, so changing it changes the map.
		return map.get(key);
	}

	public void put(K key, V value) {
		HashSet<V> s = map.get(key);
		// A key gets a set only on its first put, so a key never put returns null, not an empty
		// set.
		if (s == null) {
			s = new HashSet<V>();
			map.put(key, s);
		}
		s.add(value);
	}
}
