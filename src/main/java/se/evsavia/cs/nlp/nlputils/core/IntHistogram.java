package se.evsavia.cs.nlp.nlputils.core;

import java.util.HashMap;

/**
 * Counts int keys.
 */
public class IntHistogram {

	/**
	 * Holds only keys added at least once; getFrequency reports 0 for every other key.
	 */
	private HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();

	public void add(int key) {
		Integer c = counts.get(key);
		counts.put(key, c == null ? 1 : c + 1);
	}

	/** @return how many times the key was added, 0 if never */
	public int getFrequency(int key) {
		Integer c = counts.get(key);
		return c == null ? 0 : c;
	}
}
