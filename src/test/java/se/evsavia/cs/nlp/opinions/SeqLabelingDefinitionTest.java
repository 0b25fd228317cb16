package se.evsavia.cs.nlp.opinions;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;
import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;
import se.evsavia.cs.nlp.nlputils.ml_long.WeightVector;

public class SeqLabelingDefinitionTest {

	/**
	 * With random weights on every feature, the k-best scores, the argmax and the cost-augmented
	 * argmax match an enumeration of all labelings scored by w.dot(phi), in both orders and for
	 * both cost types. Small weights let the second best plus its cost beat the best.
	 */
	@Test
	public void decodingAgreesWithEnumeration() {
		FeatureTemplateSet fts = new FeatureTemplateSet("I[0][0]:4, I[0][0]:4 O[0]:4, I[0][-1]:4 O[0]:4, "
				+ "O[-1]:4 O[0]:4, I[0][1]:4 O[-1]:4 O[0]:4, O[-2]:4 O[-1]:4 O[0]:4, I[0][0]:4 O[-2]:4 O[0]:4", 58);
		SymbolEncoder enc = new SymbolEncoder();
		enc.encode("<OUTSIDE>");
		ArrayList<String[]> sen = new ArrayList<String[]>();
		for (String w : new String[] { "a", "b", "a", "c" })
			sen.add(new String[] { w, "_" });
		Sentence x = new Sentence(sen, enc);
		int[] range = { 2, 3, 5 };
		Random rnd = new Random(0);
		for (int type = 0; type < 4; type++) {
			SeqLabelingDefinition def = new SeqLabelingDefinition(fts, type >= 2, range, null, type % 2);
			// Four tokens with three labels each give 3^4 = 81 labelings, all enumerated here.
			Labeling[] all = new Labeling[81];
			for (int t = 0; t < all.length; t++) {
				int[] l = new int[4];
				// Base-3 digits of t pick each token's label, lowest first: t = 7 gives digits 1,
				// 2, 0, 0, so labels 3, 5, 2, 2.
				for (int i = 0, v = t; i < l.length; i++, v /= 3)
					l[i] = range[v % 3];
				all[t] = new Labeling(l);
			}
			// one feature per template of range up to 2 (first order) or 3 (second order) per token
			assertEquals(type >= 2 ? 28 : 20, def.phi(x, all[0]).index);
			WeightVector w = new WeightVector();
			for (Labeling y : all) {
				SparseVector sv = def.phi(x, y);
				for (int i = 0; i < sv.index; i++)
					if (w.get(sv.keys[i]) == 0)
						w.add(sv.keys[i], 0.3 * rnd.nextGaussian());
			}
			double[] sorted = new double[all.length];
			for (int t = 0; t < all.length; t++)
				sorted[t] = -w.dot(def.phi(x, all[t]));
			Arrays.sort(sorted);

			Labeling[] ys = new Labeling[100];
			double[] scores = new double[100];
			SparseVector[] reps = new SparseVector[100];
			// Asking for 100 checks that nbest stops at the 81 labelings that exist.
			assertEquals(81, def.nbest(100, x, ys, scores, reps, w));
			for (int t = 0; t < all.length; t++) {
				assertEquals(-sorted[t], scores[t], 1e-9);
				assertEquals(scores[t], w.dot(def.phi(x, ys[t])), 1e-9);
				assertEquals(scores[t], w.dot(reps[t]), 1e-9);
			}
			assertEquals(-sorted[0], w.dot(def.phi(x, def.argmax(x, w))), 1e-9);

			// all[7] is a fixed labeling and ys[0] is the best-scoring one, so the gold labeling
			// is also tried as the argmax itself.
			for (Labeling gold : new Labeling[] { all[7], ys[0] }) {
				double best = Double.NEGATIVE_INFINITY;
				for (Labeling y : all)
					best = Math.max(best, w.dot(def.phi(x, y)) + def.cost(x, gold, y));
				Labeling y = def.costAugmentedArgmax(x, gold, w);
				assertEquals("type " + type, best, w.dot(def.phi(x, y)) + def.cost(x, gold, y), 1e-9);
			}
		}
	}
}
