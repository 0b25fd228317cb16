/*
 * Reads whitespace-separated column files in which one column holds tokens and others hold
 * IOB-style tags, turns each tag column into an AnnotationLayer of token spans, and writes layers
 * back as B-/I-/O columns. main dispatches on argv[0]. -eval scores the last two tag columns of
 * each sentence against each other into PRFStats, optionally beside a second file for a
 * significance test. -oracle picks the best candidate per sentence from an n-best list, and -print
 * transposes sentences into aligned rows. The shared instance has no fields, so createText can be
 * called repeatedly on one reader, and with singleSentence each call consumes one sentence.
 */
package se.evsavia.cs.nlp.nlputils.annotations;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.PRFStats;

public class IOBAnnotation {
	private IOBAnnotation() {
	}

	private static final IOBAnnotation instance = new IOBAnnotation();

	public static IOBAnnotation instance() {
		return instance;
	}

	/**
	 * Reads the whole reader as one text with strict IOB tags; blank lines still close open spans
	 * but do not stop reading.
	 */
	public AnnotatedText createText(BufferedReader br, int tokenColumn,
			int[] annotationColumns) throws IOException {
		return createText(br, tokenColumn, annotationColumns, false, false);
	}

	/**
	 * Tags outside any span; anything else must carry a B-, I- or E- prefix or be accepted through
	 * allowNonIOB.
	 */
	private static boolean isOutside(String s) {
		if (s.equals("O"))
			return true;
		if (s.equals("0"))
			return true;
		if (s.equals("_"))
			return true;

		return false;
	}

	/**
	 * Layer i holds spans of annotationColumns[i] with tokenEnd exclusive. Returns null only when
	 * the reader is already at its end. With singleSentence it stops after the first blank line,
	 * leaving the reader at the next sentence; otherwise index runs on across sentences, so
	 * offsets point into the whole token array. Every non-blank line needs a field at each column
	 * index used, or the array access throws.
	 */
	public AnnotatedText createText(BufferedReader br, int tokenColumn,
			int[] annotationColumns, boolean singleSentence, boolean allowNonIOB)
			throws IOException {
		AnnotatedText out = new AnnotatedText();

		ArrayList<String> tokens = new ArrayList<String>();

		AnnotationLayer[] layers = new AnnotationLayer[annotationColumns.length];
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new AnnotationLayer();
		}

		// At most one open span per layer; it stays here until a B-, an outside tag, a label
		// change, an E- or a blank line closes it.
		Span[] openSpans = new Span[annotationColumns.length];

		String line = br.readLine();
		if (line == null)
			return null;

		int index = 0;
		while (line != null) {
			line = line.trim();
			if (!line.equals("")) {
				String[] ts = line.split("\\s+");

				tokens.add(ts[tokenColumn]);

				for (int i = 0; i < annotationColumns.length; i++) {
					int ix = annotationColumns[i];
					String tag = ts[ix];
					// Suffix forms such as "PER-B" become "B-PER" before the prefix checks below.
					tag = decodeSucheta(tag);

					// A bare label like "PER" becomes "B-PER" when allowed, so each such token
					// starts its own span: "PER PER" yields two one-token spans.
					if (isOutside(tag) == false && tag.startsWith("B-") == false
							&& tag.startsWith("E-") == false
							&& tag.startsWith("I-") == false) {
						if (allowNonIOB) {
							tag = "B-" + tag;
						} else {
							throw new IllegalArgumentException("Illegal tag: "
									+ tag);
						}
					}

					// Closing before the B- branch below lets a B- end the previous span at this
					// token, exclusive, and then start a fresh one. For "B-PER I-PER O", the O
					// closes PER with tokenStart 0 and tokenEnd 2.
					if (openSpans[i] != null
							&& (tag.startsWith("B-") || isOutside(tag))) {
						openSpans[i].tokenEnd = index;
						layers[i].add(openSpans[i]);
						openSpans[i] = null;
					}

					// An I- whose label differs from the open span splits it: "B-PER I-LOC" gives
					// PER [0,1) and a new LOC starting at 1, not one mixed span.
					if (openSpans[i] != null && tag.startsWith("I-")
							&& tag.substring(2).equals(openSpans[i].label) == false) {
						openSpans[i].tokenEnd = index;
						layers[i].add(openSpans[i]);

						openSpans[i] = null;

						Span s = new Span();
						s.label = tag.substring(2);

						s.tokenStart = index;
						openSpans[i] = s;
					}

					// Opens a span for B-, and also for a stray I- or E- with nothing open, so "O
					// I-LOC" starts LOC at the I- token. An I- that continues a span with the same
					// label changes nothing.
					if (tag.startsWith("B-")
							|| (openSpans[i] == null && isOutside(tag) == false)) {
						Span s = new Span();
						s.label = tag.substring(2);
						s.tokenStart = index;
						openSpans[i] = s;
					}

					// E- closes inclusively, so tokenEnd is index+1. An E- tag with no open span
					// opens one first, giving a one-token span.
					if (tag.startsWith("E-")) {
						openSpans[i].tokenEnd = index + 1;
						layers[i].add(openSpans[i]);
						openSpans[i] = null;
					}
				}

				// Only non-blank lines advance index, so sentence breaks take no token slot.
				index++;
			} else {
				// end of sentence
				for (int i = 0; i < annotationColumns.length; i++) {
					// index is already one past the sentence's last token, so this is the
					// exclusive end.
					if (openSpans[i] != null) {
						openSpans[i].tokenEnd = index;
						layers[i].add(openSpans[i]);
						openSpans[i] = null;
					}
				}

				if (singleSentence == true)
					break;
			}

			line = br.readLine();
		}

		out.layers = Arrays.asList(layers);
		out.tokens = tokens.toArray(new String[0]);

		return out;
	}

	/**
	 * Maps "Othr" to "O" and rewrites a trailing -B, -E or -I into the matching prefix; other
	 * tags, including ones already in prefix form, pass through unchanged.
	 */
	private String decodeSucheta(String tag) {
		if (tag.equals("Othr"))
			return "O";

		if (tag.endsWith("-B"))
			tag = "B-" + tag.substring(0, tag.length() - 2);
		if (tag.endsWith("-E"))
			tag = "E-" + tag.substring(0, tag.length() - 2);
		if (tag.endsWith("-I"))
			tag = "I-" + tag.substring(0, tag.length() - 2);
		return tag;
	}

	/**
	 * Brings every builder to the same length, two more than the longest. With lengths 3 and 5,
	 * max becomes 6 after the increment, then 4 and 2 spaces are added and both end at 7.
	 */
	private static void pad(StringBuilder[] sbs) {
		int max = -1;
		for (int i = 0; i < sbs.length; i++) {
			if (sbs[i].length() > max)
				max = sbs[i].length();
		}
		max++;
		for (int i = 0; i < sbs.length; i++) {
			int l = max - sbs[i].length() + 1;
			for (int j = 0; j < l; j++) {
				sbs[i].append(' ');
			}
		}
	}

	/**
	 * Transposes a sentence: input row j holds one token's fields, and output row i collects field
	 * i of every token, padded so the tokens line up vertically. n comes from the first token, so
	 * every token needs at least that many fields.
	 */
	public static void printSentenceNiceColumns(String[][] sentence,
			PrintWriter out) throws IOException {
		if (sentence.length == 0)
			return;
		int n = sentence[0].length;

		StringBuilder[] sbs = new StringBuilder[n];
		for (int i = 0; i < sbs.length; i++) {
			sbs[i] = new StringBuilder();
		}

		for (int j = 0; j < sentence.length; j++) {
			for (int i = 0; i < n; i++) {
				sbs[i].append(sentence[j][i]);
			}

			// No padding after the last token, so rows carry no trailing spaces.
			if (j < sentence.length - 1)
				pad(sbs);
		}

		for (int i = 0; i < sbs.length; i++) {
			out.println(sbs[i]);
		}

		out.println();
	}

	/**
	 * argv[1] names the file. Lines are grouped into a sentence until a blank line, which prints
	 * it on standard output; exceptions are printed, not thrown.
	 */
	public static void printNiceColumns(String[] argv) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(argv[1]));

			PrintWriter pw = new PrintWriter(System.out);

			ArrayList<String[]> lines = new ArrayList<String[]>();
			for (String line = br.readLine(); line != null; line = br
					.readLine()) {
				line = line.trim();

				if (line.isEmpty()) {
					String[][] lines2 = lines.toArray(new String[0][]);

					printSentenceNiceColumns(lines2, pw);
					lines.clear();
				} else {
					lines.add(line.split("\\s+"));
				}
			}
			br.close();
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires tokens, and span offsets must fall inside the token array. Each span becomes B- on
	 * its first token and I- on the rest. Where spans of one layer overlap, the later span in the
	 * layer's order overwrites the shared tokens, and tokens under no span print O.
	 */
	public void printLayers(PrintWriter pw, AnnotatedText text)
			throws IOException {
		if (text.tokens == null)
			throw new IllegalArgumentException("must be tokenized");

		String[][] layerTags = new String[text.tokens.length][text.layers
				.size()];

		for (int i = 0; i < text.layers.size(); i++) {
			for (Span s : text.layers.get(i)) {
				layerTags[s.tokenStart][i] = "B-" + s.label;
				for (int j = s.tokenStart + 1; j < s.tokenEnd; j++) {
					layerTags[j][i] = "I-" + s.label;
				}
			}
		}

		for (int i = 0; i < text.tokens.length; i++) {
			pw.print(text.tokens[i]);

			for (int j = 0; j < text.layers.size(); j++) {
				pw.print("\t");

				pw.print(layerTags[i][j] == null ? "O" : layerTags[i][j]);
			}

			pw.println();
		}

		pw.println();
	}

	/**
	 * Same output as the PrintWriter form, written to standard output.
	 */
	public void printLayers(AnnotatedText text) throws IOException {
		if (text.tokens == null)
			throw new IllegalArgumentException("must be tokenized");

		String[][] layerTags = new String[text.tokens.length][text.layers
				.size()];

		for (int i = 0; i < text.layers.size(); i++) {
			for (Span s : text.layers.get(i)) {
				layerTags[s.tokenStart][i] = "B-" + s.label;
				for (int j = s.tokenStart + 1; j < s.tokenEnd; j++) {
					layerTags[j][i] = "I-" + s.label;
				}
			}
		}

		for (int i = 0; i < text.tokens.length; i++) {
			System.out.print(text.tokens[i]);

			for (int j = 0; j < text.layers.size(); j++) {
				System.out.print("\t");

				System.out.print(layerTags[i][j] == null ? "O" : layerTags[i][j]);
			}

			System.out.println();
		}

		System.out.println();
	}

	/**
	 * Filters both layers in place, keeping only spans whose label equals type (null keeps all),
	 * then optionally trims punctuation tokens. The layers passed in are changed for good.
	 */
	private static PRFStats compare(AnnotatedText text, AnnotationLayer l1, AnnotationLayer l2,
			String type, boolean trimPunctuation) {
		if (type != null) {
			Iterator<Span> it = l1.spans.iterator();
			while (it.hasNext()) {
				if (!it.next().label.equals(type)) it.remove();
			}

			Iterator<Span> it1 = l2.spans.iterator();
			while (it1.hasNext()) {
				if (!it1.next().label.equals(type)) it1.remove();
			}
		}

		if (trimPunctuation) {
			l1.trimPunctuationTokens(text);
			l2.trimPunctuationTokens(text);
		}

		return l1.compareApproxPRF(l2);
	}

	/**
	 * argv[1] is the file; the rest are -trim, -conf with a value passed to the significance test,
	 * -compareTo with a second file, and at most one bare argument naming the label to score. A
	 * second bare argument throws.
	 */
	public static void eval(String[] argv) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(argv[1]));
			String line = br.readLine();
			// The first line is read only to count columns; the file is reopened so createText
			// starts from the top.
			String[] tokens = line.split("\\s+");
			int ncols = tokens.length;

			boolean trimPunctuation = false;
			String sigTest = null;
			String compareTo = null;

			String type = null;

			for (int i = 2; i < argv.length; i++) {
				if (argv[i].equals("-trim")) {
					trimPunctuation = true;
				} else if (argv[i].equals("-conf")) {
					i++;
					sigTest = argv[i];
				} else if (argv[i].equals("-compareTo")) {
					i++;
					compareTo = argv[i];
				} else {
					if (type != null) throw new RuntimeException("Illegal argument: " + argv[i]);
					type = argv[i];
				}
			}

			br.close();
			br = Ax.openFileReader(argv[1]);

			BufferedReader br2 = null;
			int ncols2 = -1;
			if (compareTo != null) {
				br2 = Ax.openFileReader(compareTo);
				line = br2.readLine();
				tokens = line.split("\\s+");
				ncols2 = tokens.length;
				br2.close();
				br2 = Ax.openFileReader(compareTo);
			}

			PRFStats stats = new PRFStats(sigTest != null);
			PRFStats stats2 = null;
			if (compareTo != null)
				stats2 = new PRFStats(sigTest != null);

			// The last two columns become layers 0 and 1. allowNonIOB is true here, so bare labels
			// are accepted as span starts.
			AnnotatedText text = instance.createText(br, 0, new int[] {
					ncols - 2, ncols - 1 }, true, true);

			int ntokens1 = 0;
			int ntokens2 = 0;
			while (text != null) {
				AnnotationLayer l1 = text.layers.get(0);
				AnnotationLayer l2 = text.layers.get(1);

				stats.add(compare(text, l1, l2, type, trimPunctuation));

				// Adds one for the sentence break, so the running totals of the two files match
				// only when they agree sentence by sentence: sentences of 4 and 6 tokens give 12
				// in both.
				ntokens1 += text.tokens.length + 1;

				if (compareTo != null) {
					AnnotatedText text2 = instance.createText(br2, 0, new int[] {
							ncols2 - 2, ncols2 - 1 }, true, true);

					if (text2 == null)
						throw new RuntimeException("!!!");

					ntokens2 += text2.tokens.length + 1;

					if (ntokens1 != ntokens2)
						throw new RuntimeException("!!!!");

					PRFStats st2 = compare(text2, text2.layers.get(0), text2.layers.get(1), type,
							trimPunctuation);
					stats2.add(st2);
				}

				text = instance.createText(br, 0, new int[] {
						ncols - 2, ncols - 1 }, true, true);
			}
			br.close();
			if (br2 != null) br2.close();

			System.out.println("Number of sentences: " + stats.size());
			System.out.format(
					"Correct: %d, guessed: %d, in gold: %d\nProp guessed: %f, prop found: %f, overlaps: %d\n",
					(int) stats.nCorrect, (int) stats.nGuesses, (int) stats.nInGold, stats.propGuessed,
					stats.propFound, (int) stats.nOverlap);

			stats.print();

			if (compareTo != null) {
				System.out.println("Compared to:");
				stats2.print();
			}

			// With -conf alone a one-sample test runs on stats; with -compareTo as well, the two
			// files' per-sentence stats are tested against each other.
			if (sigTest != null) {
				if (compareTo == null) {
					PRFStats.testSignificance1(stats, sigTest);
				} else {
					PRFStats.testSignificance2(stats, stats2, sigTest, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scores an n-best file. Each candidate starts with a header "# i ..." where i is its rank,
	 * and rank 0 begins a new sentence. Among ranks below -nbest it keeps the candidate with the
	 * highest F1 of the kind set by -maxby, adds its stats, and with -print writes its layers to
	 * that file.
	 */
	public static void evaloracle(String[] argv) {
		try {
			BufferedReader br = Ax.openFileReader(argv[1]);
			// The first line is a header, so the second line, the first token line, gives the
			// column count.
			br.readLine();
			String line = br.readLine();
			String[] tokens = line.split("\\s+");
			int ncols = tokens.length;

			boolean trimPunctuation = false;
			String printFile = null;
			int N = Integer.MAX_VALUE;
			String type = null;
			final int MAX_BY_EXACT = 0;
			final int MAX_BY_PARTIAL = 1;
			final int MAX_BY_OVERLAP = 2;
			int maxBy = MAX_BY_EXACT;

			for (int i = 2; i < argv.length; i++) {
				if (argv[i].equals("-trim")) {
					trimPunctuation = true;
				} else if (argv[i].equals("-nbest")) {
					i++;
					N = Integer.parseInt(argv[i]);
				} else if (argv[i].equals("-print")) {
					i++;
					printFile = argv[i];
				} else if (argv[i].equals("-maxby")) {
					i++;
					String m = argv[i];

					if (m.equals("exact")) {
						maxBy = MAX_BY_EXACT;
					} else if (m.equals("partial")) {
						maxBy = MAX_BY_PARTIAL;
					} else if (m.equals("overlap")) {
						maxBy = MAX_BY_OVERLAP;
					} else {
						throw new RuntimeException("-maxby must be exact|partial|overlap");
					}
				} else {
					if (type != null) throw new RuntimeException("Illegal argument: " + argv[i]);
					type = argv[i];
				}
			}

			br.close();
			br = Ax.openFileReader(argv[1]);

			PrintWriter pw = null;
			if (printFile != null) {
				pw = new PrintWriter(new FileWriter(printFile));
			}

			PRFStats stats = new PRFStats(true);
			PRFStats selection = null;
			AnnotatedText maxText = null;

			int n = 0;
			while (true) {
				line = br.readLine();

				// Skips blank lines and lines made of the two characters backslash and n.
				while (line != null && (line.isEmpty() || line.equals("\\n"))) {
					line = br.readLine();
				}

				// A sentence's selection is added when the next rank-0 header arrives or at end of
				// input, so the last sentence is counted too.
				if (selection != null && (line == null || line.startsWith("# 0 "))) {
					stats.add(selection);
					selection = null;

					n++;

					// Prints progress every 100 sentences.
					if (n % 100 == 0)
						System.out.println(n);

					if (pw != null) {
						instance.printLayers(pw, maxText);
					}

					maxText = null;
				}

				if (line == null)
					break;

				if (!line.startsWith("#"))
					throw new RuntimeException("illegal format: |" + line + "|");

				String[] ss = line.split(" ");
				int i = Integer.parseInt(ss[1]);

				// Strict IOB here. Candidates of rank N or above are still read, which keeps the
				// reader at the next header, but they are not scored.
				AnnotatedText text = instance.createText(br, 0, new int[] { ncols - 2, ncols - 1 },
						true, false);

				AnnotationLayer l1 = text.layers.get(0);
				AnnotationLayer l2 = text.layers.get(1);

				if (i < N) {
					if (type != null) {
						Iterator<Span> it = l1.spans.iterator();
						while (it.hasNext()) {
							if (!it.next().label.equals(type)) it.remove();
						}

						Iterator<Span> it1 = l2.spans.iterator();
						while (it1.hasNext()) {
							if (!it1.next().label.equals(type)) it1.remove();
						}
					}

					if (trimPunctuation) {
						l1.trimPunctuationTokens(text);
						l2.trimPunctuationTokens(text);
					}

					PRFStats res = l1.compareApproxPRF(l2);

					// The comparisons use strict greater-than, so ties keep the earlier candidate:
					// when all score equally, rank 0 wins.
					if (selection == null) {
						selection = res;
						maxText = text;
					} else {
						boolean isMax = false;

						switch (maxBy) {
						case MAX_BY_EXACT:
							isMax = res.getF1() > selection.getF1();
							break;
						case MAX_BY_PARTIAL:
							isMax = res.getPartialF1() > selection.getPartialF1();
							break;
						case MAX_BY_OVERLAP:
							isMax = res.getOverlapF1() > selection.getOverlapF1();
							break;
						}

						if (isMax) {
							selection = res;
							maxText = text;
						}
					}
				}
			}
			br.close();

			System.out.println("Number of sentences: " + stats.size());
			System.out.format(
					"Correct: %d, guessed: %d, in gold: %d\nProp guessed: %f, prop found: %f, overlaps: %d\n",
					(int) stats.nCorrect, (int) stats.nGuesses, (int) stats.nInGold, stats.propGuessed,
					stats.propFound, (int) stats.nOverlap);

			stats.print();

			if (pw != null)
				pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * argv[0] chooses the mode and argv[1] names the input file; with no argument or an unknown
	 * mode it prints a message and exits with status 0.
	 */
	public static void main(String[] argv) {
		if (argv.length == 0) {
			System.err.println("no argument given");
			System.exit(0);
		}

		if (argv[0].equals("-eval")) {
			eval(argv);
		} else if (argv[0].equals("-oracle")) {
			evaloracle(argv);
		} else if (argv[0].equals("-print")) {
			printNiceColumns(argv);
		} else {
			System.err.println("unknown mode " + argv[0]);
			System.exit(0);
		}
	}
}
