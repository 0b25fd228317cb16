package se.evsavia.cs.nlp.nlputils.ml_long;

import java.io.Serializable;
import java.util.List;

/**
 * A trained model mapping inputs X to outputs Y.
 */
public abstract class Classifier<X, Y> implements Serializable {

	/**
	 * Changing this value makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** the best y for x */
	public abstract Y classify(X x);

	/** scores[i] = the score of range.get(i) for x */
	public abstract void computeScoresRestricted(X x, List<Y> range, double[] scores);

	/** fills ys, scores and reps with the k best, best first; returns how many */
	public abstract int nbest(int k, X x, Y[] ys, double[] scores, SparseVector[] reps);
}
