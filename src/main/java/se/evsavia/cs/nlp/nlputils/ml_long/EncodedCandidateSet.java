package se.evsavia.cs.nlp.nlputils.ml_long;

import java.io.Serializable;

/**
 * One reranking instance: a feature vector and a cost per candidate.
 */
public class EncodedCandidateSet implements Serializable {

	private static final long serialVersionUID = 1L;

	public SparseVector[] reps;
	/**
	 * costs[i] is the cost of the candidate reps[i].
	 */
	public double[] costs;
}
