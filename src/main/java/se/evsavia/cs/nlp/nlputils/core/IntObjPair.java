package se.evsavia.cs.nlp.nlputils.core;

import java.util.Objects;

/**
 * An int and an object, compared by value.
 */
public class IntObjPair<T> {

	public int left;
	public T right;

	public IntObjPair(int left, T right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IntObjPair))
			return false;
		IntObjPair<?> p = (IntObjPair<?>) o;
		return left == p.left && Objects.equals(right, p.right);
	}

	@Override
	public int hashCode() {
		return 31 * left + Objects.hashCode(right);
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
