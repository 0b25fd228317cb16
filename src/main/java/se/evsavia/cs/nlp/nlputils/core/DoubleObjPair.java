package se.evsavia.cs.nlp.nlputils.core;

import java.util.Comparator;
import java.util.Objects;

/**
 * A double and an object, compared by value.
 */
public class DoubleObjPair<T> {

	/** Ascending by the double. */
	public static final Comparator<DoubleObjPair<?>> BY_LEFT = (a, b) -> Double.compare(a.left, b.left);

	public double left;
	public T right;

	public DoubleObjPair(double left, T right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DoubleObjPair))
			return false;
		DoubleObjPair<?> p = (DoubleObjPair<?>) o;
		return left == p.left && Objects.equals(right, p.right);
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(left) + Objects.hashCode(right);
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
