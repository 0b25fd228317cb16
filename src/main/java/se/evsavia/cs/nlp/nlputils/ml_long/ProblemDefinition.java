package se.evsavia.cs.nlp.nlputils.ml_long;

import java.io.Serializable;
import java.util.List;

/**
 * The problem a learner is trained on: a feature map, decoding and a cost.
 */
public abstract class ProblemDefinition<X, Y> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the feature vector of x labeled y (unsorted, keys may repeat) */
	public abstract SparseVector phi(X x, Y y);

	/** the y maximizing w.dot(phi(x, y)) */
	public abstract Y argmax(X x, WeightVector w);

	/** the y maximizing w.dot(phi(x, y)) + cost(x, gold, y) */
	public abstract Y costAugmentedArgmax(X x, Y gold, WeightVector w);

	/** the cost of guessing guess for x when gold is right */
	public abstract double cost(X x, Y gold, Y guess);

	/** fills ys, scores and reps (phi of each) with the k best, best first; returns how many */
	public int nbest(int k, X x, Y[] ys, double[] scores, SparseVector[] reps, WeightVector w) {
		// A definition without its own k-best decoder throws here rather than returning a count of
		// 0.
		throw new UnsupportedOperationException("no k-best for " + getClass().getName());
	}

	/** scores[i] = w.dot(phi(x, range.get(i))) */
	public void computeScoresRestricted(X x, List<Y> range, double[] scores, WeightVector w) {
		// scores needs at least range.size() slots, and each candidate costs a full phi call.
		for (int i = 0; i < range.size(); i++)
			scores[i] = w.dot(phi(x, range.get(i)));
	}
}
