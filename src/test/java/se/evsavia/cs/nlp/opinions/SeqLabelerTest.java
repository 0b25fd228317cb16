/*
 * Runs SeqLabeler's command-line modes end to end on small resource files. One first-order model
 * is trained once for the class; the tag, kbest, debug and eval tests use it, either in this JVM
 * through runMain, which captures System.out, or in a child JVM through runChild, which captures
 * stdout, stderr and the exit code. Most expectations are built by loading the same model with
 * loadModel and applying tm.cl directly, so command-line output has to match the in-process
 * classifier. Other tests check the cv totals, second-order n-best enumeration and reloading, and
 * the refusal of a too-wide template part.
 */
package se.evsavia.cs.nlp.opinions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;

public class SeqLabelerTest {

	/**
	 * Relative paths, resolved against the working directory the tests run in.
	 */
	private static final String DIR = "src/test/resources/seqlabeler/";
	private static final String TRAIN = DIR + "train.txt";
	private static final String TEMPLATES = DIR + "templates.txt";
	/** one sentence: "Anna" is unseen, "plan" is never an expression in training */
	private static final String TEST = DIR + "test.txt";

	/**
	 * The folder is created before train runs and is shared by every test for model and scratch
	 * files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** first order, Hamming cost, passive-aggressive */
	private static String model;

	/**
	 * The "false" argument selects first order; the second-order test passes "true" in the same
	 * place.
	 */
	@BeforeClass
	public static void train() throws Exception {
		model = new File(tmp.getRoot(), "first.model").getPath();
		runMain("-train", TRAIN, TEMPLATES, model, "false", "1", "pa", "iter=10");
	}

	/** runs main in this JVM (for modes that neither exit nor close System.out); returns stdout */
	private static String runMain(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Autoflush pushes each println into bos; the finally block restores stdout even when main
		// throws.
		System.setOut(new PrintStream(bos, true));
		try {
			SeqLabeler.main(args);
		} finally {
			System.setOut(old);
		}
		return bos.toString();
	}

	/** runs main in a child JVM; returns stdout, stderr and the exit code */
	private static String[] runChild(String input, String... args) throws Exception {
		// The child uses the test JVM's classpath, so it runs the same compiled classes.
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
				SeqLabeler.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Output goes to files rather than pipes, so a child that writes a lot cannot block on a
		// full pipe.
		File out = tmp.newFile(), err = tmp.newFile();
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err);
		if (input != null)
			pb.redirectInput(new File(input));
		Process p = pb.start();
		// A child still running after 60 seconds fails the test; exitValue is read only once the
		// child has ended.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new String[] { read(out.getPath()), read(err.getPath()), "" + p.exitValue() };
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	/** the sentences of a labeled file, each a list of its token lines' columns */
	private static List<ArrayList<String[]>> sentences(String file) throws Exception {
		List<ArrayList<String[]>> out = new ArrayList<ArrayList<String[]>>();
		ArrayList<String[]> sen = new ArrayList<String[]>();
		// Blank lines end sentences; a last sentence with no blank line after it is still added
		// below.
		for (String line : read(file).split("\n")) {
			if (line.isEmpty()) {
				out.add(sen);
				sen = new ArrayList<String[]>();
			} else {
				sen.add(line.split("\t"));
			}
		}
		if (!sen.isEmpty())
			out.add(sen);
		return out;
	}

	@Test
	public void tagPrintsEachTokenWithItsLabel() throws Exception {
		// the labels replaced by a dummy column, as -tag reads it
		StringBuilder in = new StringBuilder();
		// The -1 keeps trailing empty strings; each token line's last column becomes "_", so
		// "good\tJJ\tB-es" turns into "good\tJJ\t_".
		for (String line : read(TRAIN).split("\n", -1))
			in.append(line.isEmpty() ? "" : line.substring(0, line.lastIndexOf('\t')) + "\t_").append('\n');
		File input = tmp.newFile();
		// Trimming and then appending "\n\n" leaves exactly one blank line after the last
		// sentence.
		Files.write(input.toPath(), in.toString().trim().concat("\n\n").getBytes(StandardCharsets.UTF_8));

		String[] r = runChild(input.getPath(), "-tag", model);
		// Stderr serves as the failure message when the exit code is not 0.
		assertEquals(r[1], "0", r[2]);
		TaggingModel tm = SeqLabeler.loadModel(model);
		StringBuilder expected = new StringBuilder();
		int nCorrect = 0;
		for (ArrayList<String[]> sen : sentences(input.getPath())) {
			Labeling guess = tm.cl.classify(new Sentence(sen, tm.inEncoder));
			for (int i = 0; i < sen.size(); i++)
				expected.append(String.join("\t", sen.get(i))).append('\t').append(tm.labelDecoder.get(guess.labels[i])).append('\n');
			expected.append('\n');
		}
		assertEquals(expected.toString(), r[0]);
		// Splitting on runs of newlines drops the blank lines, so gold and output line up token by
		// token; each line's final tab-led column, the label, is compared, and 90% of the training
		// tokens must match.
		String[] gold = read(TRAIN).split("\n+"), out = r[0].split("\n+");
		assertEquals(gold.length, out.length);
		for (int i = 0; i < gold.length; i++)
			if (gold[i].substring(gold[i].lastIndexOf('\t')).equals(out[i].substring(out[i].lastIndexOf('\t'))))
				nCorrect++;
		assertTrue(nCorrect + "/" + gold.length, nCorrect >= 0.9 * gold.length);
	}

	@Test
	public void kbestWritesCandidateListsAndOracleTotals() throws Exception {
		// For each sentence the output holds the tokens, the gold spans, then for each of the 3
		// candidates its rank, score, a six-number stats line and its spans, and finally "---".
		String[] r = runChild(TRAIN, "-kbest", model, "3");
		assertEquals(r[1], "0", r[2]);
		String[] lines = r[0].split("\n");
		int l = 0, nSentences = 0;
		TaggingModel tm = SeqLabeler.loadModel(model);
		for (ArrayList<String[]> sen : sentences(TRAIN)) {
			StringBuilder text = new StringBuilder();
			for (String[] t : sen)
				text.append(text.length() > 0 ? " " : "").append(t[0]);
			assertEquals(text.toString(), lines[l++]);
			Labeling gold = new Labeling(sen, tm.outEncoder);
			assertEquals(spans(tm, gold), lines[l++]);
			Labeling best = tm.cl.classify(new Sentence(sen, tm.inEncoder));
			double prev = Double.POSITIVE_INFINITY;
			for (int i = 0; i < 3; i++) {
				assertEquals("" + i, lines[l++]);
				double score = Double.parseDouble(lines[l++]);
				assertTrue(score <= prev);
				prev = score;
				// The six numbers follow the order PRFStats reads: correct, guessed, in gold, two
				// soft counts, overlap.
				assertEquals(6, lines[l++].split(" ").length);
				String candSpans = lines[l++];
				if (i == 0)
					assertEquals(spans(tm, best), candSpans);
			}
			assertEquals("---", lines[l++]);
			nSentences++;
		}
		assertEquals(6, nSentences);
		// Nothing may follow the last "---".
		assertEquals(lines.length, l);
		assertTrue(r[1], r[1].contains("Hard: p = ") && r[1].contains("Overlap: p = "));
	}

	/**
	 * Spans are written as "label,tokenStart,tokenEnd" joined by spaces, the format kbest uses for
	 * its span lines.
	 */
	private static String spans(TaggingModel tm, Labeling y) {
		StringBuilder sb = new StringBuilder();
		for (se.evsavia.cs.nlp.nlputils.annotations.Span s : SeqLabeler.toAnnotationLayer(tm.labelDecoder, y).spans)
			sb.append(sb.length() > 0 ? " " : "").append(s.label + "," + s.tokenStart + "," + s.tokenEnd);
		return sb.toString();
	}

	@Test
	public void debugMarksErrorsAndUnseenWords() throws Exception {
		String[] r = runChild(null, "-debug", model, TEST);
		assertEquals(r[1], "0", r[2]);
		// The columns are the error mark, the unseen-word mark, the word, gold, then guess: "plan"
		// is gold B-es but guessed O, so it gets "!".
		assertEquals("\tU\tAnna\tO\tO\n"
				+ "\t\thates\tB-ds\tB-ds\n"
				+ "\t\tthe\tO\tO\n"
				+ "!\t\tplan\tB-es\tO\n"
				+ "\t\t.\tO\tO\n\n", r[0]);
	}

	@Test
	public void evalPrintsAccuraciesAndSpanScores() throws Exception {
		String out = runMain("-eval", model, TEST);
		// Only "plan" is wrong, so 4/5; "Anna" is the one unseen word. Gold has 2 spans and 1 is
		// guessed correctly: p = 1/1, r = 1/2, f1 = 2·1·0.5/1.5 = 0.666667.
		assertTrue(out, out.contains("Accuracy: 4/5 = 0.8\n"));
		assertTrue(out, out.contains("Accuracy (seen): 3/4 = 0.75\nAccuracy (unseen): 1/1 = 1.0\n"));
		assertTrue(out, out.contains("In gold: 2, guessed: 1, correct: 1.\n"
				+ "Hard: p = 1.000000, r = 0.500000, f1 = 0.666667\n"));
	}

	@Test
	public void cvSumsTheSixTotalsOverFolds() throws Exception {
		// Each sentence falls in exactly one test fold, so the summed in-gold count equals the 7
		// gold spans of the file; the inequalities follow the PRFStats order of the six totals.
		double[] stats = SeqLabeler.cv(new String[] { "-cv", TRAIN, TEMPLATES, "3", "false", "0", "perceptron", "iter=5" });
		assertEquals(6, stats.length);
		// every sentence is tested once: 7 gold spans in all
		assertEquals(7, stats[2], 0);
		assertTrue(Arrays.toString(stats), stats[0] <= stats[1] && stats[0] <= stats[2] && stats[3] <= stats[1]
				&& stats[4] <= stats[2] && stats[0] <= stats[5]);
	}

	@Test
	public void secondOrderKBestIsSortedDistinctAndLoadsAgain() throws Exception {
		String second = new File(tmp.getRoot(), "second.model").getPath();
		// "true" gives second order; the empty option string leaves pa at its defaults.
		runMain("-train", TRAIN, TEMPLATES, second, "true", "0", "pa", "");
		TaggingModel tm = SeqLabeler.loadModel(second);
		ArrayList<String[]> sen = new ArrayList<String[]>();
		for (String w : new String[] { "They\tPRP\t_", "hates\tVBZ\t_", "awful\tJJ\t_" })
			sen.add(w.split("\t"));
		Sentence x = new Sentence(sen, tm.inEncoder);

		// 5 labels (O, B-ds, I-ds, B-es, I-es) give 125 labelings of 3 tokens: all are found once
		int k = 200;
		Labeling[] ys = new Labeling[k];
		double[] scores = new double[k];
		SparseVector[] reps = new SparseVector[k];
		int n = tm.cl.nbest(k, x, ys, scores, reps);
		assertEquals(125, n);
		HashSet<String> seen = new HashSet<String>();
		for (int i = 0; i < n; i++) {
			assertTrue(seen.add(Arrays.toString(ys[i].labels)));
			assertNotNull(reps[i]);
			if (i > 0)
				assertTrue(scores[i] <= scores[i - 1]);
		}
		assertArrayEquals(tm.cl.classify(x).labels, ys[0].labels);

		// written again and read back by loadModel, the model tags as before
		File again = tmp.newFile();
		// loadModel has to read back a file holding just the serialized TaggingModel; scores are
		// compared with zero tolerance.
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(again));
		oos.writeObject(tm);
		oos.close();
		TaggingModel tm2 = SeqLabeler.loadModel(again.getPath());
		Labeling[] ys2 = new Labeling[k];
		double[] scores2 = new double[k];
		assertEquals(n, tm2.cl.nbest(k, new Sentence(sen, tm2.inEncoder), ys2, scores2, new SparseVector[k]));
		for (int i = 0; i < n; i++)
			assertArrayEquals(ys[i].labels, ys2[i].labels);
		assertArrayEquals(scores, scores2, 0);
	}

	@Test
	public void templatePartWiderThan58BitsIsRefused() throws Exception {
		File templates = tmp.newFile();
		Files.write(templates.toPath(), "I[0][0]:58".getBytes(StandardCharsets.UTF_8));
		String[] r = runChild(null, "-train", TRAIN, templates.getPath(), new File(tmp.getRoot(), "wide.model").getPath(),
				"false", "1", "pa", "");
		// Training with that template must end the child with exit code 1 and leave the exception
		// message on stderr.
		assertEquals("1", r[2]);
		assertTrue(r[1], r[1].contains("IllegalArgumentException: too wide"));
	}
}
