package se.evsavia.cs.nlp.nlputils.ml_long;

/**
 * Reranking: the output is the index of the chosen candidate, its features are the candidate's
 * vector and its cost the candidate's cost.
 */
public class RerankingDefinition extends ProblemDefinition<EncodedCandidateSet, Integer> {

	private static final long serialVersionUID = 1L;

	@Override
	public SparseVector phi(EncodedCandidateSet x, Integer y) {
		return x.reps[y];
	}

	@Override
	public Integer argmax(EncodedCandidateSet x, WeightVector w) {
		return best(x, null, w);
	}

	@Override
	public Integer costAugmentedArgmax(EncodedCandidateSet x, Integer gold, WeightVector w) {
		// gold is not read: x.costs already holds one cost per candidate, so the augmented score
		// is w.dot(reps[i]) + costs[i].
		return best(x, x.costs, w);
	}

	/** the first candidate with the highest score (+ its cost when costs is given) */
	private static int best(EncodedCandidateSet x, double[] costs, WeightVector w) {
		int best = 0;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < x.reps.length; i++) {
			double s = w.dot(x.reps[i]) + (costs == null ? 0 : costs[i]);
			// Strict > keeps the first of tied candidates; with no candidates, index 0 is
			// returned.
			if (s > max) {
				max = s;
				best = i;
			}
		}
		return best;
	}

	@Override
	public double cost(EncodedCandidateSet x, Integer gold, Integer guess) {
		// Only the guess's entry in x.costs counts; gold is not read.
		return x.costs[guess];
	}
}
