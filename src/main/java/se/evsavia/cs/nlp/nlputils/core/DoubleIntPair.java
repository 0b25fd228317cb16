/*
 * A mutable double and int pair; BY_LEFT sorts pairs ascending by the double and ignores the int.
 */
package se.evsavia.cs.nlp.nlputils.core;

import java.util.Comparator;

/**
 * A double and an int.
 */
public class DoubleIntPair {

	/** Ascending by the double. */
	public static final Comparator<DoubleIntPair> BY_LEFT = new Comparator<DoubleIntPair>() {
		@Override
		public int compare(DoubleIntPair a, DoubleIntPair b) {
			// Double.compare puts NaN after every number and -0.0 before 0.0.
			return Double.compare(a.left, b.left);
		}
	};

	public double left;
	public int right;

	public DoubleIntPair(double left, int right) {
		this.left = left;
		this.right = right;
	}
}
