package bririfen.sequences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.EncodedCandidateSet;

public class RerankerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String NBEST = "src/test/resources/sentclass/nbest.txt";
	static final String SYNSEM = "src/test/resources/sentclass/synsem.conll08";
	static File model, cache;
	static String trainOutput;

	/** Runs Reranker's main in a child JVM (it exits on errors) and returns its stdout. */
	static String run(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "bririfen.sequences.Reranker";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor has no timeout here; stdout is read to its end first so the child cannot block
		// on a full pipe.
		assertEquals(s, 0, p.waitFor());
		return s;
	}

	@BeforeClass
	public static void train() throws Exception {
		model = tmp.newFile("rr.model");
		cache = tmp.newFile("rr.cache");
		// The cache file is written by -compute and read by
		// trainLoadPrecomputedTakesNFromTheCache.
		trainOutput = run("-train", "-compute", NBEST, SYNSEM, "3", "-1", cache.getPath(), "true", "true", "true",
				"true", model.getPath(), "perceptron", "iter=10");
	}

	/** The model's classifier, then its two ints: N and the holder assignments per candidate. */
	static int[] readModelInts(File f) throws Exception {
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
			assertTrue(ois.readObject() instanceof RerankingFE);
			assertTrue(ois.readObject() instanceof Classifier);
			return new int[] { ois.readInt(), ois.readInt() };
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void trainComputeWritesCacheAndModel() throws Exception {
		assertTrue(trainOutput.endsWith("Done.\n"));
		// N = 3 comes from the "3" argument, and one holder assignment per candidate was saved.
		assertEquals("[3, 1]", Arrays.toString(readModelInts(model)));
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(cache))) {
			assertTrue(ois.readObject() instanceof RerankingFE);
			ArrayList<Pair<EncodedCandidateSet, Integer>> ts = (ArrayList<Pair<EncodedCandidateSet, Integer>>) ois
					.readObject();
			// The last sentence has one candidate (all costs equal): skipped. The first keeps two
			// of its four (the third repeats the first, the fourth is beyond N).
			assertEquals(3, ts.size());
			EncodedCandidateSet first = ts.get(0).left;
			assertEquals(2, first.reps.length);
			// The oracle is the lowest-cost candidate; costs are shifted to 0 for it (1 - partial
			// F1: 0.5 for the first candidate) and its vector, relative to itself, is empty.
			assertEquals(1, (int) ts.get(0).right);
			assertEquals(0.5, first.costs[0], 1e-9);
			assertEquals(0.0, first.costs[1], 0);
			assertEquals(0, first.reps[1].index);
			assertTrue(first.reps[0].index > 0);
			// The second sentence's oracle is its first candidate.
			assertEquals(0, (int) ts.get(1).right);
		}
	}

	@Test
	public void trainLoadPrecomputedTakesNFromTheCache() throws Exception {
		File m = tmp.newFile("rr2.model");
		// The "1" loads only the first cached sentence.
		String s = run("-train", "-loadPrecomputed", cache.getPath(), "1", m.getPath(), "perceptron", "");
		assertTrue(s.endsWith("Done.\n"));
		// Only the first sentence is loaded; N is its candidate count.
		assertEquals("[2, 1]", Arrays.toString(readModelInts(m)));
	}

	@Test
	public void runPrintsBaselineOracleAndSystem() throws Exception {
		String s = run("-run", NBEST, SYNSEM, "0", "false", model.getPath());
		// An N of 0 takes the N saved in the model, here 3.
		assertTrue(s.startsWith("Setting N to default: 3\n"));
		// Candidate 0 is right (cost 0) in two of the four sentences; the oracle sums the
		// best candidates' stats.
		assertTrue(s, s.contains("Baseline:\nSelection accuracy: 0.5\n"));
		assertTrue(s, s.contains("\n0.0 2.0 2.0 0.3333333333333333 1.0 1.0\n\nOracle:\n"));
		assertTrue(s, s.contains("Overlap: P = 1.000000, R = 1.000000, F1 = 1.000000\n2.0 2.0 2.0 2.0 2.0 2.0\n"));
		// On its own training sentences the reranker picks the best candidate every time.
		assertTrue(s, s.contains("\nSystem:\nSelection accuracy: 1.0\n"));

		// ONLYSUBJ: stats are recomputed without labels, so the third sentence's first
		// candidate (es where gold has ds) becomes exact; N from the command line.
		s = run("-run", NBEST, SYNSEM, "2", "true", model.getPath());
		// N = 2 is given, so nothing about N is printed.
		assertFalse(s.contains("Setting N"));
		assertTrue(s, s.contains("\n1.0 2.0 2.0 1.3333333333333333 2.0 2.0\n\nOracle:\n"));
	}
}
