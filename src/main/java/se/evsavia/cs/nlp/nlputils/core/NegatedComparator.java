/*
 * Reverses another comparator's order.
 */
package se.evsavia.cs.nlp.nlputils.core;

import java.util.Comparator;

/**
 * Reverses the order of another comparator.
 */
public class NegatedComparator<T> implements Comparator<T> {

	private Comparator<T> c;

	public NegatedComparator(Comparator<T> c) {
		this.c = c;
	}

	public int compare(T a, T b) {
		// Swapping the arguments avoids negating the result, which fails for Integer.MIN_VALUE.
		return c.compare(b, a);
	}
}
