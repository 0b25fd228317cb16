/*
 * Trains, evaluates and applies a sentence-level subjectivity classifier whose features are
 * normalized word unigrams plus subjectivity-lexicon clue strings. main picks a mode from argv[0]:
 * cross-validation or held-out testing that also saves a model, export of labelled tree strings,
 * writing sentences into polarity directories, printing normalized sentences, or classifying lines
 * from standard input with a saved model. The corpus is read as optional <DOC header lines, one
 * <SUBJ tag line per sentence, then one token per line ended by a blank line; train_cv and
 * tkOutput read a dependency-graph stream in lockstep, one graph per sentence. representSentence
 * is the shared feature step, and its SymbolEncoder is saved with the classifier and lexicon in
 * the order that run reads them back.
 */
package lantenia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import obremex.Linearizer;

import se.evsavia.cs.nlp.depsrl.format.CoNLL2008Format;
import se.evsavia.cs.nlp.depsrl.format.LexicalDB;
import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.CollectionUtils;
import se.evsavia.cs.nlp.nlputils.core.ConfusionMatrix;
import se.evsavia.cs.nlp.nlputils.core.DoubleIntPair;
import se.evsavia.cs.nlp.nlputils.core.DoubleObjPair;
import se.evsavia.cs.nlp.nlputils.core.IntHistogram;
import se.evsavia.cs.nlp.nlputils.core.NegatedComparator;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.core.Strings;
import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.framenet.FrameNet;
import se.evsavia.cs.nlp.nlputils.ml_long.AlgorithmFactory;
import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.EncodedMulticlassDefinition;
import se.evsavia.cs.nlp.nlputils.ml_long.LearningAlgorithm;
import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;
import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;

public class BOWSubjSentClassifier {

	static final boolean SET=false;
	static final boolean NORMALIZE=true;

	/**
	 * Compile-time feature switches; of these, the shown code reads only USE_UNIGRAMS and
	 * USE_SUBJLEX, in representSentence, and run also reads USE_SUBJLEX to decide whether to
	 * deserialize the lexicon.
	 */
	private static final boolean REMOVE_STOP_WORDS = false;
	private static final boolean DUMP_SVMLIGHT = false;
	private static final String SVMLIGHT_FILE = "svmlight.dump";	
	private static final boolean USE_CHAR_TRIGRAMS = false;
	private static final boolean USE_FRAMES = false;
	private static final boolean USE_WB_FEATURES=false;
	private static final boolean REPLACE_LEMMAS = false;
	private static final boolean USE_UNIGRAMS = true;

	private static final boolean USE_POS = false;
	private static final boolean USE_BIGRAMS = false;
	private static final boolean USE_POS_BIGRAMS=false;

	private static final boolean USE_PRED_SENSES = false;
	private static final boolean USE_VO_TUPLES = false;
	private static final boolean USE_GFS = false;
	private static final boolean USE_PA_TUPLES = false;
	private static final boolean USE_RAW_PA_TUPLES= false;
	private static final boolean USE_PREV_CLASS =false;
	static final boolean USE_SUBJLEX = true;
	private static final boolean USE_JUSSI_FEATURES=false;

	/**
	 * Collects trimmed lines until the first line that is empty after trimming; that blank line is
	 * consumed, so the reader is left at the next tag line. The stream must hold a blank line
	 * after every sentence.
	 */
	private static ArrayList<String> readSentence(BufferedReader br) throws IOException
	{
		ArrayList<String> out = new ArrayList<String>();
		String line=br.readLine().trim();
		while(!line.isEmpty())
		{
			out.add(line);
			line=br.readLine().trim();
		}
		return out;
	}

	private static final String[] STOP_WORDS = {
		"a", "an", "and", "are", "as", "at", "be", "by", "for", "from", "has", "he", "in", "is", "it", "its", "of", "on",
		"that", "the", "to", "was", "were", "will", "with"
	};

	/**
	 * Filled once, in the static initializer below, from STOP_WORDS.
	 */
	private static HashSet<String> STOP_WORD_SET = new HashSet<String>();
	static
	{
		STOP_WORD_SET.addAll(Arrays.asList(STOP_WORDS));
	}

	private static final boolean USE_POLARITY = false;

	/**
	 * Normalizes sen in place, so callers see the changed tokens afterwards: each token is
	 * lowercased and digits 1 to 9 become 0, e.g. "Q3" becomes "q0" and "1984" becomes "0000".
	 * propBank, nomBank, framenet and previousWasSubjective are not read here. Unigram and clue
	 * strings are mapped to integer keys by the same encoder, so both kinds of feature share one
	 * key space.
	 */
	static SparseVector representSentence(ArrayList<String> sen, Triple<DepGraph,DepGraph,List<PAStructure>> g, LexicalDB propBank, LexicalDB nomBank, FrameNet framenet, boolean previousWasSubjective, SubjectivityLexicon subjLex, SymbolEncoder enc) throws IOException 
	{
		for(int i=0;i<sen.size(); i++)
		{
			String s = sen.get(i);
			s = s.toLowerCase();
			s = s.replaceAll("[1-9]","0");
			sen.set(i, s);
		}

		SparseVector sv = new SparseVector();

		if(USE_UNIGRAMS) {
			// Binary bag of words: every token sets its key to 1, so a repeated token does not
			// raise the value.
			for(int i=0;i<sen.size(); i++)
			{
				String s = sen.get(i);
				sv.put(enc.encode(sen.get(i)), 1);
			}
		}

		if(USE_SUBJLEX && g != null)
		{
			// Node 0 of the graph is the root, so node i lines up with token i-1; the graph must
			// have exactly one node per token plus the root. The word passed to the lexicon is the
			// already lowercased token, while pos and lemma come from the graph.
			for(int i=1;i<g.first.nodes.length; i++)
			{
				String w = sen.get(i-1);
				String p = g.first.nodes[i].pos;
				String l = g.first.nodes[i].lemma;

				String slClue = subjLex.lookup(w,p,l);
				if(slClue != null)
					sv.put(enc.encode(slClue), 1);
			}
		}

		// Keys are added in encounter order, so they are sorted before the vector is returned.
		sv.sortIndices();
		sv.trim();

		return sv;
	}

	/**
	 * idf = ln(N) - ln(df) = ln(N/df). With N=100 and df=10, idf ≈ 2.303. A feature present in
	 * every training vector gets weight 0. A feature absent from them (df=0) has no model weight
	 * and is left unweighted. Only the first sv.index entries are live.
	 */
	private static void weightIDF(SparseVector sv, int N, IntHistogram dfs) {
		for(int i=0;i<sv.index; i++)
		{
			int df = dfs.getFrequency((int)sv.keys[i]);
			if(df == 0) continue;
			double idf = Math.log(N) - Math.log(df);
			sv.values[i] *= idf;
		}
	}

	/**
	 * Scales the live entries to unit Euclidean length. Example: four values of 1 give sum 4 and
	 * isum 0.5, so each becomes 0.5. For an empty vector isum is infinite but there is nothing to
	 * scale.
	 */
	static void normalize2(SparseVector sv) {
		double sum=0;
		for(int i=0;i<sv.index; i++) 
			sum+=sv.values[i]*sv.values[i];

		double isum=1/Math.sqrt(sum);
		for(int i=0;i<sv.index; i++) 
			sv.values[i]*=isum;
	}

	/**
	 * Class labels used for training and scoring; only SUBJ and NO_SUBJ are read in the shown
	 * code.
	 */
	static final int SUBJ=1;
	static final int NO_SUBJ=2;
	static final int POS_SUBJ=11;
	static final int NEG_SUBJ=12;
	static final int OTHER_SUBJ=13;

	/**
	 * argv[0] holds the mode flag, so arguments start at index 1. With testing true, sentences
	 * from documents on the list form a fixed test set and the rest are trained on in a single
	 * fold. Otherwise the training list is split into nfolds contiguous blocks in corpus order.
	 */
	public static void train_cv(String[] argv)
	{
		String fileName = argv[1];
		boolean testing = Boolean.parseBoolean(argv[2]);
		String testsetFilelist = argv[3];
		String synsemFileName = argv[4];
		String pbDir = argv[5];
		String nbDir = argv[6];
		String fnFile = argv[7];
		String fnRelFile = argv[8];
		String subjLexFile = argv[9];
		int nfolds = Integer.parseInt(argv[10]);
		boolean idf = Boolean.parseBoolean(argv[11]);
		String outFile = argv[12];
		String modelName = argv[13];


		String algName = argv[14];
		String algArgs = argv[15];


		try
		{
			AlgorithmFactory.setVerbosity(0);

			// One document name per line, trimmed, matched exactly against the name cut from each
			// <DOC line.
			HashSet<String> testsetFiles = new HashSet<String>();
			BufferedReader tsbr = new BufferedReader(new FileReader(testsetFilelist));
			String line = tsbr.readLine();
			while(line != null)
			{
				line = line.trim();
				testsetFiles.add(line);
				line = tsbr.readLine();
			}
			tsbr.close();

			ArrayList<Pair<SparseVector,Integer>> ts = new ArrayList<Pair<SparseVector,Integer>>();
			ArrayList<Pair<SparseVector,Integer>> testset = new ArrayList<Pair<SparseVector,Integer>>();
			ArrayList<Pair<String,String>> dsets = new ArrayList<Pair<String,String>>();
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			PrintWriter out = null;
			if(outFile!=null) out = new PrintWriter(new FileWriter(outFile));
			// Graph file holding one graph per sentence, in corpus order.
			Scanner sc = new Scanner(Ax.openFileStream(synsemFileName));
			LexicalDB propBank = new LexicalDB(pbDir);
			LexicalDB nomBank = new LexicalDB(nbDir);
			FrameNet fn = null;
			SubjectivityLexicon subjLex = new SubjectivityLexicon(subjLexFile);
			SymbolEncoder enc = new SymbolEncoder();


			// Set by each <DOC line and kept for all following sentences until the next one.
			boolean inTestSet = false;
			boolean prevSubjective = false;

			while(true) {
				line = br.readLine();
				if(line==null) break;
				String docname=null;
				if(line.startsWith("<DOC")) {
					// Cuts the fixed prefix and the last three characters from the header line to
					// get the document name.
					docname = line.substring("<DOC name=\"database.mpqa.2.0/docs/".length(), line.length() - 3);
					inTestSet = testsetFiles.contains(docname);
					line = br.readLine();
				}
				// Each sentence must begin with a <SUBJ line; anything else means the corpus and
				// the readers have fallen out of step.
				if(!line.startsWith("<SUBJ"))
					throw new RuntimeException("bug");
				// A sentence counts as subjective only when subj="true" directly follows "<SUBJ ".
				boolean isSubjective = line.startsWith("<SUBJ subj=\"true\"");

				String pol = null;

				if(isSubjective) {
					if(line.contains("pol=\"negative\"") || line.contains("pol=\"uncertain-negative\""))
						pol="N";
					else if(line.contains("pol=\"positive\"") || line.contains("pol=\"uncertain-positive\""))
						pol="P";
					else
						pol="O";
				}
				ArrayList<String> sen = readSentence(br);
				// A graph is read for every sentence, test or not, so the graph stream stays
				// aligned with the corpus.
				Triple<DepGraph,DepGraph,List<PAStructure>> g = CoNLL2008Format.readNextGraph(sc);
				SparseVector sv = representSentence(sen, g, propBank, nomBank, fn, prevSubjective, subjLex, enc);
				// Holds the gold label of this sentence for the next call to representSentence.
				prevSubjective = isSubjective; 
				// Vectors are normalized before any IDF weighting, so weighted vectors are no
				// longer unit length.
				normalize2(sv);
				if(testing && inTestSet)
					testset.add(new Pair<SparseVector,Integer>(sv, isSubjective ? SUBJ : NO_SUBJ));
				else
					ts.add(new Pair<SparseVector,Integer>(sv, isSubjective ? SUBJ : NO_SUBJ));
			}
			br.close();
			sc.close();
			ConfusionMatrix cm = new ConfusionMatrix();
			int ntp=0,nfp=0,ntn=0,nfn=0;
			int ncorr=0;

			// In testing mode the single fold trains on all of ts and tests on testset.
			if(testing) nfolds=1;
			// Integer division; the last fold takes the remainder. Example: 103 sentences and 10
			// folds give foldSize 10, so folds 1 to 9 test 10 sentences each and fold 10 tests
			// indices 90 to 102, 13 sentences.
			int foldSize = ts.size() / nfolds;
			int count=0;

			HashSet<Integer> fpSenIndices = new HashSet<Integer>();
			HashSet<Integer> fnSenIndices = new HashSet<Integer>();

			ArrayList<Integer> range = new ArrayList<Integer>();
			range.add(SUBJ);
			range.add(NO_SUBJ);
			double[] scores = new double[2];
			ArrayList<DoubleIntPair> scoreList = new ArrayList<DoubleIntPair>();
			Random rnd = new Random(0);
			for(int i=0;i<nfolds; i++)
			{
				System.out.println("Fold " + (i+1) + ".");

				ArrayList<Pair<SparseVector,Integer>> trs = new ArrayList<Pair<SparseVector,Integer>>();
				ArrayList<Pair<SparseVector,Integer>> tes = new ArrayList<Pair<SparseVector,Integer>>();
				ArrayList<Integer> indices = new ArrayList<Integer>();
				ArrayList<Integer> oi = new ArrayList<Integer>();

				if(!testing)
				{
					// Vectors are copied because IDF weighting and the prev_ key rewrite below
					// change vectors in place; the copies keep ts unweighted for later folds and
					// for the final model.
					for(int j=0;j<i*foldSize;j++) 
					{
						Pair<SparseVector, Integer> p = ts.get(j);
						trs.add(new Pair<SparseVector,Integer>(p.left.copy(), p.right));
					}
					int fend = i==nfolds-1 ? ts.size() : (i+1) * foldSize;
					for(int j=i*foldSize; j<fend; j++)
					{
						Pair<SparseVector, Integer> p = ts.get(j);
						tes.add(new Pair<SparseVector,Integer>(p.left.copy(), p.right));
					}
					for(int j=fend;j<ts.size();j++)
					{
						Pair<SparseVector, Integer> p = ts.get(j);
						trs.add(new Pair<SparseVector,Integer>(p.left.copy(), p.right));
					}
				}
				else
				{
					for(Pair<SparseVector, Integer> p : ts)
						trs.add(new Pair<SparseVector,Integer>(p.left.copy(), p.right));
					// Here the test vectors are used directly, not copied, so weighting changes
					// testset itself; there is only one fold in this mode.
					tes = testset;
				}

				// Document frequencies come from the training part only, adding each stored key of
				// each vector; test vectors are weighted with the same counts and the same N.
				if(idf) {
					IntHistogram dfs = new IntHistogram();
					for(Pair<SparseVector, Integer> p : trs) {
						for(int j=0;j<p.left.index;j++)
							dfs.add((int)p.left.keys[j]);
					}
					for(Pair<SparseVector, Integer> p : trs) {
						
						weightIDF(p.left, trs.size(), dfs);
					}
					for(Pair<SparseVector, Integer> p : tes) {
						
						weightIDF(p.left, trs.size(), dfs);
					}
				}


				AlgorithmFactory af = new AlgorithmFactory();
				LearningAlgorithm alg = af.create(algName, algArgs);
				EncodedMulticlassDefinition def = new EncodedMulticlassDefinition(new int[]{SUBJ,NO_SUBJ});
				Classifier<SparseVector,Integer> cl = alg.train(def, trs);
				Classifier<SparseVector,Integer> clP = null;

				// Reset at the start of each fold, so the first test sentence of a fold is treated
				// as following an objective guess.
				boolean prevSubjectiveGuess=false;
				// Any prev_true or prev_false key in a test vector is switched to match the
				// classifier's own guess for the preceding test sentence, and the keys are then
				// re-sorted.
				int PREV_TRUE = enc.encode("prev_true");
				int PREV_FALSE = enc.encode("prev_false");
				for(int j=0;j<tes.size(); j++)
				{
					Pair<SparseVector,Integer> p = tes.get(j);
					Pair<SparseVector,Integer> pP = null;
					count++;

					for(int k=0;k<p.left.index; k++)
					{
						if(p.left.keys[k] == PREV_TRUE || p.left.keys[k] == PREV_FALSE)
						{
							if(prevSubjectiveGuess)
								p.left.keys[k] = PREV_TRUE;
							else
								p.left.keys[k] = PREV_FALSE;
						}
					}
					p.left.sortIndices();

					// scores follows the order of range, so position 0 is SUBJ and position 1 is
					// NO_SUBJ; the winning position is mapped back to its label.
					cl.computeScoresRestricted(p.left, range, scores);
					int pos = CollectionUtils.maxIndex(scores, scores.length);
					double score = scores[pos];
					int guess = range.get(pos);
					// A wrong guess stores its score negated, so sorting ascending puts confident
					// errors first. count is a 1-based index running across all folds.
					if(!p.right.equals(guess)) score *= -1;
					scoreList.add(new DoubleIntPair(score, count));
					if(out!=null) 
						out.println(p.right + "\t" + guess);
					if(p.right.equals(guess)) ncorr++;


					// SUBJ is the positive class; each test sentence lands in exactly one of the
					// four counters.
					if(guess==SUBJ && p.right.equals(SUBJ)) ntp++;
					else if(guess==NO_SUBJ && p.right.equals(SUBJ)) nfn++;
					else if(guess==SUBJ && p.right.equals(NO_SUBJ)) nfp++;
					else ntn++;
					cm.add(p.right, guess);

					// Carries this guess forward for the prev_ rewrite of the next test sentence.
					prevSubjectiveGuess = guess == SUBJ;
					if(guess==NO_SUBJ && p.right.equals(SUBJ)) fnSenIndices.add(count);
					else if(guess==SUBJ && p.right.equals(NO_SUBJ)) fpSenIndices.add(count);
				}
			}
			out.close();

			// Final model, trained after evaluation; the fold classifiers are not saved.
			AlgorithmFactory af = new AlgorithmFactory();
			AlgorithmFactory.setVerbosity(0);
			LearningAlgorithm alg = af.create(algName, algArgs);
			EncodedMulticlassDefinition def = new EncodedMulticlassDefinition(new int[]{SUBJ,NO_SUBJ});
			// The saved model is trained on all of ts, after the evaluation loop. ts is never
			// IDF-weighted, since run() represents sentences without IDF.
			Classifier<SparseVector,Integer> cl = alg.train(def, ts);
			enc.freeze();
			// The write order is encoder, classifier, lexicon; run reads the objects back in this
			// order.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(modelName));
			oos.writeObject(enc);
			oos.writeObject(cl);
			oos.writeObject(subjLex);
			oos.close();

			// Example: ntp=40, nfp=10 and nfn=20 give precision 0.8, recall 0.667 and F1 =
			// 2*0.8*0.667/1.467 ≈ 0.727. A zero denominator yields NaN under double arithmetic.
			double s_pr = (double)ntp / (ntp+nfp);
			double s_re = (double)ntp / (ntp+nfn);

			double s_f1 = 2*s_pr*s_re / (s_pr+s_re);
			double s_acc = (double)ncorr / count;
			System.out.printf("S pr = %d / %d = %f\n", ntp, ntp+nfp, s_pr);
			System.out.printf("S re = %d / %d = %f\n", ntp, ntp+nfn, s_re);
			System.out.printf("S f1 = %f\n", s_f1);
			System.out.printf("S acc = %d / %d = %f\n", ncorr, count, s_acc);
			System.out.println(cm);

		}
		catch(Exception e) {
			// Any failure prints the stack trace and ends the process with status 1.
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Prints each corpus sentence on one line, space-joined, after representSentence has
	 * lowercased it and replaced its digits; the null graph skips the lexicon step.
	 */
	public static void printSentences(String[] argv)
	{

		String fileName = argv[1];

		try
		{
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			SymbolEncoder enc = new SymbolEncoder();

			while(true) {
				String line = br.readLine();
				if(line==null) break;
				String docname=null;
				if(line.startsWith("<DOC")) {
					docname = line.substring("<DOC=\"database.mpqa.2.0/docs/".length(), line.length() - 3);
					line = br.readLine();
				}
				if(!line.startsWith("<SUBJ"))
					throw new RuntimeException("bug");
				boolean isSubjective = line.equals("<SUBJ=\"true\"/>");
				ArrayList<String> sen = readSentence(br);
				SparseVector sv = representSentence(sen, null, null, null, null, false, null, enc);
				for(int i=0;i<sen.size();i++)
				{
					if(i>0) System.out.print(" ");
					System.out.print(sen.get(i));	
				}
				System.out.println();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Estimates each feature's weight for SUBJ: the score of an empty vector is taken as the bias,
	 * then every encoder key from 1 up to size-1 is scored as a one-entry vector with value 1, and
	 * scores[0] minus the bias is listed, largest first.
	 */
	private static void printWeights(SymbolEncoder enc, Classifier<SparseVector,Integer> cl) {
		ArrayList<String> encInv = enc.inverse();
		int max = enc.size();
		SparseVector sv = new SparseVector();
		ArrayList<Integer> range = new ArrayList<Integer>();
		range.add(SUBJ);
		range.add(NO_SUBJ);
		double[] scores = new double[2];
		cl.computeScoresRestricted(new SparseVector(), range, scores);
		double bias = scores[0];
		System.out.println("bias = " + bias);
		ArrayList<DoubleObjPair<String>> l = new ArrayList<DoubleObjPair<String>>();
		// Writes the single entry straight into the arrays, which assumes a fresh SparseVector has
		// room for at least one entry.
		sv.index = 1;		
		sv.values[0] = 1;
		for(int i=1;i<max;i++)
		{
			sv.keys[0] = i;
			cl.computeScoresRestricted(sv, range, scores);
			String k = encInv.get(i);
			l.add(new DoubleObjPair<String>(scores[0] - bias, k));
		}
		Collections.sort(l, new NegatedComparator(DoubleObjPair.BY_LEFT));
		for(DoubleObjPair<String> p : l)
			System.out.println(p);
	}

	/**
	 * Re-reads the corpus into "Subjective"/"Objective" plus sentence text lines, then prints
	 * every scored sentence with its signed score, ascending. scoreList indexes are 1-based, hence
	 * p.right-1, and match corpus order only when the scores came from folds that walked the
	 * corpus in order.
	 */
	private static void printErrorSentences(String filename, HashSet<Integer> fpIndices, HashSet<Integer> fnIndices, ArrayList<Pair<SparseVector,Integer>> ts, ArrayList<DoubleIntPair> scoreList) throws IOException
	{
		BufferedReader br = new BufferedReader(new FileReader(filename));
		String line = null;

		int count=0;
		ArrayList<String> sentences = new ArrayList<String>();
		while(true) {
			count++;
			line = br.readLine();
			if(line==null) break;
			if(line.startsWith("<DOC")) {
				line = br.readLine();
			}
			if(!line.startsWith("<SUBJ"))
				throw new RuntimeException("bug");
			boolean isSubjective = line.startsWith("<SUBJ subj=\"true\"");
			ArrayList<String> sen = readSentence(br);


			sentences.add((isSubjective ? "Subjective" : "Objective") + "\t" + Strings.join(sen, " "));
		}

		Collections.sort(scoreList, DoubleIntPair.BY_LEFT);
		for(DoubleIntPair p : scoreList) 
		{
			System.out.println(p.left + "\t" + sentences.get(p.right-1));
		}
	}

	/**
	 * Passes the node's word as stored in the graph, without the lowercasing that
	 * representSentence applies.
	 */
	private static String getSubjectivityClue(DepNode n, SubjectivityLexicon subjLex) {
		return subjLex.lookup(n.word, n.pos, n.lemma);
	}

	/**
	 * The result is aligned with node indices; slot 0, the root, stays null.
	 */
	private static String[] getSubjectivityClues(DepGraph dg, SubjectivityLexicon subjLex) {
		String[] out = new String[dg.nodes.length];
		for(int i=1; i<dg.nodes.length; i++) {
			out[i] = getSubjectivityClue(dg.nodes[i], subjLex);
		}
		return out;
	}

	/**
	 * Overwrites the word of each node that has a lexicon clue with the clue string itself,
	 * changing the graph in place.
	 */
	private static void modifyTreeSubjNodes(DepGraph dg, SubjectivityLexicon subjLex) {
		for(int i=1; i<dg.nodes.length; i++) {
			String clue = getSubjectivityClue(dg.nodes[i], subjLex);
			if(clue != null) dg.nodes[i].word = clue;
		}
	}

	/**
	 * Builds "(BOW (w1)(w2)...)". Brackets inside words become -LRB- style tokens so they cannot
	 * break the bracketed syntax, and a word with a clue C is wrapped as "(#b_C)(word)(#e_C)". The
	 * lexicon lookup uses the raw node, not the normalized word.
	 */
	private static String bowRepr(DepGraph dg, SubjectivityLexicon subjLex) {
		StringBuilder out = new StringBuilder();
		out.append("(BOW ");
		for(int i=1; i<dg.nodes.length; i++) {
			String w = dg.nodes[i].word;
			w = w.toLowerCase();
			w = w.replaceAll("[1-9]", "0");
			w = w.replaceAll("\\(", "-LRB-");
			w = w.replaceAll("\\)", "-RRB-");
			w = w.replaceAll("\\[", "-LSB-");
			w = w.replaceAll("\\]", "-RSB-");
			w = w.replaceAll("\\{", "-LCB-");
			w = w.replaceAll("\\}", "-RCB-");

			String slClue = getSubjectivityClue(dg.nodes[i], subjLex);

			if(slClue != null) out.append("(#b_"+slClue+")");
			out.append("("+w+")");
			if(slClue != null) out.append("(#e_"+slClue+")");
		}
		out.append(")");
		return out.toString();
	}

	/**
	 * Same bracketed form over POS tags, "(BOP (tag)...)"; only round brackets are escaped here.
	 */
	private static String posRepr(DepGraph dg) {
		StringBuilder out = new StringBuilder();
		out.append("(BOP ");
		for(int i=1; i<dg.nodes.length; i++) {
			String w = dg.nodes[i].pos;
			w = w.toLowerCase();
			w = w.replaceAll("\\(", "-LRB-");
			w = w.replaceAll("\\)", "-RRB-");

			out.append("("+w+")");
		}
		out.append(")");
		return out.toString();		
	}

	/**
	 * Writes one line per sentence: a label, then the word, POS, dependency and constituent
	 * strings, each after "|BT|", and a closing "|ET|". Without polarity the label is +1 or -1.
	 * With binary polarity an objective sentence is 0 and a subjective one is pol+2, so 3 for
	 * positive, 1 for negative and 2 otherwise. With multiclass it joins +, 0 and - for each flag
	 * set, e.g. "+-" when hasPos and hasNeg are both set.
	 */
	public static void tkOutput(String[] argv)
	{
		boolean usePolarity = Boolean.parseBoolean(argv[1]);
		boolean multiclass = Boolean.parseBoolean(argv[2]);
		if(!usePolarity && multiclass) throw new RuntimeException("illegal setting");

		String fileName = argv[3];
		String testsetFilelist = argv[4];
		String synsemFileName = argv[5];
		String constFileName = argv[6];
		String tkTrainOutputFile = argv[7];
		String tkTestOutputFile = argv[8];
		String pbDir = argv[9];
		String nbDir = argv[10];
		String subjLexFile = argv[11];

		try
		{
			HashSet<String> testsetFiles = new HashSet<String>();
			BufferedReader tsbr = new BufferedReader(new FileReader(testsetFilelist));
			String line = tsbr.readLine();
			while(line != null)
			{
				line = line.trim();
				testsetFiles.add(line);
				line = tsbr.readLine();
			}

			BufferedReader br = new BufferedReader(new FileReader(fileName));
			PrintWriter pwTrain = new PrintWriter(new FileWriter(tkTrainOutputFile));
			PrintWriter pwTest = new PrintWriter(new FileWriter(tkTestOutputFile));
			// Constituent parses, one line per sentence in corpus order.
			BufferedReader cbr = new BufferedReader(new FileReader(constFileName));
			Scanner sc = new Scanner(new File(synsemFileName));
			LexicalDB propBank = new LexicalDB(pbDir);
			LexicalDB nomBank = new LexicalDB(nbDir);
			SubjectivityLexicon subjLex = new SubjectivityLexicon(subjLexFile);
			// Chosen by each <DOC line, so a document header must come before the first sentence.
			PrintWriter pw = null;

			while(true) {
				line = br.readLine();
				if(line==null) break;
				String docname=null;
				if(line.startsWith("<DOC")) {
					docname = line.substring("<DOC name=\"database.mpqa.2.0/docs/".length(), line.length() - 3);
					if(testsetFiles.contains(docname))
						pw = pwTest;
					else pw = pwTrain;
					line = br.readLine();
				}
				if(!line.startsWith("<SUBJ"))
					throw new RuntimeException("bug");
				boolean isSubjective = line.startsWith("<SUBJ subj=\"true\"");

				boolean hasPos=false;
				boolean hasNeg=false;
				boolean hasNeu=false;

				int pol=0;
				if(isSubjective && usePolarity) {
					if(line.contains("pol=\"positive\"") || line.contains("pol=\"uncertain-positive\""))
						pol = +1;
					else if(line.contains("pol=\"negative\"") || line.contains("pol=\"uncertain-negative\""))
						pol = -1;

					if(multiclass) {
						if(line.contains("hasPos=\"true\"")) hasPos=true;
						if(line.contains("hasNeg=\"true\"")) hasNeg=true;
						if(line.contains("hasNeu=\"true\"")) hasNeu=true;
					}
				}
				ArrayList<String> sen = readSentence(br);
				Triple<DepGraph,DepGraph,List<PAStructure>> g = CoNLL2008Format.readNextGraph(sc);
				// The graph and the parse line are read before any skip, keeping both streams
				// aligned with the corpus.
				String constRepr = cbr.readLine();

				// Only training output is filtered, dropping sentences whose graph branches more
				// than 8 ways or whose parse line reads "(S0 FAILED)"; the test file keeps every
				// sentence.
				if(pw == pwTrain && isStrangeGraph(g.first)) continue;
				if(pw == pwTrain && constRepr.equals("(S0 FAILED)")) continue;

				if(!usePolarity) {
					if(isSubjective) pw.print("+1");
					else pw.print("-1");
				}
				else
				{
					if(!multiclass) {
						if(!isSubjective) pw.print("0");
						else pw.print((pol+2));
					} else {
						if(hasPos) pw.print("+");
						if(hasNeu) pw.print("0");
						if(hasNeg) pw.print("-");						
					}
				}
				String bowRepr = bowRepr(g.first, subjLex);
				pw.print(" |BT| "+bowRepr);

				String posRepr = posRepr(g.first);

				String depRepr = Linearizer.linearize1(g.first, true);
				pw.println(" |BT| "+posRepr+" |BT| "+depRepr+" |BT| "+constRepr+" |ET|");
			}
			pwTrain.close();
			pwTest.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Both flags must be true. Each subjective sentence is written into the pos, neu and neg
	 * subfolders of its split for each flag it carries, so one sentence can appear in several
	 * folders under the same number.
	 */
	public static void dirs(String[] argv)
	{
		boolean usePolarity = Boolean.parseBoolean(argv[1]);
		boolean multiclass = Boolean.parseBoolean(argv[2]);
		if(!usePolarity || !multiclass) throw new RuntimeException("illegal setting");

		String fileName = argv[3];
		String testsetFilelist = argv[4];
		String trainOutDir = argv[5];
		String testOutDir = argv[6];

		// mkdir results are not checked, so folders that already exist are reused.
		try
		{
			(new File(trainOutDir)).mkdir();
			(new File(trainOutDir+"/pos")).mkdir();
			(new File(trainOutDir+"/neu")).mkdir();
			(new File(trainOutDir+"/neg")).mkdir();
			(new File(testOutDir)).mkdir();
			(new File(testOutDir+"/pos")).mkdir();
			(new File(testOutDir+"/neu")).mkdir();
			(new File(testOutDir+"/neg")).mkdir();


			HashSet<String> testsetFiles = new HashSet<String>();
			BufferedReader tsbr = new BufferedReader(new FileReader(testsetFilelist));
			String line = tsbr.readLine();
			while(line != null)
			{
				line = line.trim();
				testsetFiles.add(line);
				line = tsbr.readLine();
			}
			tsbr.close();

			BufferedReader br = new BufferedReader(new FileReader(fileName));
			int count = 0;

			String outDir = null;
			while(true) {
				line = br.readLine();
				if(line==null) break;
				String docname=null;
				if(line.startsWith("<DOC")) {
					docname = line.substring("<DOC name=\"database.mpqa.2.0/docs/".length(), line.length() - 3);
					if(testsetFiles.contains(docname))
						outDir = testOutDir;
					else outDir = trainOutDir;
					line = br.readLine();
				}
				// Counts every sentence, objective ones included, so the file numbers have gaps
				// and are the sentence's 1-based position in the corpus.
				count++;
				if(!line.startsWith("<SUBJ"))
					throw new RuntimeException("bug");
				boolean isSubjective = line.startsWith("<SUBJ subj=\"true\"");

				boolean hasPos=false;
				boolean hasNeg=false;
				boolean hasNeu=false;

				int pol=0;
				if(isSubjective && usePolarity) {
					if(line.contains("pol=\"positive\"") || line.contains("pol=\"uncertain-positive\""))
						pol = +1;
					else if(line.contains("pol=\"negative\"") || line.contains("pol=\"uncertain-negative\""))
						pol = -1;

					if(multiclass) {
						if(line.contains("hasPos=\"true\"")) hasPos=true;
						if(line.contains("hasNeg=\"true\"")) hasNeg=true;
						if(line.contains("hasNeu=\"true\"")) hasNeu=true;
					}
				}
				ArrayList<String> sen = readSentence(br);				

				if(usePolarity && multiclass) {
					if(hasPos) printSentenceToFile(outDir+"/pos/"+count, sen);
					if(hasNeu) printSentenceToFile(outDir+"/neu/"+count, sen);
					if(hasNeg) printSentenceToFile(outDir+"/neg/"+count, sen);
				}				
			}
			br.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Writes the tokens with a trailing space each, then a newline, replacing any existing file.
	 */
	private static void printSentenceToFile(String file, ArrayList<String> tokens) throws IOException {
		PrintWriter pw = new PrintWriter(new FileWriter(file));
		for(String s : tokens) pw.print(s+" ");
		pw.println();
		pw.close();
	}

	/**
	 * True when the graph's getMaxBranching result exceeds 8.
	 */
	private static boolean isStrangeGraph(DepGraph dg) {
		int n = dg.getMaxBranching();
		return n > 8;
	}

	/**
	 * Prints, for each token, its one-entry SUBJ score minus the empty-vector bias, the same
	 * measure as printWeights.
	 */
	private static void printWeightsInSentence(ArrayList<String> sen, SymbolEncoder enc, Classifier<SparseVector,Integer> cl) {

		SparseVector sv = new SparseVector();
		ArrayList<Integer> range = new ArrayList<Integer>();
		range.add(SUBJ);
		range.add(NO_SUBJ);
		double[] scores = new double[2];
		cl.computeScoresRestricted(new SparseVector(), range, scores);
		double bias = scores[0];
		System.out.println("bias = " + bias);
		ArrayList<DoubleObjPair<String>> l = new ArrayList<DoubleObjPair<String>>();
		sv.index = 1;		
		sv.values[0] = 1;
		for(String s : sen)
		{
			sv.keys[0] = enc.encode(s);
			cl.computeScoresRestricted(sv, range, scores);
			System.out.println(s + "\t" + (scores[0]-bias));
		}

	}

	/**
	 * Classifies each line from standard input, split on single spaces, and prints "true" or
	 * "false". Reading stops at end of input or the first empty line. With no graph passed,
	 * representSentence adds unigram features only.
	 */
	public static void run(String[] argv)
	{
		String modelName = argv[1];
		boolean printWeights=false;
		if(argv.length>2) printWeights = Boolean.parseBoolean(argv[2]);
		try
		{
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(modelName));
			SymbolEncoder enc = (SymbolEncoder)ois.readObject();
			Classifier<SparseVector,Integer> cl = (Classifier<SparseVector,Integer>)ois.readObject();
			SubjectivityLexicon subjLex = null;
			if(USE_SUBJLEX)
			{
				// Read only when USE_SUBJLEX holds; the objects must be read in the order train_cv
				// wrote them.
				subjLex = (SubjectivityLexicon)ois.readObject();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			String line = br.readLine();
			while(line != null)
			{
				line = line.trim();
				if(line.equals("")) break;
				String[] ts = line.split(" ");
				ArrayList<String> sen = new ArrayList<String>();
				for(String t:ts) sen.add(t);
				SparseVector sv = representSentence(sen, null, null, null, null, false, subjLex, enc);

				normalize2(sv);
				int guess = cl.classify(sv);
				System.out.println(guess==SUBJ ? "true" : "false");
				// sen was normalized in place by representSentence, so the weights are printed for
				// the lowercased, digit-mapped tokens.
				if(printWeights) printWeightsInSentence(sen, enc, cl);
				line = br.readLine();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Any first argument other than the five mode flags throws.
	 */
	public static void main(String[] argv) {
		if(argv[0].equals("-cv"))
		{
			train_cv(argv);
		}
		else if(argv[0].equals("-tk"))
		{
			tkOutput(argv);
		}
		else if(argv[0].equals("-run"))
		{
			run(argv);
		}
		else if(argv[0].equals("-dirs"))
		{
			dirs(argv);
		}
		else if(argv[0].equals("-printSentences"))
		{
			printSentences(argv);
		}
		else
			throw new RuntimeException("illegal parameters");
	}

	/**
	 * Builds the token list from nodes 1 onward so each token lines up with its graph node, then
	 * passes the graph so lexicon clues are added; the vector is normalized as in training before
	 * classify.
	 */
	public static boolean classifySentence(SubjectivityLexicon sl, Triple<DepGraph, DepGraph, List<PAStructure>> tr, Classifier<SparseVector, Integer> cl, SymbolEncoder enc) throws IOException {
		ArrayList<String> sen = new ArrayList<>();
		for(int i=1;i<tr.first.nodes.length;i++) {
			sen.add(tr.first.nodes[i].word);
		}
		SparseVector sv = BOWSubjSentClassifier.representSentence(sen, tr, null, null, null, false, sl,
						enc);
		normalize2(sv);
	int guess = cl.classify(sv);
	return guess == BOWSubjSentClassifier.SUBJ;
	}

}
