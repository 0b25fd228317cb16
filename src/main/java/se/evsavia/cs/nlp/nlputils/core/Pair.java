/*
 * A mutable, serializable pair of objects with null-tolerant value equality and hashing, printed
 * as (left, right).
 */
package se.evsavia.cs.nlp.nlputils.core;

import java.io.Serializable;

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
		// Two null lefts count as equal, and a null left never equals a non-null one.
		return (left == null ? p.left == null : left.equals(p.left))
				&& (right == null ? p.right == null : right.equals(p.right));
	}

	@Override
	public int hashCode() {
		// Nulls hash as 0, so (null, null) hashes to 31 * 31 = 961.
		return 31 * (31 + (left == null ? 0 : left.hashCode())) + (right == null ? 0 : right.hashCode());
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
