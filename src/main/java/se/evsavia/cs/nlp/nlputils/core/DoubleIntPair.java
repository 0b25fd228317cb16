package se.evsavia.cs.nlp.nlputils.core;

import java.util.Comparator;

/**
 * A double and an int, compared by value.
 */
public class DoubleIntPair {

	/** Ascending by the double. */
	public static final Comparator<DoubleIntPair> BY_LEFT = (a, b) -> Double.compare(a.left, b.left);

	public double left;
	public int right;

	public DoubleIntPair(double left, int right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DoubleIntPair))
			return false;
		DoubleIntPair p = (DoubleIntPair) o;
		return left == p.left && right == p.right;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(left) + right;
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
