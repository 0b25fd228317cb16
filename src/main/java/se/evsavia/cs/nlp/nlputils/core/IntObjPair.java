package se.evsavia.cs.nlp.nlputils.core;

/**
 * An int and an object.
 */
public class IntObjPair<T> {

	/**
	 * There is no equals or hashCode, so pairs compare by identity.
	 */
	public int left;
	public T right;

	public IntObjPair(int left, T right) {
		this.left = left;
		this.right = right;
	}
}
