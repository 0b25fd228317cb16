/*
 * Three mutable fields of independent types; equals and hashCode stay those of Object.
 */
package se.evsavia.cs.nlp.nlputils.core;

/**
 * A triple of objects.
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
}
