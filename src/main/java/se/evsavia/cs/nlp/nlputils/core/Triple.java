package se.evsavia.cs.nlp.nlputils.core;

import java.util.Objects;

/**
 * A triple of objects, compared by value.
 */
public class Triple<A, B, C> {

	public A first;
	public B second;
	public C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Triple))
			return false;
		Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
		return Objects.equals(first, t.first) && Objects.equals(second, t.second)
				&& Objects.equals(third, t.third);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
