/*
 * Turns annotated MPQA sentences into tab-separated token sequences with IOB labels for opinion
 * expressions, optionally followed by one holder column per expression. extractSequences indexes
 * each sentence's expressions by first token (createStartMap) and last token (createEndMap), walks
 * the tokens opening and closing at most one expression at a time, then appends holder columns to
 * the per-token buffers and prints them. main reads the listed documents and writes sequences with
 * features, but without polarity or holders, to a UTF-8 file.
 */
package bririfen.sequences;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import bririfen.io.LKReader;
import bririfen.io.MPQAAgent;
import bririfen.io.MPQAAgentInstance;
import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;
import bririfen.io.MPQAText;

import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.SetMap;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public class MPQASeqExtractor {

	/**
	 * A set per token is needed because several expressions may end on the same token.
	 */
	public static SetMap<DepNode, MPQAExpression> createEndMap(MPQASentence sen) {
		SetMap<DepNode, MPQAExpression> out = new SetMap<DepNode, MPQAExpression>();
		for (MPQAExpression e : sen.exprs) {
			out.put(e.span.get(e.span.size() - 1), e);
		}
		return out;
	}

	private static String createIOBLabel(boolean starts, MPQAExpression e, boolean usePolarity) {
		if (e == null) return "O";
		// With polarity the suffix is pos, neg, neu or obj instead of the expression type; for
		// example, a starting expression with positive polarity gives B-pos.
		return (starts ? "B-" : "I-") + (usePolarity ? getPolString(e) : e.type);
	}

	private static String getPolString(MPQAExpression e) {
		// The checks are substring tests in this order, so a label mentioning both neutral and
		// positive yields neu. A missing or empty polarity is neutral, and any other text throws.
		if (e.type.equals("os")) return "obj";
		if (e.polarity == null) return "neu";
		String pol = e.polarity.trim();
		if (pol.equals("")) return "neu";
		if (pol.contains("neutral")) return "neu";
		if (pol.contains("positive")) return "pos";
		if (pol.contains("negative")) return "neg";
		if (pol.contains("both")) return "neu";
		throw new RuntimeException("Unhandled polarity label: |" + e.polarity + "|");
	}

	private static HashMap<DepNode, MPQAExpression> createStartMap(MPQASentence sen) {
		HashMap<DepNode, MPQAExpression> out = new HashMap<DepNode, MPQAExpression>();
		for (MPQAExpression expr : sen.exprs) {
			DepNode n = expr.span.get(0);
			// When two expressions start at the same token, the longer one wins; on equal length,
			// the one seen first stays.
			if (out.containsKey(n)) {
				MPQAExpression other = out.get(n);
				if (expr.span.size() > other.span.size()) {
					out.put(n, expr);
				}
			} else {
				out.put(n, expr);
			}
		}
		return out;
	}

	/**
	 * Writes one line per token, with tab-separated columns: the word, the optional features, the
	 * IOB label, and then, with extractHolders, one holder column per expression. A blank line
	 * follows each sentence.
	 */
	public static void extractSequences(MPQAText text, PrintWriter pw, boolean usePolarity, boolean extractHolders, boolean printFeatures)
			throws IOException {
		for (MPQASentence sen : text.sentences) {
			HashMap<DepNode, MPQAExpression> startMap = createStartMap(sen);
			SetMap<DepNode, MPQAExpression> endMap = createEndMap(sen);
			MPQAExpression currentExpr = null;
			StringBuilder[] sbs = new StringBuilder[sen.dg.nodes.length];
			for (int i = 1; i < sen.dg.nodes.length; i++) {
				DepNode n = sen.dg.nodes[i];
				if (n.pos == null) throw new RuntimeException("pos = null: " + n);
				if (n.word.equals(".") && !n.pos.equals(".")) throw new RuntimeException("!!!");
				boolean starts = false;
				// A new expression can start only once the current one has closed, so an
				// expression starting inside another gets no label.
				if (currentExpr == null) {
					MPQAExpression e = startMap.get(n);
					if (e != null) {
						currentExpr = e;
						starts = true;
					}
				}
				String label = createIOBLabel(starts, currentExpr, usePolarity);

				// The label is taken before the end check, so the closing token still gets I- (or
				// B- for a one-token expression); an expression over tokens 3 to 5 yields B, I, I.
				if (currentExpr != null) {
					HashSet<MPQAExpression> es = endMap.get(n);
					if (es != null && es.contains(currentExpr)) {
						currentExpr = null;
					}
				}
				String subjClue = sen.slClues.get(i);
				if (subjClue == null) subjClue = "_";
				String isDom = "_";
				String dom = "_";

				sbs[i] = new StringBuilder();
				sbs[i].append(n.word);
				sbs[i].append("\t");
				if (printFeatures) {
					sbs[i].append(n.pos);
					sbs[i].append("\t");
					sbs[i].append(n.lemma);
					sbs[i].append("\t");
					sbs[i].append(subjClue);
					sbs[i].append("\t");
					sbs[i].append(isDom);
					sbs[i].append("\t");
					sbs[i].append(dom);
					sbs[i].append("\t");
				}
				sbs[i].append(label);
			}
			MPQAExpression prev = null;
			if (extractHolders)
			for (MPQAExpression expr : sen.exprs) {
				if (prev != null && expr.span.get(0).position < prev.span.get(0).position) {
					throw new RuntimeException("illegal expression order");
				}
				// Each expression adds exactly one column to every token line, so rows stay
				// aligned even when no holder is known.
				if (expr.nestedSource == null || expr.nestedSource.size() == 0) {
					for (int i = 1; i < sbs.length; i++) {
						sbs[i].append("\t_");
					}
					prev = expr;
					continue;
				}
				// The last entry of the nested source chain is taken as the holder; implicit and
				// writer holders are marked on the first token only.
				MPQAAgent holder = expr.nestedSource.get(expr.nestedSource.size() - 1);
				if (holder.isImplicit) {
					sbs[1].append("\t<I>");
					for (int i = 2; i < sbs.length; i++) {
						sbs[i].append("\t_");
					}
				} else if (holder.isWriter) {
					sbs[1].append("\t<W>");
					for (int i = 2; i < sbs.length; i++) {
						sbs[i].append("\t_");
					}
				} else if (holder.instances == null || holder.instances.size() == 0) {
					for (int i = 1; i < sbs.length; i++) {
						sbs[i].append("\t_");
					}
				} else {
					MPQAAgentInstance fi = holder.instances.get(0);
					// tag the first holder instance with B/I
					int start = fi.span.get(0).position;
					int end = fi.span.get(fi.span.size() - 1).position;
					for (int i = 1; i < start; i++) {
						sbs[i].append("\t_");
					}
					sbs[start].append("\tB");
					for (int i = start + 1; i <= end; i++) {
						sbs[i].append("\tI");
					}
					for (int i = end + 1; i < sbs.length; i++) {
						sbs[i].append("\t_");
					}
				}
				prev = expr;
			}
			for (int i = 1; i < sbs.length; i++) {
				pw.println(sbs[i]);
			}
			pw.println();
			pw.flush();
		}
	}

	public static void main(String[] argv) {
		String dir = argv[0];
		String subjLexFile = argv[1];
		String docListFile = argv[2];
		String outFile = argv[3];
		try {
			ArrayList<String> selectedFiles = new ArrayList<String>();
			Ax.readLines(docListFile, selectedFiles);
			selectedFiles.remove("20020203/20.46.36-9539");
			LKReader r = new LKReader(dir, subjLexFile, selectedFiles);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(outFile), "UTF-8"));
            while (r.hasNext()) {
				MPQAText text = r.next();
				// The first 23 characters are dropped so that a document matches the list either
				// by its full source or by the shortened one; a document matching neither aborts
				// the run.
				String shortSrc = text.source.substring(23);
				if (!selectedFiles.contains(text.source) && !selectedFiles.contains(shortSrc)) throw new
				 RuntimeException("source = " + text.source);
				System.out.println(text.source);
				extractSequences(text, pw, false, false, true);
			}
            pw.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
