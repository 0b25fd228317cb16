package se.evsavia.cs.nlp.nlputils.core;

import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Counts (gold, guess) pairs and prints them as a table, gold labels as rows.
 */
public class ConfusionMatrix<T> {

	private TreeMap<String, TreeMap<String, Integer>> counts = new TreeMap<String, TreeMap<String, Integer>>();
	private TreeSet<String> labels = new TreeSet<String>();

	public void add(T gold, T guess) {
		String g = String.valueOf(gold), s = String.valueOf(guess);
		labels.add(g);
		labels.add(s);
		counts.computeIfAbsent(g, k -> new TreeMap<String, Integer>()).merge(s, 1, Integer::sum);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("gold\\guess");
		for (String s: labels)
			sb.append("\t" + s);
		sb.append("\n");
		for (String g: labels) {
			sb.append(g);
			TreeMap<String, Integer> row = counts.get(g);
			for (String s: labels)
				sb.append("\t" + (row == null ? 0 : row.getOrDefault(s, 0)));
			sb.append("\n");
		}
		return sb.toString();
	}
}
