package se.evsavia.cs.nlp.nlputils.ml_long;

import java.util.HashMap;

/**
 * Builds a learning algorithm from its name and a comma-separated argument list such as
 * "iter=10,C=0.1": "perceptron" (averaged perceptron; iter) or "pa" (averaged cost-sensitive
 * passive-aggressive; iter, C). Missing arguments keep their defaults (iter=10, C=0.1).
 */
public class AlgorithmFactory<X, Y> {

	/** 0 prints nothing while training */
	static int verbosity = 1;

	public static void setVerbosity(int v) {
		verbosity = v;
	}

	public LearningAlgorithm<X, Y> create(String name, String args) {
		HashMap<String, String> m = new HashMap<String, String>();
		if (args != null)
			for (String a : args.split(",")) {
				// Skips empty items, as from "iter=10,,C=1" or a trailing comma.
				if (a.trim().isEmpty())
					continue;
				// Limit 2 lets a value contain "=".
				String[] kv = a.split("=", 2);
				if (kv.length != 2)
					throw new IllegalArgumentException("bad algorithm argument " + a);
				m.put(kv[0].trim(), kv[1].trim());
			}
		boolean pa = "pa".equals(name);
		if (!pa && !"perceptron".equals(name))
			throw new IllegalArgumentException("unknown learning algorithm " + name);
		// Unknown keys are ignored; a non-numeric value throws NumberFormatException.
		int iter = m.containsKey("iter") ? Integer.parseInt(m.get("iter")) : 10;
		double C = m.containsKey("C") ? Double.parseDouble(m.get("C")) : 0.1;
		return new OnlineLearner<X, Y>(pa, iter, C);
	}
}
