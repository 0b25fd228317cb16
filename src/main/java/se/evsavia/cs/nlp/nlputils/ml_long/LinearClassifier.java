/*
 * A trained linear model: each method passes its input and the stored weights to the problem
 * definition, which does the search and scoring.
 */
package se.evsavia.cs.nlp.nlputils.ml_long;

import java.util.List;

/**
 * A linear model: the problem definition it was trained with and its weights.
 */
public class LinearClassifier<X, Y> extends Classifier<X, Y> {

	private static final long serialVersionUID = 1L;

	private ProblemDefinition<X, Y> def;
	private WeightVector w;

	public LinearClassifier(ProblemDefinition<X, Y> def, WeightVector w) {
		this.def = def;
		this.w = w;
	}

	@Override
	public Y classify(X x) {
		return def.argmax(x, w);
	}

	@Override
	public void computeScoresRestricted(X x, List<Y> range, double[] scores) {
		def.computeScoresRestricted(x, range, scores, w);
	}

	@Override
	public int nbest(int k, X x, Y[] ys, double[] scores, SparseVector[] reps) {
		// The definition fills ys, scores and reps, and the returned count says how many slots it
		// used.
		return def.nbest(k, x, ys, scores, reps, w);
	}
}
