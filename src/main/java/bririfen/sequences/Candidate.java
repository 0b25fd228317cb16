/*
 * Builds and copies reranking candidates, each holding a base score, evaluation statistics and an
 * MPQASentence whose expressions come from one annotation layer. convertList builds one dependency
 * graph and one clue list per token table and shares them, through fromLayer, among every
 * candidate of that sentence.
 */
package bririfen.sequences;

import java.io.Serializable;
import java.util.ArrayList;

import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;

import se.evsavia.cs.nlp.nlputils.annotations.AnnotationLayer;
import se.evsavia.cs.nlp.nlputils.annotations.Span;
import se.evsavia.cs.nlp.nlputils.core.DoubleObjPair;
import se.evsavia.cs.nlp.nlputils.core.PRFStats;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;

public class Candidate implements Serializable {
	private static final long serialVersionUID = 0;

	public double baseScore;
	public PRFStats stats;
	public MPQASentence mpqaSentence;
	public double baseSrcScore;
	public boolean[] isWriter;
	public boolean[] isImplicit;
	public int[] srcIndex;
	public double basePolScore;

	@Override
	public Candidate clone() {
		Candidate out = new Candidate();
		out.baseScore = baseScore;
		if (stats != null) out.stats = stats.clone();
		out.mpqaSentence = mpqaSentence.clone();
		out.baseSrcScore = baseSrcScore;
		out.basePolScore = basePolScore;
		// isImplicit and srcIndex are copied only when isWriter is set, so the three arrays are
		// expected to be present together.
		if (isWriter != null) {
			out.isWriter = isWriter.clone();
			out.isImplicit = isImplicit.clone();
			out.srcIndex = srcIndex.clone();
		}
		return out;
	}

	public static Candidate fromLayer(AnnotationLayer l, double score, DepGraph dg, ArrayList<String> slClues) {
		Candidate out = new Candidate();
		out.baseScore = score;

		MPQASentence sen = new MPQASentence();
		sen.dg = dg;
		sen.slClues = slClues;
		for (Span s : l.spans) {
			MPQAExpression expr = new MPQAExpression();
			expr.type = s.label;
			expr.span = new ArrayList<>();
			// Span offsets start at zero while node 0 of the graph is skipped, so token i maps to
			// node i + 1; a span [0,2) takes nodes 1 and 2.
			for (int i = s.start; i < s.end; i++) {
				expr.span.add(dg.nodes[i + 1]);
			}
			expr.containingSentence = sen;
			sen.exprs.add(expr);
		}
		out.mpqaSentence = sen;

		return out;
	}

	public static ArrayList<Candidate> convertList(String[][] sen, ArrayList<DoubleObjPair<AnnotationLayer>> l) {
		DepGraph dg = new DepGraph(sen);
		ArrayList<String> slClues = new ArrayList<String>();
		// Index 0 is filled with null so that clue i lines up with node i; each clue is column 3
		// of its token row.
		slClues.add(null);
		for (int i = 0; i < sen.length; i++) {
			slClues.add(sen[i][3]);
		}

		ArrayList<Candidate> out = new ArrayList<Candidate>();
		for (DoubleObjPair<AnnotationLayer> p : l) {
			out.add(Candidate.fromLayer(p.right, p.left, dg, slClues));
		}
		return out;
	}
}
