package se.evsavia.cs.nlp.nlputils.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of objects, compared by value.
 */
public class Pair<L, R> implements Serializable {

	private static final long serialVersionUID = 1L;

	public L left;
	public R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(left, p.left) && Objects.equals(right, p.right);
	}

	@Override
	public int hashCode() {
		return Objects.hash(left, right);
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
