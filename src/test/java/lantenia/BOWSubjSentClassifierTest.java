package lantenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;

public class BOWSubjSentClassifierTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are shared by all tests: the model trained once in trainModel is reused by the -run
	 * test. That is why the temporary folder is a class rule.
	 */
	static File model, out;
	static String cvOutput;

	static String res(String name) {
		return new File("src/test/resources/sentclass/" + name).getPath();
	}

	/** Runs the classifier's main in a child JVM (it exits on errors) and returns its stdout. */
	static String run(String stdin, int expectedExit, String... args) throws Exception {
		// Four slots come before the arguments: java, -cp, the classpath and the main class.
		String[] cmd = new String[args.length + 4];
		cmd[0] = "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "lantenia.BOWSubjSentClassifier";
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Stderr is discarded, so the returned text is stdout only.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
		Process p = pb.start();
		// Closing stdin marks end of input for modes that read from it.
		p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code is checked only after stdout has been read fully. Its output becomes the
		// failure message.
		assertEquals(s, expectedExit, p.waitFor());
		return s;
	}

	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	static String[] cvArgs(String testing, File outFile, File modelFile) {
		// "testing" selects cross-validation ("false") or one pass over the listed documents
		// ("true").
		return new String[] { "-cv", res("sentences.txt"), testing, res("testlist.txt"), res("synsem.conll08"),
				res("frames"), res("frames"), "NONE", "NONE", res("lexicon.tff"), "2", "true",
				outFile.getPath(), modelFile.getPath(), "perceptron", "iter=10" };
	}

	@BeforeClass
	public static void trainModel() throws Exception {
		out = tmp.newFile("cv.out");
		model = tmp.newFile("cv.model");
		cvOutput = run("", 0, cvArgs("false", out, model));
	}

	/** OUT of a cv run: gold and guess per sentence in order; golds must be the given ones. */
	static void assertGuesses(List<String> guesses, String gold) {
		// Each OUT line is gold, a tab, then the guess. Dropping the tab and guess turns "1\t2"
		// into "1".
		assertEquals(gold, String.join(" ", guesses).replaceAll("\t[12]", ""));
	}

	@Test
	public void crossValidationAndTestSetWithIdf() throws Exception {
		// Two folds over all eight sentences: every sentence is guessed once, in file order.
		assertTrue(cvOutput.contains("Fold 1.") && cvOutput.contains("Fold 2."));
		// One of the eight sentences is misclassified.
		assertTrue(cvOutput, cvOutput.contains("S acc = 7 / 8"));
		assertTrue(cvOutput.contains("S pr = ") && cvOutput.contains("S re = ") && cvOutput.contains("S f1 = "));
		assertGuesses(lines(out), "1 2 1 2 1 2 1 2");
		// The model holds the encoder, the classifier and the lexicon.
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(model))) {
			assertTrue(ois.readObject() instanceof SymbolEncoder);
			assertTrue(ois.readObject() instanceof Classifier);
			SubjectivityLexicon sl = (SubjectivityLexicon) ois.readObject();
			assertEquals("*strongsubj/-", sl.lookup("hate", "VBP", "hate"));
		}

		// TESTING true: one pass, trained on documents a and c, tested on the listed document b,
		// whose words "we", "new", "law" and "monday" were never seen in training (no IDF, no weight).
		File tout = tmp.newFile("test.out");
		String s = run("", 0, cvArgs("true", tout, tmp.newFile("test.model")));
		assertTrue(s.contains("Fold 1.") && !s.contains("Fold 2."));
		assertTrue(s, s.contains("S acc = 2 / 2"));
		assertGuesses(lines(tout), "1 2");
	}

	@Test
	public void runClassifiesLinesUntilBlank() throws Exception {
		// The blank line ends input, so "We love it" is never classified. The trailing "true"
		// turns on weight printing.
		String s = run("Critics fear the deal .\nThe plan was signed in 1984 .\n\nWe love it\n", 0, "-run",
				model.getPath(), "true");
		List<String> l = Arrays.asList(s.split("\n"));
		assertEquals("true", l.get(0));
		// PRINTWEIGHTS: the bias, then each token (normalized: 1984 -> 0000) with its weight.
		assertTrue(l.get(1).startsWith("bias = "));
		assertTrue(l.get(2).startsWith("critics\t"));
		// Each sentence prints its guess, the bias, then one line per token. Five tokens put the
		// second guess at 0 + 1 + 1 + 5 = 7.
		int f = l.indexOf("false");
		assertEquals(7, f);
		// "1984" is the sixth token of the second sentence: guess at f, bias at f+1, tokens at f+2
		// to f+8.
		assertTrue(l.get(f + 7).startsWith("0000\t"));
		// Nothing follows the second sentence's last token.
		assertEquals(f + 9, l.size());
	}

	@Test
	public void tkWritesTreeKernelLines() throws Exception {
		File train = tmp.newFile("tk.train"), test = tmp.newFile("tk.test");
		run("", 0, "-tk", "true", "false", res("sentences.txt"), res("testlist.txt"), res("synsem.conll08"),
				res("trees.txt"), train.getPath(), test.getPath(), res("frames"), res("frames"), res("lexicon.tff"));
		List<String> tr = lines(train), te = lines(test);
		// The second sentence's tree failed: skipped in training, while a failed test tree is kept.
		assertEquals(5, tr.size());
		assertEquals(2, te.size());
		assertEquals("1 |BT| (BOW (they)(#b_*strongsubj/-)(hate)(#e_*strongsubj/-)(the)(plan)(.))"
				+ " |BT| (BOP (prp)(vbp)(dt)(nn)(.))"
				+ " |BT| (S0 (ROOT (VBP (SBJ (PRP (they)))(hate)(OBJ (NN (NMOD (DT (the)))(plan)))(P (. (.))))))"
				+ " |BT| (S (NP (PRP They)) (VP (VBP hate) (NP (DT the) (NN plan))) (. .)) |ET|", tr.get(0));
		assertTrue(te.get(0).startsWith("1 |BT| (BOW (we)(#b_*strongsubj/-)(fear)(#e_*strongsubj/-)(the)"
				+ "(#b_*weaksubj/0)(new)(#e_*weaksubj/0)(law)(.)) |BT| "));
		assertTrue(te.get(1).startsWith("0 |BT| "));
		assertTrue(te.get(1).endsWith(" |BT| (S0 FAILED) |ET|"));
	}

	@Test
	public void dirsWritesSubjectiveSentencesByPolarity() throws Exception {
		File trainDir = new File(tmp.getRoot(), "train"), testDir = new File(tmp.getRoot(), "test");
		run("", 0, "-dirs", "true", "true", res("sentences.txt"), res("testlist.txt"), trainDir.getPath(),
				testDir.getPath());
		// Files are named by the global sentence number; objective sentences go nowhere and the
		// fifth sentence (hasNeg and hasNeu) goes to two folders.
		assertEquals(2, new File(trainDir, "neg").list().length);
		assertEquals("[5]", Arrays.toString(new File(trainDir, "neu").list()));
		assertEquals("[7]", Arrays.toString(new File(trainDir, "pos").list()));
		assertEquals("[3]", Arrays.toString(new File(testDir, "neg").list()));
		// The only test sentence that is subjective is the negative one.
		assertEquals(0, new File(testDir, "pos").list().length + new File(testDir, "neu").list().length);
		assertEquals("They hate the plan . ", lines(new File(trainDir, "neg/1")).get(0));
		// Without both polarity and multiclass the mode refuses to run.
		run("", 1, "-dirs", "true", "false", res("sentences.txt"), res("testlist.txt"), trainDir.getPath(),
				testDir.getPath());
	}

	@Test
	public void printSentencesPrintsNormalizedTokens() throws Exception {
		String[] l = run("", 0, "-printSentences", res("sentences.txt")).split("\n");
		// Eight sentences give one lowercased, normalized line each.
		assertEquals(8, l.length);
		assertEquals("they hate the plan .", l[0]);
		assertEquals("the plan was signed in 0000 .", l[1]);
	}
}
