package se.evsavia.cs.nlp.nlputils.core;

import java.util.HashMap;

/**
 * Counts int keys.
 */
public class IntHistogram {

	private HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();

	public void add(int key) {
		counts.merge(key, 1, Integer::sum);
	}

	/** @return how many times the key was added, 0 if never */
	public int getFrequency(int key) {
		return counts.getOrDefault(key, 0);
	}
}
