/*
 * Counts gold/guess pairs by the string forms of their labels, then prints a square table whose
 * rows and columns are every label seen on either side, in sorted order.
 */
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
		// String.valueOf turns a null label into "null", so nulls are counted like any other
		// label.
		String g = String.valueOf(gold), s = String.valueOf(guess);
		labels.add(g);
		labels.add(s);
		TreeMap<String, Integer> row = counts.get(g);
		if (row == null) {
			row = new TreeMap<String, Integer>();
			counts.put(g, row);
		}
		Integer c = row.get(s);
		row.put(s, c == null ? 1 : c + 1);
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
			for (String s: labels) {
				// A label seen only as a guess has no row, so its whole row prints as zeros.
				Integer c = row == null ? null : row.get(s);
				sb.append("\t" + (c == null ? 0 : c));
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
