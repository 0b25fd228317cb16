package se.evsavia.cs.nlp.nlputils.ml_long;

import java.util.List;

import se.evsavia.cs.nlp.nlputils.core.Pair;

/**
 * The averaged structured perceptron and the averaged cost-sensitive passive-aggressive learner.
 * The average is kept with a second accumulator u of c * update (c counts the examples seen):
 * the averaged weights are w - u / c.
 */
class OnlineLearner<X, Y> extends LearningAlgorithm<X, Y> {

	/** passive-aggressive (else perceptron) */
	private boolean pa;
	private int iter;
	/** the largest PA step */
	private double C;

	OnlineLearner(boolean pa, int iter, double C) {
		this.pa = pa;
		this.iter = iter;
		this.C = C;
	}

	@Override
	public Classifier<X, Y> train(ProblemDefinition<X, Y> def, List<Pair<X, Y>> examples) {
		WeightVector w = new WeightVector();
		WeightVector u = new WeightVector();
		// c grows by one per example, so u weights each update by when it happened.
		double c = 1;
		SparseVector d = new SparseVector();
		for (int it = 1; it <= iter; it++) {
			int nErrors = 0;
			for (Pair<X, Y> p : examples) {
				Y guess = pa ? def.costAugmentedArgmax(p.left, p.right, w) : def.argmax(p.left, w);
				// d = phi(gold) - phi(guess); it is reused for every example.
				SparseVector.sortedSubtract(d, def.phi(p.left, p.right).copy(), def.phi(p.left, guess).copy());
				// An empty d means guess and gold have the same features, so nothing is updated.
				if (d.index > 0) {
					double tau = 1;
					if (pa)
						tau = Math.min(C, (def.cost(p.left, p.right, guess) - w.dot(d)) / d.squaredNorm());
					// tau <= 0 when the margin already covers the cost; such examples are not
					// counted as errors.
					if (tau > 0) {
						nErrors++;
						w.add(d, tau);
						u.add(d, c * tau);
					}
				}
				// Counts every example, updated or not.
				c++;
			}
			if (AlgorithmFactory.verbosity > 0)
				System.out.println("Iteration " + it + ": " + nErrors + " updates");
		}
		// Averaged weights w - u / c, per the class comment.
		w.add(u, -1 / c);
		return new LinearClassifier<X, Y>(def, w);
	}
}
