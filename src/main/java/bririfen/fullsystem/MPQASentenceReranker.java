package bririfen.fullsystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import bririfen.io.MPQAAgent;
import bririfen.io.MPQAAgentInstance;
import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;
import bririfen.locallink.LocalLinkClassifier;
import bririfen.polarity.BaselinePolarityClassifier;
import bririfen.sequences.Candidate;
import bririfen.sequences.Reranker;
import bririfen.sequences.RerankingFE;
import bririfen.sequences.SentenceData;

import lantenia.SubjectivityLexicon;

import se.evsavia.cs.nlp.nlputils.core.DoubleIntPair;
import se.evsavia.cs.nlp.nlputils.core.DoubleObjPair;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.EncodedCandidateSet;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureList;
import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;
import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;

/**
 * Picks one candidate of a sentence's k-best list with a trained reranker, as Reranker.run does
 * but without gold costs. Candidates may first be expanded with their k best holder and polarity
 * assignments.
 */
public class MPQASentenceReranker {

	/**
	 * Holder options of an expression: a node position (> 0), none (0), the writer or an implicit
	 * agent.
	 */
	private static final int NONE = 0;
	/**
	 * Negative so that srcIndex, set as Math.max(o, NONE), is 0 for the writer and implicit
	 * options, while node positions stay above 0.
	 */
	private static final int WRITER = -1;
	private static final int IMPLICIT = -2;

	/**
	 * Order matters: localMargins reads scores[0] as the "T" score and scores[1] as the "F" score.
	 */
	private static final List<String> LOCAL_RANGE = Arrays.asList("T", "F");
	/**
	 * scores[i] from computeScoresRestricted belongs to POL_RANGE.get(i), so the order pairs each
	 * score with its polarity.
	 */
	private static final List<Integer> POL_RANGE = Arrays.asList(BaselinePolarityClassifier.NEUTRAL,
			BaselinePolarityClassifier.POSITIVE, BaselinePolarityClassifier.NEGATIVE, BaselinePolarityClassifier.BOTH);

	/**
	 * ksrc holder assignments per candidate when llc is given; polarity is not assigned.
	 */
	public static Candidate rerankSentenceUnscored(SentenceData sd, LocalLinkClassifier llc, int ksrc,
			RerankingFE fe, Classifier<EncodedCandidateSet, Integer> cl) {
		// polCl is null and kpol is 0, so candidates get holder assignments only.
		return rerankSentenceUnscoredNew(sd, llc, null, null, null, null, 0, ksrc, fe, cl);
	}

	/**
	 * Each candidate is expanded with its kpol best polarity assignments when polCl is given, then
	 * with its ksrc best holder assignments when llc is given; intCl is not used (callers assign
	 * intensity afterwards). Returns the candidate the reranker picks.
	 */
	public static Candidate rerankSentenceUnscoredNew(SentenceData sd, LocalLinkClassifier llc,
			Classifier<SparseVector, Integer> polCl, Classifier<SparseVector, Integer> intCl, SymbolEncoder enc,
			SubjectivityLexicon lex, int kpol, int ksrc, RerankingFE fe, Classifier<EncodedCandidateSet, Integer> cl) {
		ArrayList<Candidate> cands = sd.candidates;
		double[] lls = new double[cands.size()];
		for (int i = 0; i < cands.size(); i++) {
			lls[i] = cands.get(i).baseScore;
		}
		// Normalized over the whole k-best list before expansion, so every clone of candidate i
		// shares the value lls[i].
		Reranker.normalize(lls, cands.size());
		ArrayList<Candidate> all = new ArrayList<Candidate>();
		ArrayList<SparseVector> reps = new ArrayList<SparseVector>();
		for (int i = 0; i < cands.size(); i++) {
			ArrayList<Candidate> l = new ArrayList<Candidate>();
			l.add(cands.get(i));
			// Polarity comes first, then holders for each polarity clone, so one candidate can
			// yield up to kpol * ksrc entries, e.g. 4 * 3 = 12.
			if (polCl != null) l = addPolarities(l.get(0), polCl, enc, lex, kpol);
			if (llc != null) {
				ArrayList<Candidate> l2 = new ArrayList<Candidate>();
				for (Candidate c : l) {
					l2.addAll(addSources(c, llc, ksrc));
				}
				l = l2;
			}
			for (Candidate c : l) {
				SparseVector sv = new SparseVector();
				fe.extractFeatures(c, lls[i], sv);
				if (llc != null) fe.extractSourceFeatures(c, sv);
				if (polCl != null) fe.extractPolarityFeatures(c, sv);
				// all and reps stay parallel; the index cl.classify returns selects from all.
				all.add(c);
				reps.add(sv);
			}
		}
		EncodedCandidateSet nb = new EncodedCandidateSet();
		nb.reps = reps.toArray(new SparseVector[reps.size()]);
		return all.get(cl.classify(nb));
	}

	/**
	 * The agent holding expr: the best candidate node when the local classifier says "T" for it,
	 * else (unless onlyLocal) the writer or an implicit agent as the nonlocal classifier says, else
	 * null.
	 */
	public static MPQAAgent bestSource(LocalLinkClassifier llc, MPQAExpression expr, ArrayList<DepNode> cands,
			boolean onlyLocal) {
		double[] margins = localMargins(llc, expr, cands);
		int best = -1;
		for (int i = 0; i < margins.length; i++) {
			if (best == -1 || margins[i] > margins[best]) best = i;
		}
		// A margin above 0 means "T" outscores "F". With no candidate nodes, best stays -1.
		if (best != -1 && margins[best] > 0) return makeAgent(expr, cands.get(best).position);
		if (onlyLocal) return null;
		// makeAgent gives null when the nonlocal answer is NONE.
		return makeAgent(expr, nonlocalOption(llc, expr));
	}

	/**
	 * Score of "T" minus score of "F" for each candidate node as the holder of expr.
	 */
	private static double[] localMargins(LocalLinkClassifier llc, MPQAExpression expr, ArrayList<DepNode> cands) {
		MPQASentence sen = expr.containingSentence;
		FeatureList fl = new FeatureList(llc.localDecl);
		llc.localExprExtractor.extractFeatures(new Pair<MPQAExpression, MPQASentence>(expr, sen), fl);
		// One triple is reused for all candidates; only its node changes.
		Triple<MPQAExpression, DepNode, MPQASentence> tr = new Triple<MPQAExpression, DepNode, MPQASentence>(expr,
				null, sen);
		double[] out = new double[cands.size()];
		double[] scores = new double[2];
		for (int i = 0; i < cands.size(); i++) {
			tr.second = cands.get(i);
			llc.localNodeExtractor.extractFeatures(tr, fl);
			llc.localCl.computeScoresRestricted(fl, LOCAL_RANGE, scores);
			out[i] = scores[0] - scores[1];
		}
		return out;
	}

	private static int nonlocalOption(LocalLinkClassifier llc, MPQAExpression expr) {
		FeatureList fl = new FeatureList(llc.nonlocalDecl);
		llc.nonlocalExtractor.extractFeatures(new Pair<MPQAExpression, MPQASentence>(expr, expr.containingSentence), fl);
		String label = llc.nonlocalCl.classify(fl);
		// Any label other than "W" or "I" means no holder.
		if (label.equals("W")) return WRITER;
		if (label.equals("I")) return IMPLICIT;
		return NONE;
	}

	private static MPQAAgent makeAgent(MPQAExpression expr, int option) {
		if (option == NONE) return null;
		MPQAAgent ag = new MPQAAgent();
		ag.isWriter = option == WRITER;
		ag.isImplicit = option == IMPLICIT;
		// Only node options get an instance. option is a node position and indexes dg.nodes, where
		// index 0 is the root.
		if (option > 0) {
			MPQAAgentInstance inst = new MPQAAgentInstance();
			inst.agent = ag;
			inst.containingSentence = expr.containingSentence;
			inst.span = new ArrayList<DepNode>();
			inst.span.add(expr.containingSentence.dg.nodes[option]);
			ag.instances.add(inst);
		}
		return ag;
	}

	/**
	 * One clone of c per holder assignment among the ksrc best. An expression's options are the
	 * candidate nodes, scored by their local margin, and the nonlocal classifier's answer, scored 0.
	 */
	private static ArrayList<Candidate> addSources(Candidate c, LocalLinkClassifier llc, int ksrc) {
		ArrayList<MPQAExpression> exprs = c.mpqaSentence.exprs;
		ArrayList<DepNode> nodes = LocalLinkClassifier.findCandidates(c.mpqaSentence);
		ArrayList<ArrayList<DoubleIntPair>> opts = new ArrayList<ArrayList<DoubleIntPair>>();
		for (MPQAExpression expr : exprs) {
			ArrayList<DoubleIntPair> l = new ArrayList<DoubleIntPair>();
			// Scored 0 so a node ranks above it only with a positive margin, the same test
			// bestSource uses.
			l.add(new DoubleIntPair(0, nonlocalOption(llc, expr)));
			double[] margins = localMargins(llc, expr, nodes);
			for (int i = 0; i < margins.length; i++) {
				l.add(new DoubleIntPair(margins[i], nodes.get(i).position));
			}
			// Stable sort: on a tie the nonlocal answer stays first, as in bestSource.
			Collections.sort(l, Collections.reverseOrder(DoubleIntPair.BY_LEFT));
			opts.add(l);
		}
		ArrayList<Candidate> out = new ArrayList<Candidate>();
		for (DoubleObjPair<int[]> a : kbestAssignments(opts, ksrc)) {
			Candidate c2 = c.clone();
			// Keeps the polarity score of the clone this one was made from.
			c2.basePolScore = c.basePolScore;
			c2.baseSrcScore = a.left;
			c2.isWriter = new boolean[exprs.size()];
			c2.isImplicit = new boolean[exprs.size()];
			c2.srcIndex = new int[exprs.size()];
			for (int i = 0; i < exprs.size(); i++) {
				// a.right[i] is a position in the sorted option list, and .right is the option it
				// holds.
				int o = opts.get(i).get(a.right[i]).right;
				c2.isWriter[i] = o == WRITER;
				c2.isImplicit[i] = o == IMPLICIT;
				c2.srcIndex[i] = Math.max(o, NONE);
				MPQAExpression expr = c2.mpqaSentence.exprs.get(i);
				MPQAAgent ag = makeAgent(expr, o);
				if (ag != null) {
					expr.nestedSource = new ArrayList<MPQAAgent>();
					expr.nestedSource.add(ag);
				}
			}
			out.add(c2);
		}
		return out;
	}

	/**
	 * One clone of c per polarity assignment among the kpol best; "os" expressions get none.
	 */
	private static ArrayList<Candidate> addPolarities(Candidate c, Classifier<SparseVector, Integer> polCl,
			SymbolEncoder enc, SubjectivityLexicon lex, int kpol) {
		MPQASentence sen = c.mpqaSentence;
		if (sen.slClues == null) {
			// Clue lists as Server.addPolInt adds them: index 0 is the root.
			sen.slClues = new ArrayList<String>();
			sen.slClues.add(null);
			for (int i = 1; i < sen.dg.nodes.length; i++) {
				DepNode n = sen.dg.nodes[i];
				sen.slClues.add(lex.lookup(n.word, n.pos, n.lemma));
			}
		}
		ArrayList<ArrayList<DoubleIntPair>> opts = new ArrayList<ArrayList<DoubleIntPair>>();
		for (MPQAExpression expr : sen.exprs) {
			ArrayList<DoubleIntPair> l = new ArrayList<DoubleIntPair>();
			// "os" expressions get the single option 0 with score 0. They add nothing to the
			// summed score and keep their polarity.
			if (expr.type.equals("os")) {
				l.add(new DoubleIntPair(0, 0));
			} else {
				double[] scores = new double[POL_RANGE.size()];
				polCl.computeScoresRestricted(BaselinePolarityClassifier.represent(expr, enc), POL_RANGE, scores);
				for (int i = 0; i < scores.length; i++) {
					l.add(new DoubleIntPair(scores[i], POL_RANGE.get(i)));
				}
				Collections.sort(l, Collections.reverseOrder(DoubleIntPair.BY_LEFT));
			}
			opts.add(l);
		}
		ArrayList<Candidate> out = new ArrayList<Candidate>();
		for (DoubleObjPair<int[]> a : kbestAssignments(opts, kpol)) {
			Candidate c2 = c.clone();
			c2.basePolScore = a.left;
			for (int i = 0; i < opts.size(); i++) {
				int o = opts.get(i).get(a.right[i]).right;
				// Option 0 leaves the expression's polarity as it was.
				if (o != 0) c2.mpqaSentence.exprs.get(i).polarity = BaselinePolarityClassifier.decodePol(o);
			}
			out.add(c2);
		}
		return out;
	}

	/**
	 * The k best ways to pick one option per list (each list sorted best first), by summed score,
	 * best first; each is the summed score and the index picked in every list.
	 */
	private static ArrayList<DoubleObjPair<int[]>> kbestAssignments(ArrayList<ArrayList<DoubleIntPair>> opts, int k) {
		// Lazy k-best search. It starts at index 0 in every list and pushes, for each list, the
		// assignment that moves one step further down it. Every list must be non-empty.
		PriorityQueue<DoubleObjPair<int[]>> heap = new PriorityQueue<DoubleObjPair<int[]>>(11,
				Collections.reverseOrder(DoubleObjPair.BY_LEFT));
		// An index vector can be reached from several parents; seen keeps it from entering the
		// heap twice.
		HashSet<String> seen = new HashSet<String>();
		double top = 0;
		for (ArrayList<DoubleIntPair> l : opts) {
			top += l.get(0).left;
		}
		// With no lists, the only assignment is the empty one with score 0, so a candidate without
		// expressions still yields one clone. With k <= 0 the result is empty and the candidate
		// yields none.
		heap.add(new DoubleObjPair<int[]>(top, new int[opts.size()]));
		ArrayList<DoubleObjPair<int[]>> out = new ArrayList<DoubleObjPair<int[]>>();
		while (!heap.isEmpty() && out.size() < k) {
			DoubleObjPair<int[]> p = heap.poll();
			out.add(p);
			for (int i = 0; i < opts.size(); i++) {
				ArrayList<DoubleIntPair> l = opts.get(i);
				int[] ix = p.right.clone();
				if (++ix[i] < l.size() && seen.add(Arrays.toString(ix))) {
					// Swaps list i's previous option score for the next one. Because the lists are
					// sorted, scores come out non-increasing. With lists [2,1] and [3,0] the order
					// is 5, 4, 2, 1.
					heap.add(new DoubleObjPair<int[]>(p.left - l.get(ix[i] - 1).left + l.get(ix[i]).left, ix));
				}
			}
		}
		return out;
	}
}
