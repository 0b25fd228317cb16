/*
 * Trains and evaluates a reranker over n-best candidate lists. For each sentence, normalize turns
 * the candidates' base scores into log-probabilities. Each candidate's cost is one minus its
 * partial F1, shifted so that the best cost is zero, and RerankingFE turns each candidate into a
 * sparse vector. train builds or loads these encoded sets, fits a classifier from AlgorithmFactory
 * and serializes the extractor, the classifier and N to a model file. run reads that model back,
 * lets the classifier pick one candidate per sentence and prints baseline, oracle and system
 * statistics.
 */
package bririfen.sequences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.CollectionUtils;
import se.evsavia.cs.nlp.nlputils.core.Histogram;
import se.evsavia.cs.nlp.nlputils.core.PRFStats;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.ml_long.AlgorithmFactory;
import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.EncodedCandidateSet;
import se.evsavia.cs.nlp.nlputils.ml_long.LearningAlgorithm;
import se.evsavia.cs.nlp.nlputils.ml_long.RerankingDefinition;
import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;

public class Reranker {
	public static final boolean PRINT_TOP_FEATURES = false;
	private static final double SCALE = 1.0;
	private static final double OFFSET = 0;
	private static final boolean F1_COST = true;

	/**
	 * Replaces the first length entries with their log-softmax, subtracting the maximum before
	 * exponentiating so that large scores do not overflow; with SCALE 1 and OFFSET 0 the affine
	 * step leaves values unchanged. For [1, 1]: m = 1, expSum = 2, and both become -ln 2, i.e.
	 * probability 0.5 each.
	 */
	public static void normalize(double[] a, int length) {
		double m = CollectionUtils.max(a, length);
		m = SCALE * m + OFFSET;
		double expSum = 0;
		for (int i = 0; i < length; i++) {
			a[i] = SCALE * a[i] + OFFSET;
			expSum += Math.exp(a[i] - m);
		}
		double logExpSum = m + Math.log(expSum);
		for (int i = 0; i < length; i++) {
			a[i] -= logExpSum;
		}
	}

	/**
	 * Writes the extractor and then the list; loadTrainingSet reads them back in the same order.
	 */
	private static void saveTrainingSet(String fileName, RerankingFE fe, ArrayList l)
			throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fileName));
		oos.writeObject(fe);
		oos.writeObject(l);
		oos.close();
	}

	private static Pair<RerankingFE, ArrayList<Pair<EncodedCandidateSet, Integer>>> loadTrainingSet(String fileName, int nsen) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fileName));
		try {
			RerankingFE fe = (RerankingFE) ois.readObject();
			ArrayList<Pair<EncodedCandidateSet, Integer>> tmp = (ArrayList<Pair<EncodedCandidateSet, Integer>>) ois.readObject();
			ArrayList<Pair<EncodedCandidateSet, Integer>> out = new ArrayList<Pair<EncodedCandidateSet, Integer>>();
			// Keeps only the first nsen sets; since n is at least 1 when compared, an nsen of zero
			// or below keeps them all.
			int n = 0;
			for (Pair<EncodedCandidateSet, Integer> p : tmp) {
				out.add(p);
				if (++n == nsen) break;
			}
			return new Pair<RerankingFE, ArrayList<Pair<EncodedCandidateSet, Integer>>>(fe, out);
		}
		catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		finally {
			ois.close();
		}
	}

	/**
	 * Returns the largest candidate count among the sets, or 0 for an empty list; it serves as N
	 * when loading a cache, which does not store N.
	 */
	private static int getMaxNCand(ArrayList<Pair<EncodedCandidateSet, Integer>> tr) {
		int max = 0;
		for (Pair<EncodedCandidateSet, Integer> p : tr) {
			if (p.left.reps.length > max) max = p.left.reps.length;
		}
		return max;
	}

	public static void train(String[] argv) {
		for (String av : argv) {
			System.out.println(av);
		}
		// argv[0] is the -train flag checked by main, so the mode is argv[1]; -compute expects
		// twelve more arguments and -loadPrecomputed five.
		String mode = argv[1];
		String nbestFileName;
		String synsemFileName;
		int N;
		boolean useBigrams, useSyntax, useSpans, useSemantics;
		String cacheFileName;
		String model;
		String algName;
		String algArgs;
		RerankingFE fe = null;
		int nsen;
		ArrayList<Pair<EncodedCandidateSet, Integer>> ts;
		if (mode.equals("-compute")) {
			nbestFileName = argv[2];
			synsemFileName = argv[3];
			N = Integer.parseInt(argv[4]);
			nsen = Integer.parseInt(argv[5]);
			cacheFileName = argv[6];
			// The literal names null and NONE disable caching of the encoded training set.
			if (cacheFileName.equals("null") || cacheFileName.equals("NONE")) cacheFileName = null;
			useBigrams = Boolean.parseBoolean(argv[7]);
			useSyntax = Boolean.parseBoolean(argv[8]);
			useSpans = Boolean.parseBoolean(argv[9]);
			useSemantics = Boolean.parseBoolean(argv[10]);
			model = argv[11];
			algName = argv[12];
			algArgs = argv[13];
			ts = new ArrayList<Pair<EncodedCandidateSet, Integer>>();
			try {
				fe = new RerankingFE(useBigrams, useSyntax, useSpans, useSemantics);
				System.out.println(fe);
				long t0 = System.currentTimeMillis();
				int nTotal = 0;
				ArrayList<SentenceData> sentences = SeqCandidateReader.readSentences(nbestFileName, synsemFileName, null, null, N, nsen);
				for (SentenceData sd : sentences) {
					nTotal++;
					if (nTotal % 100 == 0) {
						System.out.print(".");
						System.out.flush();
					}
					ArrayList<Candidate> cands = sd.candidates;
					double[] costs = new double[cands.size()];
					double[] lls = new double[cands.size()];

					double minCost = Double.POSITIVE_INFINITY;
					double maxCost = Double.NEGATIVE_INFINITY;
					for (int i = 0; i < cands.size(); i++) {
						lls[i] = cands.get(i).baseScore;
						// Cost is 1 minus partial F1, so a perfect candidate costs 0; after the
						// shift below, costs of 0.4, 0.1 and 0.3 become 0.3, 0 and 0.2.
						costs[i] = 1 - cands.get(i).stats.getPartialF1();
						if (costs[i] < minCost) minCost = costs[i];
						if (costs[i] > maxCost) maxCost = costs[i];
					}
					for (int i = 0; i < cands.size(); i++) {
						costs[i] -= minCost;
					}
					normalize(lls, cands.size());
					int oraclePrediction = CollectionUtils.minIndex(costs, costs.length);
					// Sentences whose candidates all have the same cost are left out, since no
					// candidate is preferred over another; the check uses the unshifted bounds.
					if (minCost == maxCost) {
						continue;
					}
					EncodedCandidateSet nb = new EncodedCandidateSet();
					nb.costs = costs;
					nb.reps = new SparseVector[cands.size()];
					for (int i = 0; i < cands.size(); i++) {
						Candidate c = cands.get(i);
						SparseVector sv = new SparseVector();
						fe.extractFeatures(c, lls[i], sv);
						nb.reps[i] = sv;
					}
					// Every candidate's vector is replaced by sortedSubtract of it and the
					// oracle's vector, so this must run after all vectors are built; run encodes
					// candidates without this step.
					SparseVector op = nb.reps[oraclePrediction];
					for (int i = 0; i < cands.size(); i++) {
						SparseVector sv = new SparseVector();
						SparseVector.sortedSubtract(sv, nb.reps[i], op);
						sv.trim();
						nb.reps[i] = sv;
					}
					Pair<EncodedCandidateSet, Integer> p = new Pair<EncodedCandidateSet, Integer>(nb, oraclePrediction);
					ts.add(p);
				}
				if (cacheFileName != null) saveTrainingSet(cacheFileName, fe, ts);
				long t1 = System.currentTimeMillis();
				System.out.println("Preprocessing time: " + Ax.toTimeString(t1 - t0, Ax.ALL_TIME_FIELDS));
			}
			catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		} else if (mode.equals("-loadPrecomputed")) {
			try {
				nsen = Integer.parseInt(argv[3]);
				Pair<RerankingFE, ArrayList<Pair<EncodedCandidateSet, Integer>>> p = loadTrainingSet(argv[2], nsen);
				ts = p.right;
				fe = p.left;
			}
			catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
				ts = null;
			}
			N = getMaxNCand(ts);
			model = argv[4];
			algName = argv[5];
			algArgs = argv[6];
		} else throw new IllegalArgumentException("unknown mode: " + mode);

		System.out.println();
		AlgorithmFactory af = new AlgorithmFactory();
		LearningAlgorithm alg = af.create(algName, algArgs);
		RerankingDefinition def = new RerankingDefinition();
		Classifier<EncodedCandidateSet, Integer> cl = alg.train(def, ts);
		try {
			// The model file holds the extractor, the classifier, N and the number of holder
			// assignments per candidate (1), in that order, as Server reads them; run reads N.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(model));
			oos.writeObject(fe);
			oos.writeObject(cl);
			oos.writeInt(N);
			oos.writeInt(1);
			oos.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.out.println("Done.");

	}

	private static void run(String[] argv) {
		try {
			String nbestFileName = argv[1];
			String synsemFileName = argv[2];
			int N = Integer.parseInt(argv[3]);
			boolean onlySubj = Boolean.parseBoolean(argv[4]);
			String model = argv[5];

			int nTotal = 0;
			double totalFirstCost = 0;
			int nCorrectSelections = 0; // times a lowest-cost candidate is
										// selected
			int nBaselineCorrect = 0; // baseline accuracy
			double totalCost = 0;
			int nNonzero = 0;

			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(model));
			RerankingFE fe = (RerankingFE) ois.readObject();
			@SuppressWarnings("unchecked")
			Classifier<EncodedCandidateSet, Integer> cl = (Classifier<EncodedCandidateSet, Integer>) ois.readObject();
			// A positive N from the command line wins; otherwise the N stored after the classifier
			// is used, and the trailing holder count is never read here.
			if (N < 1) {
				N = ois.readInt();
				System.out.println("Setting N to default: " + N);
			}
			ois.close();
			ArrayList<SentenceData> sentences = SeqCandidateReader.readSentences(nbestFileName, synsemFileName, null, null, N, -1);
			PRFStats systemStats = new PRFStats();
			PRFStats baselineStats = new PRFStats();
			PRFStats oracleStats = new PRFStats();
			int[][] mcnemarMatrix = new int[2][2];
			new Histogram<>();
			for (SentenceData sd : sentences) {
				ArrayList<Candidate> cands = sd.candidates;
				nTotal++;
				if (nTotal % 100 == 0) {
					System.out.print(".");
					System.out.flush();
				}
				double[] costs = new double[cands.size()];
				double[] lls = new double[cands.size()];
				double minCost = Double.POSITIVE_INFINITY;
				double maxCost = Double.NEGATIVE_INFINITY;
				for (int i = 0; i < cands.size(); i++) {
					lls[i] = cands.get(i).baseScore;
					costs[i] = 1 - cands.get(i).stats.getPartialF1();
					if (costs[i] < minCost) minCost = costs[i];
					if (costs[i] > maxCost) maxCost = costs[i];
				}
				for (int i = 0; i < cands.size(); i++) {
					costs[i] -= minCost;
				}
				normalize(lls, cands.size());
				// Unlike in train, sentences with equal costs are kept, so every sentence counts
				// toward the accuracies and statistics.
				int oraclePrediction = CollectionUtils.minIndex(costs, costs.length);
				EncodedCandidateSet nb = new EncodedCandidateSet();
				nb.costs = costs;
				nb.reps = new SparseVector[cands.size()];
				for (int i = 0; i < cands.size(); i++) {
					Candidate c = cands.get(i);
					SparseVector sv = new SparseVector();
					fe.extractFeatures(c, lls[i], sv);
					nb.reps[i] = sv;
				}

				// The costs are already fixed as numbers, so simplifying the statistics here only
				// affects the precision and recall totals gathered below.
				if (onlySubj) sd.simplifyStats();
				int prediction = cl.classify(nb);
				if (prediction > 0) nNonzero++;
				// collect statistics
				Candidate bc = sd.candidates.get(0);
				Candidate sc = sd.candidates.get(prediction);
				// McNemar test contingency matrix (baseline vs. system):
				// equal:
				if (costs[0] == costs[prediction]) {
					// Cell [0][0] counts both correct, [1][1] both equally wrong, [0][1] baseline
					// cheaper and [1][0] system cheaper.
					if (costs[0] == 0) mcnemarMatrix[0][0]++;
					else
						mcnemarMatrix[1][1]++;
				} else if (costs[0] < costs[prediction]) mcnemarMatrix[0][1]++;
				else
					mcnemarMatrix[1][0]++;
				if (costs[0] == 0) nBaselineCorrect++;
				totalFirstCost += costs[0];
				// A selection counts as correct when its cost matches the best one, so ties with
				// the oracle count. With shifted costs 0.2, 0 and 0.2 and prediction 1, the system
				// is correct while the baseline, candidate 0, is not.
				if (costs[prediction] == costs[oraclePrediction]) {
					nCorrectSelections++;
				}
				totalCost += costs[prediction];
				systemStats.add(cands.get(prediction).stats);
				oracleStats.add(cands.get(oraclePrediction).stats);
				baselineStats.add(cands.get(0).stats);
			}
			System.out.println();
			// Both accuracies divide by the number of sentences read; if none were read, they are
			// NaN.
			double b_sa = (double) nBaselineCorrect / nTotal;
			double s_sa = (double) nCorrectSelections / nTotal;
			boolean RAW = true;
			System.out.println("Baseline:");
			System.out.println("Selection accuracy: " + b_sa);
			baselineStats.print();
			if (RAW) baselineStats.printRaw();
			System.out.println();
			System.out.println("Oracle:");
			oracleStats.print();
			if (RAW) oracleStats.printRaw();
			System.out.println();
			System.out.println("System:");
			System.out.println("Selection accuracy: " + s_sa);
			systemStats.print();
			if (RAW) systemStats.printRaw();

		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * argv[0] picks training or evaluation, and each branch reads the rest of the arguments
	 * itself.
	 */
	public static void main(String[] argv) {
		if (argv[0].equals("-train")) {
			train(argv);
		} else if (argv[0].equals("-run")) {
			run(argv);
		} else
			throw new RuntimeException("unknown: " + Arrays.asList(argv));
	}
}
