/*
 * Trains, cross-validates, evaluates and applies a token sequence labeler whose labels are read as
 * IOB2 spans. Input is tab-separated, one token per line, and a blank line ends each sentence;
 * each sentence becomes an encoded Sentence and Labeling through a word SymbolEncoder and a label
 * SymbolEncoder. Training builds a SeqLabelingDefinition from a feature template set, the sorted
 * label codes seen and the label decoder, and passes it to a learner from AlgorithmFactory. It
 * then serializes the classifier and both encoders as a TaggingModel. The other modes load that
 * model, classify sentences one-best or k-best, and score predictions by converting labelings to
 * annotation spans with toAnnotationLayer.
 */
package se.evsavia.cs.nlp.opinions;

import gnu.trove.TIntHashSet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import se.evsavia.cs.nlp.nlputils.annotations.AnnotationLayer;
import se.evsavia.cs.nlp.nlputils.annotations.Span;
import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.CollectionUtils;
import se.evsavia.cs.nlp.nlputils.core.DoubleObjPair;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.ml_long.AlgorithmFactory;
import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.LearningAlgorithm;
import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;
import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;

public class SeqLabeler {
	
	/**
	 * Passed to every FeatureTemplateSet built here, in both train and cv, so training and
	 * cross-validation use the same setting.
	 */
	private static final int NBITS_FEATURE_DATA = 58;
	
	/**
	 * argv[0] holds the mode flag, so arguments start at index 1: training file, template file,
	 * model output path, second-order flag, cost type, method name and method arguments; fewer
	 * than eight entries throws ArrayIndexOutOfBoundsException before any work.
	 */
	public static void train(String [] argv) throws IOException {
		System.out.println(Arrays.toString(argv));
		String trainingFile = argv[1];
		String templateFile = argv[2];
		String modelFile = argv[3];
		boolean secondOrder = Boolean.parseBoolean(argv[4]);
		int costType = Integer.parseInt(argv[5]);
		String methodName = argv[6];
		String methodArgs = argv[7];
		
		FeatureTemplateSet fe = new FeatureTemplateSet(Ax.readFile(templateFile), NBITS_FEATURE_DATA);
		SymbolEncoder wordEncoder = new SymbolEncoder();
		SymbolEncoder labelEncoder = new SymbolEncoder();
		// The outside symbol must be the first one encoded in both encoders.
		int outsideEnc = labelEncoder.encode("<OUTSIDE>");
		// Fails fast, before any data is read, if the first code handed out on a fresh encoder is
		// not 1.
		if (outsideEnc != 1) {
			throw new RuntimeException("outsideEnc != 1");
		}
		if (wordEncoder.encode("<OUTSIDE>") != 1) {
			throw new RuntimeException("outsideEnc != 1");
		}
		
		// Reading the file encodes every word and label it contains, so both encoders grow here;
		// the label range is taken from this same data.
		ArrayList<Pair<Sentence, Labeling>> trainingSet = readLabeledFile(trainingFile, wordEncoder, labelEncoder);
		int [] range = getLabelRange(trainingSet);
		// Freezing comes after all training data is read, so the code tables stored in the model
		// cover exactly the training vocabulary and label set.
		wordEncoder.freeze();
		labelEncoder.freeze();
		
		SeqLabelingDefinition def = new SeqLabelingDefinition(fe, secondOrder, range, labelEncoder.inverse(), costType);
		
		LearningAlgorithm method = new AlgorithmFactory<Sentence,Labeling>().create(methodName, methodArgs);
		
		Classifier<Sentence,Labeling> cl = method.train(def, trainingSet);
		
		// Drops this method's reference to the training data before the model is built and
		// written.
		trainingSet = null;
		TaggingModel tm = new TaggingModel(cl, labelEncoder, wordEncoder, def);
		// Plain Java serialization; loadModel reads the object back and casts it to TaggingModel,
		// so every class the model holds must stay serializable and compatible.
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(modelFile));
		oos.writeObject(tm);
		oos.close();
	}
	
	/**
	 * Collects tab-split rows until a line that is empty after trimming, then encodes them as one
	 * sentence and its labels. Example: "a\tX", "b\tY", "" yields a two-token pair. Consecutive
	 * blank lines yield an empty sentence. At end of stream it returns null, so rows read after
	 * the last blank line are discarded.
	 */
	private static Pair<Sentence,Labeling> readLabeledSentence(BufferedReader br, SymbolEncoder wordEncoder, SymbolEncoder labelEncoder) throws IOException {
		ArrayList<String []> sen = new ArrayList<String []>();
		String line = br.readLine();
		while (line != null) {
			line = line.trim();
			if (line.equals("")) {
				Sentence senc = new Sentence(sen, wordEncoder);
				Labeling lenc = new Labeling(sen, labelEncoder);
				
				return new Pair<Sentence,Labeling>(senc,lenc);
			} else {
				String [] ss = line.split("\t");
				sen.add(ss);
			}
			line = br.readLine();
		}
		return null;
	}
	
	/**
	 * Any name ending in "gz", not only ".gz", is opened through GZIPInputStream; text is decoded
	 * with the platform default charset. Sentences are read until readLabeledSentence returns
	 * null.
	 */
	private static ArrayList<Pair<Sentence,Labeling>> readLabeledFile(String file, SymbolEncoder wordEncoder, SymbolEncoder labelEncoder) throws IOException {
		InputStream is;
		if (file.endsWith("gz")) {
			is = new GZIPInputStream(new FileInputStream(file));
		} else {
			is = new FileInputStream(file);
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		ArrayList<Pair<Sentence,Labeling>> fullSet = new ArrayList<Pair<Sentence,Labeling>>();
		Pair<Sentence,Labeling> sen = readLabeledSentence(br, wordEncoder, labelEncoder);
		while (sen != null) {
			fullSet.add(sen);
			sen = readLabeledSentence(br, wordEncoder, labelEncoder);
		}
		br.close();
		return fullSet;
	}
	
	/**
	 * Returns the distinct label codes of all labelings in ascending order; duplicates collapse in
	 * the set. Example: labelings {3,1,3} and {2,1} give [1,2,3].
	 */
	private static int [] getLabelRange(ArrayList<Pair<Sentence, Labeling>> s) {
		TIntHashSet labelSet = new TIntHashSet();
		for (Pair<Sentence, Labeling> p : s) {
			for (int l : p.right.labels) {
				labelSet.add(l);
			}
		}
		int [] range = labelSet.toArray();
		Arrays.sort(range);
		return range;
	}
	
	/**
	 * Same argument layout as train, except that argv[3] is the fold count. Returns six running
	 * sums over every test sentence of every fold, in the slot order used by evalIOB, for the
	 * caller to turn into precision and recall.
	 */
	public static double [] cv(String [] argv) throws IOException {
		String trainingFile = argv[1];
		String templateFile = argv[2];
		int nFolds = Integer.parseInt(argv[3]);
		boolean secondOrder = Boolean.parseBoolean(argv[4]);
		int costType = Integer.parseInt(argv[5]);
		String methodName = argv[6];
		String methodArgs = argv[7];
		
		FeatureTemplateSet fe = new FeatureTemplateSet(Ax.readFile(templateFile), NBITS_FEATURE_DATA);
		SymbolEncoder wordEncoder = new SymbolEncoder();
		SymbolEncoder labelEncoder = new SymbolEncoder();
		int outsideEnc = labelEncoder.encode("<OUTSIDE>");
		if (outsideEnc != 1) {
			throw new RuntimeException("outsideEnc != 1");
		}
		if (wordEncoder.encode("<OUTSIDE>") != 1) {
			throw new RuntimeException("outsideEnc != 1");
		}
		
		ArrayList<Pair<Sentence, Labeling>> fullSet = readLabeledFile(trainingFile, wordEncoder, labelEncoder);
		// The fixed seed makes the shuffle, and so the fold assignment, repeat across runs.
		Collections.shuffle(fullSet, new Random(0));
		
		// Freezing after reading the whole file means training and test folds share one code
		// table, including words found only in a test fold.
		wordEncoder.freeze();
		labelEncoder.freeze();
		ArrayList<String> labelDecoder = labelEncoder.inverse();
		
		double [] stats = new double [6];
		
		AlgorithmFactory.setVerbosity(0);
		
		// Each pass trains a fresh learner on the other folds and adds its test-fold scores into
		// the same stats array.
		for (int i=0; i<nFolds; i++) {
			ArrayList<Pair<Sentence,Labeling>> trs = new ArrayList<Pair<Sentence,Labeling>>();
			ArrayList<Pair<Sentence,Labeling>> tes = new ArrayList<Pair<Sentence,Labeling>>();
			CollectionUtils.cvSplit(fullSet, trs, tes, nFolds, i);
			
			// The label range is taken from the training part of the fold only.
			int [] range = getLabelRange(trs);
			
			// Rebuilt per fold because the range can differ between folds.
			SeqLabelingDefinition def = new SeqLabelingDefinition(fe, secondOrder, range, labelEncoder.inverse(), costType);
			
			LearningAlgorithm method = new AlgorithmFactory<Sentence,Labeling>().create(methodName, methodArgs);
			
			Classifier<Sentence,Labeling> cl = method.train(def, trs);
			
			for (Pair<Sentence,Labeling> p : tes) {
				Sentence senc = p.left;
				Labeling lenc = p.right;
				Labeling yhat = cl.classify(senc);
				evalIOB(labelDecoder, lenc, yhat, stats);
			}
		}
		
		return stats;
	}
	
	/**
	 * Any failure while reading or casting is printed and rethrown as an IOException carrying only
	 * the message; the stream is closed on both paths.
	 */
	public static TaggingModel loadModel(String fileName) throws IOException {
		InputStream is = Ax.openFileStream(fileName);
		ObjectInputStream ois = new ObjectInputStream(is);
		try {
			TaggingModel tm = (TaggingModel) ois.readObject();
			ois.close();
			return tm;
		} catch (Exception e) {
			e.printStackTrace();
			ois.close();
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * For each labeled position, prints that token's input columns, each followed by a tab, then
	 * the decoded label; a blank line closes the sentence. tokens needs at least as many rows as
	 * the labeling has labels.
	 */
	public static void printSentence(TaggingModel model, ArrayList<String[]> tokens, Labeling labeling) {
		for (int i=0; i<labeling.labels.length; i++) {
			for (String t : tokens.get(i)) {
				System.out.print(t+"\t");
			}
			String lbl = model.labelDecoder.get(labeling.labels[i]);
			System.out.println(lbl);
		}
		System.out.println();
	}
	
	/**
	 * Prints one tab-separated line per token:
	 * Column 1: "!" if the predicted label differs from the true one.
	 * Column 2: "U" if the first feature of the token is 0.
	 * Column 3: the first column of the token.
	 * Column 4: the true label.
	 * Column 5: the predicted label.
	 */
	public static void printSentenceErrors(TaggingModel model, ArrayList<String[]> tokens, Sentence x, Labeling y, Labeling yhat) {
		for (int i=0; i<y.labels.length; i++) {
			if (y.labels[i] != yhat.labels[i]) {
				System.out.print("!");
			}
			System.out.print("\t");
			// A zero first feature is the same test that eval uses to count a token as unseen.
			if (x.features[i][0]==0) {
				System.out.print("U");
			}
			System.out.print("\t");
			System.out.print(tokens.get(i)[0]);
			System.out.print("\t");
			System.out.print(model.labelDecoder.get(y.labels[i]));
			System.out.print("\t");
			System.out.print(model.labelDecoder.get(yhat.labels[i]));
			System.out.println();
		}
		System.out.println();
	}

	/**
	 * Converts an IOB2 sequence labeling to a layer of annotations. 
	 */
	static AnnotationLayer toAnnotationLayer(ArrayList<String> dict, Labeling y) {
		// Scans labels left to right, holding at most one open span; span ends are exclusive.
		// Example: O B-POS I-POS I-NEG O gives POS over [1,3) and NEG over [3,4), because I-NEG
		// does not continue the open POS span.
		AnnotationLayer l = new AnnotationLayer();
		Span current = null;
		for (int i=0; i<y.labels.length; i++) {
			String lbl = dict.get(y.labels[i]);
			// "O" closes the open span at this position; labels that are neither "O" nor start
			// with "B-" or "I-" leave the open span unchanged.
			if (lbl.equals("O") && current != null) {
				current.tokenEnd = i;
				current = null;
			}
			// A new span starts on any "B-" label, or on an "I-" label with no open span or with a
			// different type than the open one; an "I-" of the same type just extends the open
			// span.
			if (lbl.startsWith("B-") || 
					(lbl.startsWith("I-") && (current == null || !lbl.equals("I-"+current.label)))) {
				if (current != null) {
					current.tokenEnd = i;
				}
				current = new Span();
				current.tokenStart = i;
				// MIN_VALUE marks the span as still open until a later label or the end of the
				// sentence closes it.
				current.tokenEnd = Integer.MIN_VALUE;
				current.label = lbl.substring(2);
				l.add(current);
			}
		}
		// A span still open at the end runs to the sentence length.
		if (current != null) {
			current.tokenEnd = y.labels.length;
		}
		// Any span left with a negative start or end prints both layers and aborts.
		for (Span s : l) {
			if (s.tokenStart < 0 || s.tokenEnd < 0) {
				System.out.println("y = " + y);
				System.out.println("l = " + l);
				throw new RuntimeException("!!!");
			}
		}
		// start and end are copied from the token indexes, so the layer's offsets are token
		// positions rather than character positions.
		for (Span s : l) {
			s.start = s.tokenStart;
			s.end = s.tokenEnd;
		}
		return l;
	}

    /**
     * Converts gold and predicted labelings to span layers and adds slots 3 to 8 of compareApprox
     * into scores[0..5]. It adds rather than overwrites, so callers accumulate over sentences;
     * scores needs at least six entries.
     */
    static void evalIOB(ArrayList<String> dict, Labeling y, Labeling yhat, double [] scores) {
    	AnnotationLayer l1 = toAnnotationLayer(dict, y);
    	AnnotationLayer l2 = toAnnotationLayer(dict, yhat);

    	double [] comp = l1.compareApprox(l2);
    	scores[0] += comp[3]; // hard correct
    	scores[1] += comp[4]; // hard guessed
    	scores[2] += comp[5]; // hard in gold
    	scores[3] += comp[6]; // soft guess correct
    	scores[4] += comp[7]; // soft in gold correct
    	scores[5] += comp[8]; // overlap sum
    }

	/**
	 * Tags sentences from standard input. Outputs each word along with its label on one
	 * line, with a blank line inbetween sentences. Tagging time and speed are
	 * printed to standard error at the end.
	 */
	public static void tagStdin(TaggingModel model) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		long t0 = System.currentTimeMillis();
		int nWords = 0;
		String line = br.readLine(); 
		ArrayList<String []> sen = new ArrayList<String []>();
		while (line != null) {
			line = line.trim();
			// A blank line ends a sentence; rows after the last blank line are never tagged.
			if (line.equals("")) {
				Sentence senc = new Sentence(sen, model.inEncoder);
				
				Labeling yhat = model.cl.classify(senc);
				nWords += yhat.labels.length;
				
				printSentence(model, sen, yhat);
				
				// The row list is reused for the next sentence only after the current one has been
				// tagged and printed.
				sen.clear();
			} else {
				String [] ss = line.split("\t");
				sen.add(ss);
			}
			line = br.readLine(); 
		}
		System.out.flush();
		// Closes standard output, so nothing more can be printed there after this call.
		System.out.close();
		long t1 = System.currentTimeMillis();
		System.err.println("Tagging time: " + (t1-t0) + " ms.");
		System.err.println(1000.0*nWords/(t1-t0) + " words/sec.");
	}
	
	/**
	 * Tags the sentences of a labeled test file and prints, for each token, the
	 * true and the predicted label, marking errors. Tagging time and speed are
	 * printed to standard error at the end.
	 */
	public static void debug(String [] argv) {
		String modelFile = argv[1];
		String testFile = argv[2];
		try {
			TaggingModel model = loadModel(modelFile);
			// Read through FileReader, so the test file is not gunzipped.
			BufferedReader br = new BufferedReader(new FileReader(testFile));
			long t0 = System.currentTimeMillis();
			int nWords = 0;
			String line = br.readLine(); 
			ArrayList<String []> sen = new ArrayList<String []>();
			while (line != null) {
				line = line.trim();
				if (line.equals("")) {
					Sentence senc = new Sentence(sen, model.inEncoder);
					// Gold labels are encoded with the model's own label encoder, so they compare
					// directly with predicted codes.
					Labeling lenc = new Labeling(sen, model.outEncoder);
					
					Labeling yhat = model.cl.classify(senc);
					nWords += yhat.labels.length;
					
					printSentenceErrors(model, sen, senc, lenc, yhat);
					
					sen.clear();
				} else {
					String [] ss = line.split("\t");
					sen.add(ss);
				}
				line = br.readLine(); 
			}
			br.close();
			System.out.flush();
			System.out.close();
			long t1 = System.currentTimeMillis();
			System.err.println("Tagging time: " + (t1-t0) + " ms.");
			System.err.println(1000.0*nWords/(t1-t0) + " words/sec.");
		} catch (Exception e) {
			// Errors are printed here and not passed back to main.
			e.printStackTrace();
		}
	}
	
	/**
	 * argv[1] is the model path; sentences come from standard input.
	 */
	private static void tag(String [] argv) {
		try {
			TaggingModel tm = loadModel(argv[1]);
			tagStdin(tm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each stdin sentence, prints the words separated by spaces and the gold spans as
	 * label,start,end. Then, for each candidate, it prints the rank, score, six stats and spans,
	 * and closes with "---". Totals add only the stats of the candidate with the lowest error per
	 * sentence, so the closing scores describe the best choice among the k candidates.
	 */
	private static void tagKBest(String [] argv) {
		try {
			TaggingModel model = loadModel(argv[1]);
			
			int k = Integer.parseInt(argv[2]);
			Labeling [] results = new Labeling [k];
			double [] scores = new double [k];
			SparseVector [] reps = new SparseVector[k];
			
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			long t0 = System.currentTimeMillis();
			int nWords = 0;
			
			double [] stats = new double[6];
			
			int [] positionHist = new int [k];
			
			String line = br.readLine(); 
			ArrayList<String []> sen = new ArrayList<String []>();
			while (line != null) {
				line = line.trim();
				if (line.equals("")) {
					for (int i=0; i<sen.size(); i++) {
						if (i > 0) {
							System.out.print(" ");
						}
						System.out.print(sen.get(i)[0]);
					}
					System.out.println();
					
					
					Sentence senc = new Sentence(sen, model.inEncoder);
					Labeling lenc = new Labeling(sen, model.outEncoder);
					
					AnnotationLayer goldLayer = toAnnotationLayer(model.labelDecoder, lenc);
					for (int j=0; j<goldLayer.spans.size(); j++) {
						if (j > 0) {
							System.out.print(" ");
						}
						Span s = goldLayer.spans.get(j);
						System.out.print(""+s.label+","+s.tokenStart+","+s.tokenEnd);
					}
					System.out.println();
					
					// Fills results, scores and reps from index 0 and returns how many candidates
					// were found, at most k.
					int nfound = model.cl.nbest(k, senc, results, scores, reps);
					
					nWords += results[0].labels.length;
					
					double minErr = Double.POSITIVE_INFINITY;
					double [] best = null;
					int minErrPos = -1;
					
					for (int i=0; i<nfound; i++) {
						System.out.println(i);
						System.out.println(scores[i]);
						
						double [] senStats = new double[6];
						evalIOB(model.labelDecoder, lenc, results[i], senStats);
						
						// Error counts guesses not softly correct plus gold spans not softly
						// found. Example: 2 guessed with soft score 1.5, and 2 in gold with 1
						// found, give 0.5 + 1 = 1.5. The strict comparison keeps the earliest rank
						// on ties.
						double propGuessWrong = senStats[1]-senStats[3];
						double propNotFound = senStats[2]-senStats[4];
						double err = propGuessWrong+propNotFound;
						if (err < minErr) {
							minErr = err;
							best = senStats;
							minErrPos = i;
						}
						
						for (int j=0; j<6; j++) {
							if (j > 0) {
								System.out.print(" ");
							}
							System.out.print(senStats[j]);
						}
						System.out.println();
						
						AnnotationLayer layer = toAnnotationLayer(model.labelDecoder, results[i]);
						for (int j=0; j<layer.spans.size(); j++) {
							if (j > 0) {
								System.out.print(" ");
							}
							Span s = layer.spans.get(j);
							System.out.print(""+s.label+","+s.tokenStart+","+s.tokenEnd);
						}
						System.out.println();
					}
					
					System.out.println("---");
					for (int i=0; i<best.length; i++) {
						stats[i] += best[i];
					}
					// Counts how often each rank held the lowest-error candidate.
					positionHist[minErrPos]++;
					
					sen.clear();
				} else {
					String [] ss = line.split("\t");
					sen.add(ss);
				}
				line = br.readLine(); 
			}
			System.out.flush();
			System.out.close();
			long t1 = System.currentTimeMillis();
			
			System.err.println(Viterbi.countPops);
			System.err.println(Viterbi.countRedundantPops);
			
			System.err.println("Tagging time: " + (t1-t0) + " ms.");
			System.err.println(1000.0*nWords/(t1-t0) + " words/sec.");
			
			double nCorrectSpans = stats[0];
			double nGuesses      = stats[1];
			double nInGold       = stats[2];
			double propGuessCorrect = stats[3];
			double propFoundCorrect = stats[4];
			double nOverlap = stats[5];
			
			// Hard precision counts exact span matches per guess, and recall counts them per gold
			// span. F1 is their harmonic mean. Example: p = 0.5 and r = 1 give 2*0.5/1.5 = 0.667.
			double pHard = nCorrectSpans  / nGuesses;
			double rHard = nCorrectSpans  / nInGold;
			double fHard = 2*pHard*rHard/(pHard+rHard);
			
			double pSoft = propGuessCorrect / nGuesses;
			double rSoft = propFoundCorrect / nInGold;
			double fSoft = 2*pSoft*rSoft/(pSoft+rSoft);
			
			double pOver = nOverlap / nGuesses;
			double rOver = nOverlap / nInGold;
			double fOver = 2*pOver*rOver/(pOver+rOver);
			
			System.err.println("Hard: p = " + pHard + ", r = " + rHard + ", f1 = " + fHard);
			System.err.println("Soft: p = " + pSoft + ", r = " + rSoft + ", f1 = " + fSoft);
			System.err.println("Overlap: p = " + pOver + ", r = " + rOver + ", f1 = " + fOver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the token rows in a list, classifies once and returns the predicted spans in token
	 * offsets.
	 */
	public static AnnotationLayer tagSentence(TaggingModel model, String [][] words) {
		ArrayList<String []> sen = new ArrayList<String []>();
		for (String [] s : words) {
			sen.add(s);
		}
		Sentence senc = new Sentence(sen, model.inEncoder);
		Labeling yhat = model.cl.classify(senc);
		return toAnnotationLayer(model.labelDecoder, yhat);
	}
	
	/**
	 * For k above 1, returns up to k pairs of score and span layer in the order nbest returns
	 * them. For k of 1 or less, it returns the single classify result paired with score 0.
	 */
	public static ArrayList<DoubleObjPair<AnnotationLayer>> tagSentenceKBest(TaggingModel model, String [][] words, int k) {
		ArrayList<String []> sen = new ArrayList<String []>();
		for (String [] s : words) {
			sen.add(s);
		}
		Sentence senc = new Sentence(sen, model.inEncoder);
		
		if (k > 1) {
			Labeling [] results = new Labeling [k];
			double [] scores = new double [k];
			SparseVector [] reps = new SparseVector [k];
			
			int nfound = model.cl.nbest(k, senc, results, scores, reps);
			
			ArrayList<DoubleObjPair<AnnotationLayer>> out = new ArrayList<DoubleObjPair<AnnotationLayer>>();
			for (int i=0; i<nfound; i++) {
				AnnotationLayer l = toAnnotationLayer(model.labelDecoder, results[i]);
				out.add(new DoubleObjPair<AnnotationLayer>(scores[i], l));	
			}
			return out;
		} else {
			Labeling y = model.cl.classify(senc);
			ArrayList<DoubleObjPair<AnnotationLayer>> out = new ArrayList<DoubleObjPair<AnnotationLayer>>();
			AnnotationLayer l = toAnnotationLayer(model.labelDecoder, y);
			out.add(new DoubleObjPair<AnnotationLayer>(0, l));
			return out;
		}
	}
	
	public static void eval(String [] argv) throws IOException {
		String modelName = argv[1];
		String evalFileName = argv[2];
		
		TaggingModel model = loadModel(modelName);
		
		// Reads through the same blank-line-terminated format as training, encoding with the
		// model's encoders.
		BufferedReader br = Ax.openFileReader(evalFileName);
		long t0 = System.currentTimeMillis();
		int nWords = 0;
		int nCorrect = 0;
		
		int nSeen = 0, nUnseen = 0, nSeenCorrect = 0, nUnseenCorrect = 0;
		int nAmb = 0, nUnamb = 0, nAmbCorrect = 0, nUnambCorrect = 0;
		
		double [] stats = new double[6];
		
		Pair<Sentence, Labeling> p = readLabeledSentence(br, model.inEncoder, model.outEncoder);
		while (p != null) {
			Sentence senc = p.left;
			Labeling lenc = p.right;

			Labeling yhat = model.cl.classify(senc);
			
			evalIOB(model.labelDecoder, lenc, yhat, stats);
			
			// Token accuracy compares codes position by position, using the predicted labeling's
			// length.
			for (int i=0; i<yhat.labels.length; i++) {
				if (yhat.labels[i] == lenc.labels[i]) {
					nCorrect++;
				}
				
				// A nonzero first feature counts the token as seen, and zero as unseen, matching
				// the "U" mark in printSentenceErrors.
				if (senc.features[i][0] != 0) {
					nSeen++;
					if (yhat.labels[i] == lenc.labels[i]) {
						nSeenCorrect++;
					}
				} else {
					nUnseen++;
					if (yhat.labels[i] == lenc.labels[i]) {
						nUnseenCorrect++;
					}
				}
			}
			nWords += lenc.labels.length;
			
			p = readLabeledSentence(br, model.inEncoder, model.outEncoder);
		}
		br.close();
		long t1 = System.currentTimeMillis();
		System.out.println("Tagging time: " + (t1-t0) + " ms.");
		System.out.println(1000.0*nWords/(t1-t0) + " words/sec.");
		
		System.out.println("Accuracy: " + nCorrect+"/" + nWords + " = " + ((double)nCorrect)/nWords);
		System.out.println();
		System.out.println("Accuracy (seen): " + nSeenCorrect+"/" + nSeen + " = " + ((double)nSeenCorrect)/nSeen);
		System.out.println("Accuracy (unseen): " + nUnseenCorrect+"/" + nUnseen + " = " + ((double)nUnseenCorrect)/nUnseen);
		System.out.println();
		System.out.println("Accuracy (ambig): " + nAmbCorrect+"/" + nAmb + " = " + ((double)nAmbCorrect)/nAmb);
		System.out.println("Accuracy (unambig): " + nUnambCorrect+"/" + nUnamb + " = " + ((double)nUnambCorrect)/nUnamb);
		
		System.out.println();
		
		double nCorrectSpans = stats[0];
		double nGuesses      = stats[1];
		double nInGold       = stats[2];
		double propGuessCorrect = stats[3];
		double propFoundCorrect = stats[4];
		
		double pHard = nCorrectSpans  / nGuesses;
		double rHard = nCorrectSpans  / nInGold;
		double fHard = 2*pHard*rHard/(pHard+rHard);
		
		double pSoft = propGuessCorrect / nGuesses;
		double rSoft = propFoundCorrect / nInGold;
		double fSoft = 2*pSoft*rSoft/(pSoft+rSoft);

		// The sums are whole counts stored as doubles, so the casts lose nothing.
		System.out.format("In gold: %d, guessed: %d, correct: %d.\n", (int)nInGold, (int)nGuesses, (int)nCorrectSpans);
		System.out.format("Hard: p = %f, r = %f, f1 = %f\n", pHard, rHard, fHard);
		System.out.format("Soft: p = %f, r = %f, f1 = %f\n", pSoft, rSoft, fSoft);
	}

	/**
	 * argv[0] selects the mode. An exception reaching here is printed and the process exits with
	 * status 1. An unknown mode only prints an error. The tag, kbest and debug modes catch their
	 * own exceptions, so their failures do not change the exit status.
	 */
	public static void main(String[] argv) {
		try {
			if (argv[0].equals("-train")) {
				train(argv);
			} else if (argv[0].equals("-tag")) {
				tag(argv);
			} else if (argv[0].equals("-kbest")) {
				tagKBest(argv);
			} else if (argv[0].equals("-debug")) {
				debug(argv);
			} else if (argv[0].equals("-eval")) {
				eval(argv);
			} else {
				System.err.println("Error: illegal mode " + argv[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
