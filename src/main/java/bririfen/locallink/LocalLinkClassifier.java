/*
 * Builds and scores two classifiers that find the holder of each annotated expression in
 * MPQA-style texts. The local classifier labels every candidate noun or pronoun in the
 * expression's sentence "T" or "F", depending on whether it heads an instance of the holder. The
 * nonlocal classifier gives each expression one holder type: "W", "E", "I" or "0". main dispatches
 * to train or test, and both feed each selected text through extractLinks to build example lists;
 * the static counters accumulate across those calls. train serializes the two classifiers, the
 * three extractors and the two declarations in a fixed order, and loadModel reads them back in
 * that same order.
 */
package bririfen.locallink;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import bririfen.io.LKReader;
import bririfen.io.MPQAAgent;
import bririfen.io.MPQAAgentInstance;
import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;
import bririfen.io.MPQAText;

import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureDeclaration;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureList;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureListEncoder;
import se.evsavia.cs.nlp.nlputils.ml_long.LearningAlgorithm;
import se.evsavia.cs.nlp.nlputils.ml_long.MulticlassDefinition;
import se.evsavia.cs.nlp.nlputils.ml_long.PairingFeatureListEncoder;

/**
 * An instance holds a model loaded by loadModel, with the classifiers, extractors and declarations
 * that test needs to rebuild the same features.
 */
public class LocalLinkClassifier implements Serializable {
	private static final long serialVersionUID = 0;
	
	static final FeatureDeclaration FEATURE_DECL = new FeatureDeclaration(new String[] {
			"P_EXPR_HEAD", // e.g. "sanctions"->"said", "declarations"->"added"
			"P_EXPR_HEAD_LEMMA",
			"P_VOICE", // "ACTIVE" or "PASSIVE", for verbs only
			"P_EXPR_HEAD_POS",
			"P_DEPS", // deprels of children
			"P_DEP_SUBCAT", // deprels of verb object subcategorization
			"P_PARENT_WORD", // e.g. if expr says "to chair", parent is "elected";
							 // if expr says "he did", parent is "say"
			"P_PARENT_POS",
			"P_REL_TO_PARENT", // none, gov, dep, sib, other
			"P_EXPRTYPE", // target, noncontext, contexta/b/c
			"P_DOMINATING_EXPR",
			"N_POSITION", // e.g. MID, LEFT, RIGHT
			"N_NEAREST_EXPR_WORD", // word of the nearest expression, if any
			"N_HOLDER_HEAD",
			"N_HOLDER_HEAD_POS",
			"N_PATH", 
			"N_LEFT_WORD",
			"N_LEFT_POS",
			"N_RIGHT_WORD",
			"N_RIGHT_POS",
			"N_DEPREL", // e.g. prep:on, dobj
			"N_LEFTSIBLING_WORD",
			"N_LEFTSIBLING_POS",
			"N_RIGHTSIBLING_WORD",
			"N_RIGHTSIBLING_POS",
			"N_POS_PATH",
			"N_PB_REL"
	});
	
	private static final boolean TRAIN = true;
	
	
	
	
	
	/**
	 * Running totals updated by extractLinks across all processed texts; train prints them as
	 * local-link coverage and the fraction of positive instances.
	 */
	private static int nLocalLinks;
	private static int nLocalLinksCovered;
	private static int nInstances;
	private static int nPositiveInstances;
	
	/**
	 * Filled only by loadModel, in the order train writes them.
	 */
	public Classifier<FeatureList,String> localCl, nonlocalCl;
	public NodeFeatureExtractor localNodeExtractor;
	public ExprFeatureExtractor localExprExtractor, nonlocalExtractor;
	public FeatureDeclaration localDecl, nonlocalDecl;
	
	
	public static void train(String[] argv) {
		// argv[0] holds the mode flag checked by main, so the paths start at index 1.
		String dir = argv[1];
		String subjLexFile = argv[2];
		String docListFile = argv[3];
		String confFile = argv[4];
		try {
			HashSet<String> selectedFiles = new HashSet<>();
			Ax.readLines(docListFile, selectedFiles);
			
			Configuration config = new Configuration(new FileInputStream(confFile));
			FeatureDeclaration localDecl = 
					config.getClassifierFeatures(Configuration.ClassifierID.LOCAL);
			FeatureDeclaration nonlocalDecl = 
					config.getClassifierFeatures(Configuration.ClassifierID.NONLOCAL);
			
			EnglishFeatures lang = new EnglishFeatures();
			NodeFeatureExtractor localNodeExtractor = new NodeFeatureExtractor(lang, localDecl);
			ExprFeatureExtractor localExprExtractor = new ExprFeatureExtractor(lang, localDecl);
			ExprFeatureExtractor nonlocalExtractor = new ExprFeatureExtractor(lang, nonlocalDecl);
			LKReader r = new LKReader(dir, subjLexFile);
			ArrayList<Pair<FeatureList,String>> localExamples = new ArrayList<>();
			ArrayList<Pair<FeatureList,String>> nonlocalExamples = new ArrayList<>();
			while (r.hasNext()) {
				MPQAText text = r.next();
				
				// Only texts whose source name appears in the document list become examples.
				if (selectedFiles.contains(text.source)) {
					System.out.println(text.source);

					extractLinks(text, localDecl, nonlocalDecl, 
							localNodeExtractor, localExprExtractor, nonlocalExtractor,
							localExamples, nonlocalExamples);
				}
			}
			// If no expression had its holder in its own sentence, this is 0/0 and prints NaN.
			double lcov = (double) nLocalLinksCovered / (double) nLocalLinks;
			System.out.format("Local link coverage: %d / %d = %f\n", 
					nLocalLinksCovered, nLocalLinks, lcov);
			double lfrac = (double) nPositiveInstances / (double) nInstances;
			System.out.format("Local link fraction positive: %d / %d = %f\n", 
					nPositiveInstances, nInstances, lfrac);
			
			// The model file layout is: date string, configuration XML, local classifier, nonlocal
			// classifier, node extractor, local expression extractor, nonlocal extractor, local
			// declaration, nonlocal declaration; loadModel depends on exactly this order.
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(config.getModelName()));
			
			oos.writeObject(new Date().toString());
			oos.writeObject(config.toXMLString());
			
			System.out.println("Training local classifier... ("+localExamples.size()+" instances)");
			
			Configuration.ClassifierID cid = Configuration.ClassifierID.LOCAL;
			LearningAlgorithm alg = config.getAlgorithm(cid);
			// Feature-name pairs from the configuration, which the pairing encoder is given when
			// it is built for this classifier.
			HashSet<Pair<String, String>> pairs = config.getClassifierPairs(cid);
			FeatureListEncoder fle = new PairingFeatureListEncoder(localDecl, pairs);
			MulticlassDefinition<FeatureList,String> def = new MulticlassDefinition<>(
					localExamples, localDecl, MulticlassDefinition.ID, fle);
			Classifier localCl = alg.train(def, localExamples);
			System.out.println("Done.");
			
			oos.writeObject(localCl);
			oos.flush();
			// Resetting clears the stream's record of objects already written, so later objects
			// are written out in full rather than as back-references to the classifier.
			oos.reset();
			
			
			System.out.println("Training nonlocal classifier... ("+nonlocalExamples.size()+" instances)");
			
			Configuration.ClassifierID cid1 = Configuration.ClassifierID.NONLOCAL;
			LearningAlgorithm alg1 = config.getAlgorithm(cid1);
			HashSet<Pair<String, String>> pairs1 = config.getClassifierPairs(cid1);
			
			System.out.println("pairs2 = "+pairs1);
			
			FeatureListEncoder fle1 = new PairingFeatureListEncoder(nonlocalDecl, pairs1);
			MulticlassDefinition<FeatureList,String> def1 = new MulticlassDefinition<>(
					nonlocalExamples, nonlocalDecl, MulticlassDefinition.ID, fle1);
			Classifier nonlocalCl = alg1.train(def1, nonlocalExamples);
			System.out.println("Done.");
			
			oos.writeObject(nonlocalCl);
			oos.flush();
			oos.reset();
			
			oos.writeObject(localNodeExtractor);
			oos.writeObject(localExprExtractor);
			oos.writeObject(nonlocalExtractor);
			oos.writeObject(localDecl);
			oos.writeObject(nonlocalDecl);
			
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	
	
	
	
	private static void test(String[] argv) {
		try {
			String dir = argv[1];
			String subjLexFile = argv[2];
			String docListFile = argv[3];
			String modelFile = argv[4];
			
			// If the model path is "none" or a similar word, loadModel returns null and the field
			// accesses below throw, which the catch turns into exit status 1.
			LocalLinkClassifier llc = loadModel(modelFile);
			
			HashSet<String> selectedFiles = new HashSet<>();
			Ax.readLines(docListFile, selectedFiles);
			
			LKReader r = new LKReader(dir, subjLexFile);
			ArrayList<Pair<FeatureList,String>> localExamples = new ArrayList<>();
			ArrayList<Pair<FeatureList,String>> nonlocalExamples = new ArrayList<>();
			while (r.hasNext()) {
				MPQAText text = r.next();
				
				if (selectedFiles.contains(text.source)) {
					extractLinks(text, llc.localDecl, llc.nonlocalDecl, 
							llc.localNodeExtractor, llc.localExprExtractor, llc.nonlocalExtractor,
							localExamples, nonlocalExamples);
				}
			}
			
			System.out.println("*** Local links: ***");
			// The third argument is the "no link" label: "F" for local examples and "0" for
			// nonlocal ones, and it is left out of the precision and recall counts.
			evalClassifier(localExamples, llc.localCl, "F");
			System.out.println("*** Nonlocal links: ***");
			evalClassifier(nonlocalExamples, llc.nonlocalCl, "0");
			
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	
	/**
	 * Prints accuracy over all examples, then precision, recall and F1 computed only over guesses
	 * and gold labels other than NULL, and then the same scores per label and per expression type.
	 */
	private static void evalClassifier(ArrayList<Pair<FeatureList, String>> examples,
			Classifier<FeatureList, String> cl, String NULL) {
		
		int n = 0;
		int ncorrect = 0;
		int nguesses = 0;
		int ningold = 0;
		int ncorrectGuesses = 0;
		// Each array holds three counts: [0] guesses of the key, [1] gold occurrences of it, [2]
		// correct guesses; the second map is keyed by the example's P_EXPRTYPE value instead of
		// its label.
		HashMap<Object,int[]> perClassResults = new HashMap<>();
		HashMap<Object,int[]> perExprResults = new HashMap<>();
		for (Pair<FeatureList,String> p : examples) {
			n++;
			if (n % 100 == 0) {
				System.out.print(".");
				System.out.flush();
			}
			String answer = cl.classify(p.left);
			if (answer.equals(p.right)) {
				ncorrect++;
			}
			
			int[] c1 = null;
			if (!answer.equals(NULL)) {
				c1 = perClassResults.get(answer);
				if (c1 == null) {
					c1 = new int[3];
					perClassResults.put(answer, c1);
				}
				c1[0]++;
				nguesses++;
				if (answer.equals(p.right)) {
					c1[2]++;
					ncorrectGuesses++;
				}
			}
			if (!p.right.equals(NULL)) {
				int[] c2 = perClassResults.get(p.right);
				if (c2 == null) {
					c2 = new int[3];
					perClassResults.put(p.right, c2);
				}
				c2[1]++;
				ningold++;
			}
			// A wrong non-NULL guess adds to [0] under the guessed label but to [1] under the gold
			// label, so it lowers precision for one class and recall for the other.
			String exprType = (String) p.left.getFeature("P_EXPRTYPE");
			if (!answer.equals(NULL)) {
				c1 = perExprResults.get(exprType);
				if (c1 == null) {
					c1 = new int[3];
					perExprResults.put(exprType, c1);
				}
				c1[0]++;
				if (answer.equals(p.right)) {
					c1[2]++;
				}
			}
			if (!p.right.equals(NULL)) {
				int[] c2 = perExprResults.get(exprType);
				if (c2 == null) {
					c2 = new int[3];
					perExprResults.put(exprType, c2);
				}
				c2[1]++;
			}
		}

		// With an empty example list or no non-NULL guesses, these divisions are 0/0 and print
		// NaN.
		double acc = (double) ncorrect / (double) n;
		double p = (double) ncorrectGuesses / (double) nguesses;
		double r = (double) ncorrectGuesses / (double) ningold;
		// Example: 6 correct out of 8 guesses and 10 gold gives p = 0.75, r = 0.6, f1 = 0.9 / 1.35
		// ≈ 0.6667.
		double f1 = 2.0 * p * r / (p + r);

		System.out.println();
		System.out.println(ncorrect + "/" + n + " = " + acc);
		System.out.println();
		System.out.println("p = " + ncorrectGuesses + "/" + nguesses + " = " + p);
		System.out.println("r = " + ncorrectGuesses + "/" + ningold + " = " + r);
		System.out.println("f1 = " + f1);

		for (Object c : perClassResults.keySet()) {
			int[] res = perClassResults.get(c);
			double pc = (double) res[2] / (double) res[0];
			double rc = (double) res[2] / (double) res[1];
			double fc = 2.0 * pc * rc / (pc + rc);
			// Rounds to four decimals, for example 0.666666 becomes 0.6667.
			pc = Math.round(10000.0 * pc) / 10000.0;
			rc = Math.round(10000.0 * rc) / 10000.0;
			fc = Math.round(10000.0 * fc) / 10000.0;
			System.out.println(c + ": p = " + pc + ", r = " + rc
					+ ", f1 = " + fc);
		}
		for (Object c : perExprResults.keySet()) {
			int[] res = perExprResults.get(c);
			double pc = (double) res[2] / (double) res[0];
			double rc = (double) res[2] / (double) res[1];
			double fc = 2.0 * pc * rc / (pc + rc);
			pc = Math.round(10000.0 * pc) / 10000.0;
			rc = Math.round(10000.0 * rc) / 10000.0;
			fc = Math.round(10000.0 * fc) / 10000.0;
			System.out.println(c + ": p = " + pc + ", r = " + rc
					+ ", f1 = " + fc);
		}
		
	}








	/**
	 * Writes one line per example: the label, then for each declared feature a "|" and its value.
	 * A String value is printed as it is; any other value is treated as a set of strings joined by
	 * "#", and an empty set prints as "<E>".
	 */
	private static void printDataset(String filename, 
			ArrayList<Pair<FeatureList,String>> dataset, 
			FeatureDeclaration decl) throws IOException {
		OutputStream os = new FileOutputStream(filename);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
		if (decl != null) {
			pw.println("decl="+decl);
		}
		for (Pair<FeatureList,String> p : dataset) {
			// Matching is by object identity, so each feature list must carry the very declaration
			// passed in.
			if (p.left.decl != decl) {
				throw new RuntimeException("illegal declaration");
			}
			pw.print(p.right);
			for (int i = 0; i < decl.size(); i++) {
				pw.print("|");
				Object o = p.left.getFeature(i);
				if (o instanceof String) {
					pw.print(o);
				} else {
					HashSet<String> s = (HashSet) o;
					if (s.isEmpty()) {
						pw.print("<E>");
					} else {
						boolean first = true;
						for (String f : s) {
							if (first) {
								first = false;
							} else {
								pw.print("#");
							}
							pw.print(f);
						}
					}
				}
			}
			pw.println();
		}
		pw.close();
	}
	
	/**
	 * A "NN" prefix covers the Penn Treebank tags NN, NNS, NNP and NNPS; PRP and PRP$ are personal
	 * and possessive pronouns.
	 */
	private static final boolean isNominal(DepNode n) {
		String pos = n.pos;
		if (pos.startsWith("NN")) {
			return true;
		}
		if (pos.equals("PRP")) {
			return true;
		}
		if (pos.equals("PRP$")) {
			return true;
		}
		return false;
	}

	private static ArrayList<DepNode> findNominals(DepGraph dg) {
		ArrayList<DepNode> out = new ArrayList<>();
		// The scan starts at index 1, so the node at index 0 is never returned.
		for (int i = 1; i < dg.nodes.length; i++) {
			DepNode n = dg.nodes[i];
			if (isNominal(dg.nodes[i])) {
				out.add(n);
			}
		}
		return out;
	}
	
	/**
	 * Candidates are the nominal nodes that are outside every expression span and whose first
	 * parent is not itself a candidate. For example, if "company" (NN) depends on "chairman" (NN),
	 * and both survive the span filter, only "chairman" is kept. The result is sorted using
	 * DepNode's natural ordering.
	 */
	public static ArrayList<DepNode> findCandidates(MPQASentence sen) {
		DepGraph dg = sen.dg;
		HashSet<DepNode> out = new HashSet<>();
		for (int i = 1; i < dg.nodes.length; i++) {
			DepNode n = dg.nodes[i];
			if (isNominal(dg.nodes[i])) {
				out.add(n);
			}
		}
		for (MPQAExpression expr : sen.exprs) {
			out.removeAll(expr.span);
		}
		// Removals are collected first and applied after the loops, because removing from the set
		// while iterating over it would throw ConcurrentModificationException.
		HashSet<DepNode> toRemove = new HashSet<>();
		for (DepNode n1 : out) {
			for (DepNode n2 : out) {
				if (n1 != n2) {
					if (n2.parents[0] == n1) {
						toRemove.add(n2);
					}
				}
			}
		}
		out.removeAll(toRemove);
		ArrayList<DepNode> out2 = new ArrayList<>(out);
		Collections.sort(out2);
		return out2;
	}

	/**
	 * For each instance of the agent in this sentence, returns the span nodes whose first parent
	 * lies outside the span's position range. Example: span "the minister" at positions 4 to 5,
	 * where "minister" attaches to position 7 and "the" to 5, yields only "minister". The first
	 * and last span nodes are taken as the range ends, so the span is expected to be ordered by
	 * position.
	 */
	private static ArrayList<DepNode> findOutgoingLinksInSentence(MPQAAgent agent, MPQASentence sen) {
		ArrayList<DepNode> out = new ArrayList<>();
		for (MPQAAgentInstance inst : agent.instances) {
			if (inst.containingSentence != sen) {
				continue;
			}
			int min = inst.span.get(0).position;
			int max = inst.span.get(inst.span.size()-1).position;
			for (DepNode n : inst.span) {
				int pp = n.parents[0].position;
				if (pp >= min && pp <= max) {
					continue;
				}
				out.add(n);
			}
		}
		return out;
	}
	
	private static boolean hasInstanceInSentence(MPQAAgent ag, MPQASentence sen) {
		for (MPQAAgentInstance inst : ag.instances) {
			if (inst.containingSentence == sen) {
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * For every expression with a holder, adds one local example per candidate node, all reusing
	 * the expression-level features, and exactly one nonlocal example labelled with the holder
	 * type.
	 */
	private static void extractLinks(MPQAText text, FeatureDeclaration localDecl, 
			FeatureDeclaration nonlocalDecl, NodeFeatureExtractor localNodeExtractor,
			ExprFeatureExtractor localExprExtractor, ExprFeatureExtractor nonlocalExtractor,
			ArrayList<Pair<FeatureList,String>> localExamples,
			ArrayList<Pair<FeatureList,String>> nonlocalExamples) {
		
		for (MPQASentence sen : text.sentences) {
			
			ArrayList<DepNode> candidates = findCandidates(sen);

			for (MPQAExpression expr : sen.exprs) {
				if (expr.nestedSource==null || expr.nestedSource.isEmpty()) {
					continue;
				}
				// The last entry of the nested source chain is taken as the holder.
				MPQAAgent holder = expr.nestedSource.get(expr.nestedSource.size()-1);
				if (holder == null) {
					continue;
				}
				// nLocalLinks counts expressions whose holder occurs in the same sentence, the
				// denominator of local-link coverage.
				if (hasInstanceInSentence(holder, sen)) {
					nLocalLinks++;
				}

				ArrayList<DepNode> instanceNodes = findOutgoingLinksInSentence(holder, sen);
				Pair<MPQAExpression,MPQASentence> p = new Pair<>(expr, sen);
				boolean coveredLink = false;

				// local part
				FeatureList linkFeatures = new FeatureList(localDecl);
				// Expression features are extracted once into this list. For each candidate, the
				// node features are then written into the same list, so every example stores a
				// clone; without the clone, all examples would share the last candidate's values.
				localExprExtractor.extractFeatures(p, linkFeatures);
				Triple<MPQAExpression,DepNode,MPQASentence> tr = new Triple<>(expr, null, sen);
				for (DepNode cand : candidates) {
					// A candidate is "T" only if it is one of the holder's outward-attaching span
					// nodes in this sentence, not just any word of the span.
					boolean answer = instanceNodes.contains(cand);
					tr.second = cand;
					localNodeExtractor.extractFeatures(tr, linkFeatures);
					localExamples.add(new Pair<>(linkFeatures.clone(), 
							(answer ? "T" : "F")));
					if (answer) {
						coveredLink = true;
						nPositiveInstances++;
					}
					nInstances++;
				}
				// An expression counts as covered if at least one candidate was positive, which is
				// possible only when it was also counted in nLocalLinks.
				if (coveredLink) {
					nLocalLinksCovered++;
				}
				
				// nonlocal part
				FeatureList nonlocalFeatures = new FeatureList(nonlocalDecl);
				nonlocalExtractor.extractFeatures(p, nonlocalFeatures);
				nonlocalExamples.add(new Pair<>(nonlocalFeatures, 
						getNonlocalType(sen, holder)));
			}
			
			
			
		}
	}
	
	/**
	 * Returns true if any instance span of the holder contains the node; a null instance list or a
	 * null span counts as no match.
	 */
	private static boolean holderContainsNode(DepNode cand, MPQAAgent holder) {
		if (holder.instances == null) {
			return false;
		}
		for (MPQAAgentInstance inst : holder.instances) {
			if (inst.span == null) {
				continue;
			}
			if (inst.span.contains(cand)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The checks run in order, so a writer holder is "W" even when it would also be external or
	 * implicit, and an external one is "E" before the implicit flag is looked at.
	 */
	private static String getNonlocalType(MPQASentence sen, MPQAAgent holder) {
		// possible types: W=writer, E=external, I=implicit, 0=other
		if (holder.isWriter) {
			return "W";
		}
		if (isExternal(sen, holder)) {
			return "E";
		}
		if (holder.isImplicit) {
			return "I";
		}
		return "0";
	}
	
	/**
	 * Returns false as soon as any instance lies in this sentence; otherwise returns true only if
	 * some instance lies in another sentence, so a holder whose instances all have a null sentence
	 * is not external.
	 */
	private static boolean isExternal(MPQASentence sen, MPQAAgent holder) {
		boolean seenConcrete = false;
		for (MPQAAgentInstance inst : holder.instances) {
			if (inst.containingSentence == sen) {
				return false;
			}
			if (inst.containingSentence != null) { // concrete instance in another sentence
				seenConcrete = true;
			}
		}
		return seenConcrete;
	}
	
	/**
	 * `` and '' are the Penn Treebank tags for opening and closing quotation marks; nodes without
	 * a POS are skipped.
	 */
	private static boolean containsQuote(MPQASentence sen) {
		for (DepNode n : sen.dg.nodes) {
			if (n.pos != null) {
				if (n.pos.equals("``") || n.pos.equals("''")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true if any expression in the sentence has exactly the given type string.
	 */
	private static boolean containsExprType(MPQASentence sen, String type) {
		for (MPQAExpression expr : sen.exprs) {
			if (expr.type.equals(type)) {
				return true;
			}
		}
		return false;
	}
	
    private static boolean exprSynDominatedByType(MPQAExpression expr, String type) {
		return false;
	}

	public static void main(String[] argv) {
    	// argv[0] picks the mode; any other value prints the arguments and exits with status 1.
    	if (argv[0].equals("-train")) {
    		train(argv);
    	} else if (argv[0].equals("-test")) {
    		test(argv);
    	} else {
    		System.err.println("Illegal arguments: "+Arrays.toString(argv));
    		System.exit(1);
    	}
    }



	/**
	 * Returns null when no model is wanted, meaning a null path or one that matches, as a whole
	 * string, one of the listed words. Otherwise it reads the objects in the order train wrote
	 * them, skipping the date and configuration strings.
	 */
	public static LocalLinkClassifier loadModel(String modelFile) throws IOException {
		if (modelFile == null || modelFile.matches("null|none|empty|NULL|NONE|EMPTY")) {
			return null;
		}
		System.out.println("Loading link model...");
		ObjectInputStream ois = new ObjectInputStream(
				Ax.openFileStream(modelFile));
		LocalLinkClassifier out = new LocalLinkClassifier();
		try {
			ois.readObject(); // date
			ois.readObject(); // XML spec
			out.localCl = (Classifier) ois.readObject();
			out.nonlocalCl = (Classifier) ois.readObject();
			out.localNodeExtractor = (NodeFeatureExtractor) ois.readObject();
			out.localExprExtractor = (ExprFeatureExtractor) ois.readObject();
			out.nonlocalExtractor = (ExprFeatureExtractor) ois.readObject();
			out.localDecl = (FeatureDeclaration) ois.readObject();
			out.nonlocalDecl = (FeatureDeclaration) ois.readObject();
		} catch (Exception e) {
			ois.close();
			throw new IOException(e);
		}
		ois.close();
		return out;
	}
	

}
