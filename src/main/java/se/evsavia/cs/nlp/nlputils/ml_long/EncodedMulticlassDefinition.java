package se.evsavia.cs.nlp.nlputils.ml_long;

/**
 * Multiclass classification of sparse vectors with int labels: every feature (and a bias) is
 * paired with the label, the cost is zero-one.
 */
public class EncodedMulticlassDefinition extends ProblemDefinition<SparseVector, Integer> {

	private static final long serialVersionUID = 1L;

	/** the key of the bias feature */
	private static final long BIAS = Long.MIN_VALUE;

	private int[] labels;

	public EncodedMulticlassDefinition(int[] labels) {
		// A copy, so later changes to the caller's array leave the labels unchanged.
		this.labels = labels.clone();
	}

	@Override
	public SparseVector phi(SparseVector x, Integer y) {
		return conjoin(x, y);
	}

	@Override
	public Integer argmax(SparseVector x, WeightVector w) {
		// Ties go to the first label in labels.
		return labels[best(x, labels, -1, w)];
	}

	@Override
	public Integer costAugmentedArgmax(SparseVector x, Integer gold, WeightVector w) {
		// g stays -1 when gold is not among the labels, which turns the cost term off; a repeated
		// label keeps its last position.
		int g = -1;
		for (int i = 0; i < labels.length; i++)
			if (labels[i] == gold)
				g = i;
		return labels[best(x, labels, g, w)];
	}

	@Override
	public double cost(SparseVector x, Integer gold, Integer guess) {
		return gold.equals(guess) ? 0 : 1;
	}

	/** the key of feature key paired with label */
	private static long labelKey(long key, int label) {
		// The product wraps around in long arithmetic.
		return key * 0x9E3779B97F4A7C15L + label;
	}

	/** x's features and the bias, each paired with label */
	static SparseVector conjoin(SparseVector x, int label) {
		SparseVector sv = new SparseVector();
		for (int i = 0; i < x.index; i++)
			sv.put(labelKey(x.keys[i], label), x.values[i]);
		// A bias per label gives each label its own constant term.
		sv.put(labelKey(BIAS, label), 1);
		return sv;
	}

	/**
	 * The position of the first of the label codes with the highest score, plus 1 for every
	 * position but gold when gold >= 0.
	 */
	static int best(SparseVector x, int[] codes, int gold, WeightVector w) {
		int best = 0;
		// With no codes this returns 0.
		double max = Double.NEGATIVE_INFINITY;
		for (int l = 0; l < codes.length; l++) {
			// The +1 on every wrong label is the zero-one cost, so a wrong label wins if it scores
			// within 1 of gold.
			double s = w.dot(conjoin(x, codes[l])) + (gold >= 0 && l != gold ? 1 : 0);
			if (s > max) {
				max = s;
				best = l;
			}
		}
		return best;
	}
}
