package se.evsavia.cs.nlp.nlputils.ml_long;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;

import org.junit.Test;

import se.evsavia.cs.nlp.nlputils.core.BigDoubleArray;
import se.evsavia.cs.nlp.nlputils.core.Pair;

/** The learners through the calls the trainers make (BOWSubjSentClassifier, LocalLinkClassifier, Reranker). */
public class LearningTest {

	/**
	 * Every key gets weight 1. put keeps insertion order and repeated keys, and sortIndices orders
	 * and merges them.
	 */
	private static SparseVector vec(long... keys) {
		SparseVector sv = new SparseVector();
		for (long k : keys)
			sv.put(k, 1);
		sv.sortIndices();
		return sv;
	}

	@Test
	public void multiclassOverSparseVectorsWithEachLearner() {
		// label 1 iff key 1 ("good"), 2 iff key 2; each example also has its own key, so the
		// weight table has to grow well past its first size
		ArrayList<Pair<SparseVector, Integer>> ts = new ArrayList<>();
		for (int i = 0; i < 400; i++)
			ts.add(new Pair<>(vec(1 + i % 2, 100 + i, 5), 1 + i % 2));
		for (String alg : new String[] {"perceptron", "pa"}) {
			AlgorithmFactory.setVerbosity(0);
			LearningAlgorithm la = new AlgorithmFactory().create(alg, "");
			EncodedMulticlassDefinition def = new EncodedMulticlassDefinition(new int[] {1, 2});
			// create returns a raw type, hence the unchecked cast.
			Classifier<SparseVector, Integer> cl = (Classifier)la.train(def, ts);
			for (Pair<SparseVector, Integer> p : ts)
				assertEquals(alg, p.right, cl.classify(p.left));
			// unseen keys (0 = a frozen encoder's unknown word) add nothing
			assertEquals(alg, 1, (int)cl.classify(vec(0, 1, 9999)));
			assertEquals(alg, 2, (int)cl.classify(vec(0, 2, 9999)));

			double[] s12 = new double[2], s21 = new double[2], s0 = new double[2], s9 = new double[2];
			cl.computeScoresRestricted(vec(1), Arrays.asList(1, 2), s12);
			cl.computeScoresRestricted(vec(1), Arrays.asList(2, 1), s21);
			assertTrue(alg, s12[0] > s12[1]);
			// Scores follow the order of the label list passed in, so swapping the list swaps the
			// entries.
			assertEquals(s12[0], s21[1], 1e-9);
			assertEquals(s12[1], s21[0], 1e-9);
			cl.computeScoresRestricted(vec(), Arrays.asList(1, 2), s0);
			cl.computeScoresRestricted(vec(0, 9999), Arrays.asList(1, 2), s9);
			// Keys never seen in training contribute nothing, so they score the same as an empty
			// vector.
			assertArrayEquals(s0, s9, 1e-12);
		}
	}

	@Test
	public void updateStepsAndAveraging() {
		// two copies of (key 1, label 2); the first is a mistake with dphi of squared norm 4
		// (key and bias, each for both labels), the second no longer is; the averaged weights
		// give label 2 the score s and label 1 -s
		ArrayList<Pair<SparseVector, Integer>> ts = new ArrayList<>();
		ts.add(new Pair<>(vec(1), 2));
		ts.add(new Pair<>(vec(1), 2));
		String[][] runs = {{"perceptron", "iter=1"}, {"pa", "iter=1,C=1"}, {"pa", "iter=1,C=0.1"}};
		// perceptron: w = d, average d - d/3 -> 2 * 2/3; pa: step min(1, 1/4) then loss 0 ->
		// 2 * (1/4 - 1/12); capped: steps 0.1 and 0.1 -> 2 * (0.2 - 0.3/3)
		double[] expected = {4.0 / 3, 1.0 / 3, 0.2};
		for (int i = 0; i < runs.length; i++) {
			AlgorithmFactory.setVerbosity(0);
			Classifier<SparseVector, Integer> cl = new AlgorithmFactory().create(runs[i][0], runs[i][1])
					.train(new EncodedMulticlassDefinition(new int[] {1, 2}), ts);
			double[] sc = new double[2];
			cl.computeScoresRestricted(vec(1), Arrays.asList(2, 1), sc);
			// The labels are passed as (2, 1), so sc[0] is label 2's score.
			assertArrayEquals(Arrays.toString(runs[i]), new double[] {expected[i], -expected[i]}, sc, 1e-9);
		}
	}

	/** LocalLinkClassifier's declaration, encoder and definition; the label is "T" iff A equals B. */
	private static Classifier<FeatureList, String> trainLinks(ArrayList<Pair<FeatureList, String>> ts, FeatureDeclaration decl) {
		String[] v = {"x", "y"};
		FeatureList fl = new FeatureList(decl);
		HashSet<String> deps = new HashSet<>();
		for (String a : v)
			for (String b : v)
				for (String d : new String[] {"nsubj", "dobj"}) {
					fl.setFeature(decl.getFeatureIndex("A"), a);
					fl.setFeature(decl.getFeatureIndex("B"), b);
					// This name is outside the declaration; the null check below shows that
					// nothing is stored for it.
					fl.setFeature(decl.getFeatureIndex("NOT_DECLARED"), "ignored");
					// The one set is cleared and refilled for every example, as an extractor that
					// reuses it would do, so each example keeps its own contents only through the
					// clone.
					deps.clear();
					deps.add(d);
					deps.add("det");
					fl.setFeature(decl.getFeatureIndex("DEPS"), deps);
					// "N" whenever the set holds dobj; else the A/B pair decides
					ts.add(new Pair<>(fl.clone(), d.equals("dobj") ? "N" : a.equals(b) ? "T" : "F"));
				}
		HashSet<Pair<String, String>> pairs = new HashSet<>();
		pairs.add(new Pair<>("A", "B"));
		// No single value of A or B tells whether the two are equal, so the A-B pair feature is
		// what lets a linear model split T from F.
		FeatureListEncoder fle = new PairingFeatureListEncoder(decl, pairs);
		MulticlassDefinition<FeatureList, String> def = new MulticlassDefinition<>(ts, decl, MulticlassDefinition.ID, fle);
		AlgorithmFactory.setVerbosity(0);
		LearningAlgorithm alg = new AlgorithmFactory<>().create("perceptron", "iter=20");
		return alg.train(def, ts);
	}

	@Test
	public void featureListsWithPairsAndSetsSurviveSerialization() throws Exception {
		FeatureDeclaration full = new FeatureDeclaration(new String[] {"A", "UNUSED", "B", "DEPS"});
		// UNUSED is left out of the subset, so looking it up gives -1.
		FeatureDeclaration decl = full.subset(new HashSet<>(Arrays.asList("DEPS", "B", "A")));
		assertEquals(3, decl.size());
		assertEquals(-1, decl.getFeatureIndex("UNUSED"));
		ArrayList<Pair<FeatureList, String>> ts = new ArrayList<>();
		Classifier<FeatureList, String> cl = trainLinks(ts, decl);
		// the clones kept their own sets although the extractor reused one
		assertEquals(new HashSet<>(Arrays.asList("nsubj", "det")), ts.get(0).left.getFeature("DEPS"));
		assertEquals("x", ts.get(0).left.getFeature("A"));
		assertNull(ts.get(0).left.getFeature("NOT_DECLARED"));
		for (Pair<FeatureList, String> p : ts)
			assertEquals(p.right, cl.classify(p.left));

		// written and read back as LocalLinkClassifier's model file: same answers and scores
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(cl);
		// reset clears the stream's table of written objects, so decl is written in full even
		// where cl already refers to it.
		oos.reset();
		oos.writeObject(decl);
		oos.close();
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
		Classifier<FeatureList, String> cl2 = (Classifier<FeatureList, String>)ois.readObject();
		FeatureDeclaration decl2 = (FeatureDeclaration)ois.readObject();
		List<String> range = Arrays.asList("T", "F", "N");
		for (Pair<FeatureList, String> p : ts) {
			// The lists are rebuilt on the read-back declaration, as a fresh model load would
			// build them.
			FeatureList fl = new FeatureList(decl2);
			for (String f : new String[] {"A", "B"})
				fl.setFeature(decl2.getFeatureIndex(f), (String)p.left.getFeature(f));
			fl.setFeature(decl2.getFeatureIndex("DEPS"), (Set<String>)p.left.getFeature("DEPS"));
			assertEquals(p.right, cl2.classify(fl));
			double[] s1 = new double[3], s2 = new double[3];
			cl.computeScoresRestricted(p.left, range, s1);
			cl2.computeScoresRestricted(fl, range, s2);
			assertArrayEquals(s1, s2, 1e-12);
		}
	}

	@Test
	public void rerankerPicksTheCheapestCandidate() {
		// key 1 = base score, 0 and 7 = candidate features; the cheapest candidate has feature 7
		// and a low base score, so the learner must outweigh the base score
		Random r = new Random(1);
		ArrayList<Pair<EncodedCandidateSet, Integer>> ts = new ArrayList<>();
		ArrayList<EncodedCandidateSet> test = new ArrayList<>();
		// The seed is fixed, so the candidate sets, and with them the result, are the same on
		// every run.
		for (int n = 0; n < 60; n++) {
			EncodedCandidateSet nb = new EncodedCandidateSet();
			int good = r.nextInt(4);
			nb.costs = new double[4];
			nb.reps = new SparseVector[4];
			for (int i = 0; i < 4; i++) {
				// Only the oracle costs 0 and every other candidate costs at least 0.5, so the
				// final check holds only when the oracle is picked.
				nb.costs[i] = i == good ? 0 : 0.5 + r.nextDouble();
				SparseVector sv = new SparseVector();
				// The base score is 0.1 for the oracle and anywhere in [0, 1) for the others.
				sv.put(1L, i == good ? 0.1 : r.nextDouble());
				sv.put(i == good ? 7 : 0, 1);
				// A noise key from 1000 to 1004 is tied to no label.
				sv.put(1000 + r.nextInt(5), 1);
				nb.reps[i] = sv;
			}
			// The last 20 sets are held out and keep their raw vectors.
			if (n >= 40) {
				test.add(nb);
				continue;
			}
			// as Reranker: vectors relative to the oracle's
			SparseVector op = nb.reps[good];
			for (int i = 0; i < 4; i++) {
				SparseVector sv = new SparseVector();
				SparseVector.sortedSubtract(sv, nb.reps[i], op);
				// After the subtraction the oracle's vector is empty; trim shrinks it, and the
				// assertion below checks that it has no entries.
				sv.trim();
				nb.reps[i] = sv;
			}
			assertEquals(0, nb.reps[good].index);
			ts.add(new Pair<>(nb, good));
		}
		AlgorithmFactory.setVerbosity(0);
		LearningAlgorithm alg = new AlgorithmFactory().create("pa", "iter=5,C=1");
		Classifier<EncodedCandidateSet, Integer> cl = alg.train(new RerankingDefinition(), ts);
		// The held-out sets were never made relative. Subtracting one vector from all candidates
		// shifts every score by the same amount, so raw vectors must rank the same way.
		for (EncodedCandidateSet nb : test)
			assertEquals(0, nb.costs[cl.classify(nb)], 0);
	}

	@Test
	public void sparseVectorAndFactoryRules() {
		// a new vector has room for one entry (BOWSubjSentClassifier.printWeights)
		SparseVector one = new SparseVector();
		// The fields are written directly, with no put, into the one slot a new vector already
		// has.
		one.index = 1;
		one.values[0] = 1;
		one.keys[0] = 3;

		SparseVector a = new SparseVector();
		a.put(5, 1);
		a.put(2, 2);
		a.put(5, 3);
		a.put(-4, 1);
		// The copy is taken before sorting and keeps four unsorted entries, so it does not share
		// the sorted arrays.
		SparseVector c = a.copy();
		a.sortIndices();
		assertEquals(3, a.index);
		assertArrayEquals(new long[] {-4, 2, 5}, Arrays.copyOf(a.keys, 3));
		// The repeated key 5 is merged: 1 + 3 = 4.
		assertArrayEquals(new double[] {1, 2, 4}, Arrays.copyOf(a.values, 3), 0);
		assertEquals(4, c.index);
		assertEquals(5, c.keys[0]);

		// b unsorted, as RerankingFE leaves it; 5 cancels, 9 is only in b
		SparseVector b = new SparseVector();
		b.put(9, 1);
		b.put(5, 4);
		b.put(2, 1);
		SparseVector out = new SparseVector();
		out.put(77, 1);
		// The result replaces what out held, so 77 is gone. For a - b: -4 stays 1, key 2 gives 2 -
		// 1 = 1, key 5 gives 4 - 4 = 0 and is left out, and key 9 gives -1.
		SparseVector.sortedSubtract(out, a, b);
		assertEquals(3, out.index);
		assertArrayEquals(new long[] {-4, 2, 9}, Arrays.copyOf(out.keys, 3));
		assertArrayEquals(new double[] {1, 1, -1}, Arrays.copyOf(out.values, 3), 0);
		out.trim();
		// trim shrinks the arrays to the three used entries.
		assertEquals(3, out.keys.length);
		out.clear();
		out.put(1, 1);
		assertEquals(1, out.index);

		try {
			new AlgorithmFactory().create("svm", "");
			fail();
		} catch (IllegalArgumentException e) {
		}

		// verbosity 0 trains silently, 1 reports
		ArrayList<Pair<SparseVector, Integer>> ts = new ArrayList<>();
		ts.add(new Pair<>(vec(1), 1));
		// Standard output and the static verbosity are restored in finally, so later tests are
		// left neither silenced nor noisy.
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos));
		try {
			AlgorithmFactory.setVerbosity(0);
			new AlgorithmFactory().create("perceptron", "iter=2").train(new EncodedMulticlassDefinition(new int[] {1, 2}), ts);
			assertEquals(0, bos.size());
			AlgorithmFactory.setVerbosity(1);
			new AlgorithmFactory().create("perceptron", "iter=2").train(new EncodedMulticlassDefinition(new int[] {1, 2}), ts);
			assertTrue(bos.size() > 0);
		} finally {
			System.setOut(old);
			AlgorithmFactory.setVerbosity(0);
		}
	}

	@Test
	public void weightArraysMayBeEmpty() {
		// the weights are kept in a BigDoubleArray; one of size 0 is an empty array, not a crash
		BigDoubleArray d = new BigDoubleArray(0, 32);
		d.fill(1);
		assertEquals(0, d.length());
	}
}
