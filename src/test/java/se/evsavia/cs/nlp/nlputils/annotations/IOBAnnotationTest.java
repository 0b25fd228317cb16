/*
 * Runs IOBAnnotation's command-line modes on temporary files written by file(): evaluation with a
 * confidence interval over resampled sentences and a swap-test comparison, oracle choice from
 * n-best lists, and transposed printing. Each mode runs in a child JVM because main calls
 * System.exit. The tag reader is tested directly through createText on in-memory text.
 */
package se.evsavia.cs.nlp.nlputils.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOBAnnotationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Token, gold, guess. */
	private static final String GUESS1 = "The O O\nbad B-es B-es\nplan I-es O\nfailed B-ds B-ds\n. O O\n\n"
			+ "He B-ds O\nsaid I-ds B-ds\nno O B-es\n\n";
	/**
	 * The guess column equals the gold column, so this file scores 1.0 and serves as the system
	 * compared against.
	 */
	private static final String GUESS2 = "The O O\nbad B-es B-es\nplan I-es I-es\nfailed B-ds B-ds\n. O O\n\n"
			+ "He B-ds B-ds\nsaid I-ds I-ds\nno O O\n\n";

	private String file(String name, String content) throws IOException {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/** main calls System.exit on bad arguments, so it runs in a child JVM. */
	private static String run(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = IOBAnnotation.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging stderr into stdout keeps every message in the returned text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is the failure message, so a nonzero exit shows what main printed.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void evalWithConfidenceAndComparison() throws Exception {
		String a = file("a.iob", GUESS1);
		String b = file("b.iob", GUESS2);

		// sentence 1: es [1,3) vs [1,2), ds exact; sentence 2: ds [0,2) vs ds [1,2) and es [2,3)
		String out = run("-eval", a, "-conf", "0.95");
		// Exact: P = 1/4, R = 1/3, so F1 = 2 × (1/12) / (7/12) = 2/7 ≈ 0.285714.
		assertTrue(out, out.startsWith("Number of sentences: 2\nCorrect: 1, guessed: 4, in gold: 3\n"
				+ "Prop guessed: 3.000000, prop found: 2.000000, overlaps: 3\n"
				+ "Exact: P = 0.250000, R = 0.333333, F1 = 0.285714\n"
				+ "Partial: P = 0.750000, R = 0.666667, F1 = 0.705882\n"
				+ "Overlap: P = 0.750000, R = 1.000000, F1 = 0.857143\n"));
		// resampling two sentences gives exact F1 0 (2nd twice), 2/7 or 1/2 (1st twice)
		assertTrue(out, out.contains("Exact F1 = 0.285714, 0.95 confidence interval: [0.000000, 0.500000]"));

		// With -compareTo the second file is scored too; the exact difference is 2/7 − 1 =
		// −0.714286.
		out = run("-eval", a, "-conf", "0.9", "-compareTo", b);
		assertTrue(out, out.contains("Compared to:\nExact: P = 1.000000, R = 1.000000, F1 = 1.000000\n"));
		// of the four swaps, only none and both reach the observed difference
		assertTrue(out, out.contains("Exact F1 difference = -0.714286, p = 0.5"));
		assertTrue(out, out.contains("not significant at level 0.9"));

		// only es spans: guesses [1,2) and [2,3) in sentence 2 against gold [1,3)
		out = run("-eval", a, "es");
		assertTrue(out, out.contains("Correct: 0, guessed: 2, in gold: 1\n"));
	}

	@Test
	public void oracleChoosesBestCandidate() throws Exception {
		// Each candidate starts with "# index score"; index 0 again starts the next sentence's
		// candidates.
		String nbest = file("n.txt", "# 0 -1.5\nThe O O\nbad B-es O\nplan I-es O\n\n"
				+ "# 1 -2.0\nThe O O\nbad B-es B-es\nplan I-es I-es\n\n"
				+ "# 2 -2.5\nThe O O\nbad B-es B-es\nplan I-es O\n\n"
				+ "# 0 -0.5\nHe O B-ds\nsaid B-ds I-ds\n\n"
				+ "# 1 -0.7\nHe O O\nsaid B-ds B-ds\n\n");
		String printed = tmp.getRoot() + "/best.iob";

		// overlap ties in both sentences keep the earlier candidate: 1 and 0
		String out = run("-oracle", nbest, "-maxby", "overlap", "-print", printed);
		assertTrue(out, out.startsWith("Number of sentences: 2\nCorrect: 1, guessed: 2, in gold: 2\n"));
		// The printed file holds the chosen candidates, tab-separated, with a blank line after
		// each sentence.
		assertEquals("The\tO\tO\nbad\tB-es\tB-es\nplan\tI-es\tI-es\n\n"
				+ "He\tO\tB-ds\nsaid\tB-ds\tI-ds\n\n",
				new String(Files.readAllBytes(new File(printed).toPath()), StandardCharsets.UTF_8));

		out = run("-oracle", nbest, "-maxby", "exact");
		// Exact picks candidate 1 in both sentences, each matching its gold span.
		assertTrue(out, out.contains("Correct: 2, guessed: 2, in gold: 2\n"));

		// only the first candidate of each sentence
		out = run("-oracle", nbest, "-nbest", "1", "-maxby", "partial");
		// Sentence 1's first candidate guesses nothing, and sentence 2's guesses ds [0,2) against
		// gold [1,2).
		assertTrue(out, out.contains("Correct: 0, guessed: 1, in gold: 2\n"));
	}

	@Test
	public void printTransposesAndAligns() throws Exception {
		String out = run("-print", file("p.iob", "The O B-es\nwonderful B-es I-es\n\nNo O\n"));
		// the last sentence has no blank line after it and is not printed
		assertEquals("The   wonderful\nO     B-es\nB-es  I-es\n\n", out);
	}

	private static AnnotatedText read(String s, boolean allowNonIOB) throws IOException {
		// Tokens are in column 0 and the tags of column 1 form the single layer.
		return IOBAnnotation.instance().createText(new BufferedReader(new StringReader(s)), 0,
				new int[] { 1 }, false, allowNonIOB);
	}

	@Test
	public void readsIOBTags() throws Exception {
		// B-, I- and E- prefixes and the Y-B and Y-I suffix forms are read; O, 0, _ and Othr count
		// as outside; a leading I- starts a span, and I-Y after X starts a new one.
		AnnotatedText t = read("a B-X\nb I-X\nc E-X\nd Y-B\ne Y-I\nf O\ng 0\nh _\ni Othr\n"
				+ "j I-Z\nk E-Z\nl B-X\nm I-Y\n\n", false);
		assertEquals(13, t.tokens.length);
		assertEquals("[X 0 3, Y 3 5, Z 9 11, X 11 12, Y 12 13]", spans(t));

		try {
			// Without allowNonIOB a bare label throws IllegalArgumentException.
			read("a PER\n\n", false);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Illegal tag: PER", e.getMessage());
		}
		// With allowNonIOB each bare-label token becomes its own one-token span.
		assertEquals("[PER 0 1, PER 1 2]", spans(read("a PER\nb PER\nc O\n\n", true)));
	}

	private static String spans(AnnotatedText t) {
		StringBuilder sb = new StringBuilder();
		for (Span s : t.layers.get(0))
			sb.append(sb.length() == 0 ? "[" : ", ").append(s.label + " " + s.tokenStart + " " + s.tokenEnd);
		return sb.append("]").toString();
	}
}
