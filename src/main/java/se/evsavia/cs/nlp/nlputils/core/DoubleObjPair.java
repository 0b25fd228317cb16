/*
 * A mutable double paired with any object; BY_LEFT sorts ascending by the double, and toString
 * prints both parts.
 */
package se.evsavia.cs.nlp.nlputils.core;

import java.util.Comparator;

/**
 * A double and an object.
 */
public class DoubleObjPair<T> {

	/** Ascending by the double. */
	public static final Comparator<DoubleObjPair<?>> BY_LEFT = new Comparator<DoubleObjPair<?>>() {
		@Override
		public int compare(DoubleObjPair<?> a, DoubleObjPair<?> b) {
			// Only the double is compared, so pairs with equal doubles tie whatever their objects
			// hold.
			return Double.compare(a.left, b.left);
		}
	};

	public double left;
	public T right;

	public DoubleObjPair(double left, T right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
