package se.evsavia.cs.nlp.nlputils.ml_long;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.evsavia.cs.nlp.nlputils.core.Pair;

/**
 * Multiclass classification of FeatureLists: the encoder turns the input into a vector whose
 * features (and a bias) are paired with the label; the labels are those of the examples.
 */
public class MulticlassDefinition<X, Y> extends ProblemDefinition<X, Y> {

	private static final long serialVersionUID = 1L;

	/** zero-one cost, the only cost there is */
	public static final int ID = 0;

	private FeatureListEncoder encoder;
	private ArrayList<Y> labels = new ArrayList<Y>();
	private HashMap<Y, Integer> codes = new HashMap<Y, Integer>();
	/** 0, 1, ..., the codes of labels */
	private int[] range;

	/** the labels are collected from examples in order of first appearance; decl is unused */
	public MulticlassDefinition(List<Pair<X, Y>> examples, FeatureDeclaration decl, int cost, FeatureListEncoder encoder) {
		this.encoder = encoder;
		// Codes follow first appearance: labels B, A, B give B = 0, A = 1.
		for (Pair<X, Y> p : examples)
			if (!codes.containsKey(p.right)) {
				codes.put(p.right, labels.size());
				labels.add(p.right);
			}
		// range lists every code, so best scores all labels, and its positions equal the codes
		// labels.get expects.
		range = new int[labels.size()];
		for (int i = 0; i < range.length; i++)
			range[i] = i;
	}

	@Override
	public SparseVector phi(X x, Y y) {
		// x must be a FeatureList; a y absent from the examples has no code and throws
		// NullPointerException on unboxing.
		return EncodedMulticlassDefinition.conjoin(encoder.encode((FeatureList)x), codes.get(y));
	}

	@Override
	public Y argmax(X x, WeightVector w) {
		return labels.get(EncodedMulticlassDefinition.best(encoder.encode((FeatureList)x), range, -1, w));
	}

	@Override
	public Y costAugmentedArgmax(X x, Y gold, WeightVector w) {
		// gold must be a seen label; its code puts the +1 cost on every other label.
		return labels.get(EncodedMulticlassDefinition.best(encoder.encode((FeatureList)x), range, codes.get(gold), w));
	}

	@Override
	public double cost(X x, Y gold, Y guess) {
		return gold.equals(guess) ? 0 : 1;
	}
}
