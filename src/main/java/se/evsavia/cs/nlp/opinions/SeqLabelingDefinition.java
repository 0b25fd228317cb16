/*
 * Frames sequence labeling as a structured learning problem. phi sums template features over every
 * position, given the current label and up to two earlier ones. argmax and nbest fill a table of
 * local scores per position and label context and pass it to Viterbi. costAugmentedArgmax either
 * folds the Hamming cost into that table or picks between the two best labelings for the zero-one
 * cost.
 */
package se.evsavia.cs.nlp.opinions;

import java.util.ArrayList;

import se.evsavia.cs.nlp.nlputils.ml_long.ProblemDefinition;
import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;
import se.evsavia.cs.nlp.nlputils.ml_long.WeightVector;

/**
 * Sequence labeling over feature templates: templates of range up to 2 (first order) or 3
 * (second order) are used; labels are decoded over the label range with Viterbi. costType 0 is
 * the zero-one cost, 1 the Hamming cost (per token). The label decoder is not needed for that.
 */
public class SeqLabelingDefinition extends ProblemDefinition<Sentence, Labeling> {

	private static final long serialVersionUID = 1L;

	private FeatureTemplateSet templates;
	private boolean secondOrder;
	private int[] labelRange;
	private int costType;

	public SeqLabelingDefinition(FeatureTemplateSet templates, boolean secondOrder, int[] labelRange, ArrayList<String> labelDecoder, int costType) {
		this.templates = templates;
		this.secondOrder = secondOrder;
		this.labelRange = labelRange;
		this.costType = costType;
	}

	private int maxRange() {
		return secondOrder ? 3 : 2;
	}

	@Override
	public SparseVector phi(Sentence x, Labeling y) {
		SparseVector sv = new SparseVector();
		// ofs[j] holds the label j positions back, or OUTSIDE_LABEL before the start; at i = 1 it
		// is {y[1], y[0], OUTSIDE}.
		int[] ofs = new int[3];
		for (int i = 0; i < y.labels.length; i++) {
			for (int j = 0; j < ofs.length; j++)
				ofs[j] = i - j >= 0 ? y.labels[i - j] : FeatureTemplate.OUTSIDE_LABEL;
			for (int r = 0; r <= maxRange(); r++)
				templates.extractFeatures(sv, x.features, ofs, i, r);
		}
		return sv;
	}

	/**
	 * local[i][c][p][pp]: the score of the features at position i for label index c after p and
	 * pp (index labelRange.length is <OUTSIDE>), as Viterbi reads it.
	 */
	private double[][][][] localScores(Sentence x, WeightVector w) {
		int n = x.features.length;
		int nl = labelRange.length;
		// First order keeps a single pp slot, since no range-3 features are scored then.
		double[][][][] local = new double[n][nl][nl + 1][secondOrder ? nl + 1 : 1];
		int[] ofs = new int[3];
		SparseVector sv = new SparseVector();
		for (int i = 0; i < n; i++) {
			for (int c = 0; c < nl; c++) {
				ofs[0] = labelRange[c];
				// Ranges 0 and 1 are scored once per current label and reused for every p and pp,
				// so they must not read ofs[1] or ofs[2].
				double s1 = score(sv, x, ofs, i, 0, w) + score(sv, x, ofs, i, 1, w);
				for (int p = 0; p <= nl; p++) {
					// Index nl (outside) is a valid previous label at position 0 and only there;
					// skipped entries stay 0 and Viterbi skips the same combinations.
					if ((p == nl) != (i == 0))
						continue;
					ofs[1] = p == nl ? FeatureTemplate.OUTSIDE_LABEL : labelRange[p];
					double s2 = s1 + score(sv, x, ofs, i, 2, w);
					for (int pp = 0; pp < local[i][c][p].length; pp++) {
						// In second order the label two back is outside exactly at positions 0 and
						// 1.
						if (secondOrder && (pp == nl) != (i <= 1))
							continue;
						ofs[2] = pp == nl ? FeatureTemplate.OUTSIDE_LABEL : labelRange[pp];
						local[i][c][p][pp] = s2 + (secondOrder ? score(sv, x, ofs, i, 3, w) : 0);
					}
				}
			}
		}
		return local;
	}

	/**
	 * sv is scratch space shared by all calls and cleared first, so each score sees only its own
	 * features.
	 */
	private double score(SparseVector sv, Sentence x, int[] ofs, int i, int range, WeightVector w) {
		sv.clear();
		templates.extractFeatures(sv, x.features, ofs, i, range);
		return w.dot(sv);
	}

	private int decode(double[][][][] local, int k, Labeling[] ys, double[] scores) {
		int[][] out = new int[k][];
		int found = Viterbi.nbest(local, labelRange, secondOrder, k, out, scores);
		for (int j = 0; j < found; j++)
			ys[j] = new Labeling(out[j]);
		return found;
	}

	@Override
	public Labeling argmax(Sentence x, WeightVector w) {
		Labeling[] ys = new Labeling[1];
		decode(localScores(x, w), 1, ys, new double[1]);
		return ys[0];
	}

	@Override
	public Labeling costAugmentedArgmax(Sentence x, Labeling gold, WeightVector w) {
		double[][][][] local = localScores(x, w);
		if (costType == 0) {
			// The best labeling unless it is the gold one and the second best, plus 1, beats it.
			Labeling[] ys = new Labeling[2];
			double[] scores = new double[2];
			int found = decode(local, 2, ys, scores);
			// When the best labeling is gold it scores scores[0] + 0 and the runner-up scores[1] +
			// 1; with scores 5.0 and 4.5 the runner-up wins at 5.5.
			if (found == 2 && cost(x, gold, ys[0]) == 0 && scores[1] + 1 > scores[0])
				return ys[1];
			return ys[0];
		} else if (costType == 1) {
			// Adding 1 to every entry whose label differs from gold at position i makes each
			// path's total grow by exactly its Hamming cost; gold must cover every position.
			for (int i = 0; i < local.length; i++)
				for (int c = 0; c < labelRange.length; c++)
					if (labelRange[c] != gold.labels[i])
						for (double[] s : local[i][c])
							for (int pp = 0; pp < s.length; pp++)
								s[pp] += 1;
			Labeling[] ys = new Labeling[1];
			decode(local, 1, ys, new double[1]);
			return ys[0];
		}
		throw new IllegalArgumentException("cost type " + costType);
	}

	@Override
	public double cost(Sentence x, Labeling gold, Labeling guess) {
		int errors = 0;
		// guess must be at least as long as gold.
		for (int i = 0; i < gold.labels.length; i++)
			if (gold.labels[i] != guess.labels[i])
				errors++;
		if (costType == 0)
			return errors > 0 ? 1 : 0;
		else if (costType == 1)
			return errors;
		throw new IllegalArgumentException("cost type " + costType);
	}

	@Override
	public int nbest(int k, Sentence x, Labeling[] ys, double[] scores, SparseVector[] reps, WeightVector w) {
		// reps[j] is phi of ys[j], rebuilt from the labeling rather than taken from the table.
		int found = decode(localScores(x, w), k, ys, scores);
		for (int j = 0; j < found; j++)
			reps[j] = phi(x, ys[j]);
		return found;
	}
}
