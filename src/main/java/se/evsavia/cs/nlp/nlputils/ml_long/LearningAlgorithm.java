package se.evsavia.cs.nlp.nlputils.ml_long;

import java.util.List;

import se.evsavia.cs.nlp.nlputils.core.Pair;

/**
 * Trains a classifier for a problem definition from labeled examples.
 */
public abstract class LearningAlgorithm<X, Y> {

	/**
	 * Each example holds the input (left) and its gold output (right).
	 */
	public abstract Classifier<X, Y> train(ProblemDefinition<X, Y> def, List<Pair<X, Y>> examples);
}
