/*
 * Command-line trainer and evaluator for two classifiers over opinion expressions: one predicts
 * polarity and one predicts intensity. train reads texts through LKReader and keeps those named in
 * a document list. It turns each expression not of type "os" into a binary sparse vector of hashed
 * string features: clue labels, words, tags and bigrams in the span, plus one token of context on
 * each side. It trains both models with the named algorithm and writes them, followed by the
 * encoder, to one object stream. test reads the three objects back in that order, classifies every
 * expression the same way and prints accuracies kept in static counters.
 */
package bririfen.polarity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import bririfen.io.LKReader;
import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;
import bririfen.io.MPQAText;

import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.ConfusionMatrix;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.ml_long.AlgorithmFactory;
import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.EncodedMulticlassDefinition;
import se.evsavia.cs.nlp.nlputils.ml_long.LearningAlgorithm;
import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;
import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;

public class BaselinePolarityClassifier
{
    /**
     * Integer class codes; the polarity and intensity ranges passed to EncodedMulticlassDefinition
     * in train are built from these, and getPolCode/getIntCode return -1 for anything outside
     * them.
     */
    public static final int NEUTRAL = 1;
    public static final int POSITIVE = 2;
    public static final int NEGATIVE = 3;
    public static final int BOTH = 4;
    
    private static final int LOW = 1;
    private static final int MEDIUM = 2;
    private static final int HIGH = 3;
    private static final int EXTREME = 4;

    
    /**
     * argv[0] chooses the mode; the remaining arguments are positional and read by train or test.
     */
    public static void main(String[] argv)
    {
        if (argv[0].equals("-train")) {
            train(argv);
        } else if (argv[0].equals("-test")) { 
            test(argv);
        } else throw new RuntimeException("!!!");
    }
    

    
    /**
     * Expects argv[1..6] as data directory, subjectivity lexicon file, document list, output model
     * file, algorithm name and algorithm argument string.
     */
    public static void train(String[] argv)
    {
        String dir = argv[1];
        String subjLexFile = argv[2];
        String docListFile = argv[3];
        String outModelFile = argv[4];
        String algName = argv[5];
        String algArgs = argv[6];

        //initializing algorithm input
        ArrayList<Pair<SparseVector,Integer>> polTS = new ArrayList<Pair<SparseVector,Integer>>();
        ArrayList<Pair<SparseVector,Integer>> intTS = new ArrayList<Pair<SparseVector,Integer>>();
        SymbolEncoder enc = new SymbolEncoder();       
        
        //extracting examples
        try
        {
            HashSet<String> selectedFiles = new HashSet<String>();
            Ax.readLines(docListFile, selectedFiles);
            
            LKReader r = new LKReader(dir, subjLexFile);
                        
            while (r.hasNext())
            {
                MPQAText text = r.next(); 
                // A listed entry may name either the full source or the source minus its first 23
                // characters; both forms are checked.
                String shortSource = text.source.substring(23);
                if (selectedFiles.contains(text.source) || selectedFiles.contains(shortSource))
                {                    
                    System.out.print(".");
                    System.out.flush();
                    // Appends one example per kept expression to both polTS and intTS, so the two
                    // lists stay the same length and order.
                    extractTrainingData(text, enc, polTS, intTS);
                }
            }

            System.out.println();

            
            //training polarity classifier
            AlgorithmFactory af = new AlgorithmFactory();
            // The factory builds the learner from its name and argument string; a second learner
            // is built the same way for intensity rather than reusing this one.
            LearningAlgorithm alg = af.create(algName, algArgs);
            
            int[] polRange = {NEUTRAL, POSITIVE, NEGATIVE, BOTH};
            EncodedMulticlassDefinition def = new EncodedMulticlassDefinition(polRange);
            Classifier<SparseVector,Integer> polCl = alg.train(def, polTS);
            // Drops this method's reference to the polarity examples once that model is trained,
            // before the intensity run.
            polTS = null;
            
            
            //training intensity classifier
            alg = af.create(algName, algArgs);
            
            int[] intRange = {LOW, MEDIUM, HIGH, EXTREME};
            def = new EncodedMulticlassDefinition(intRange);
            Classifier<SparseVector,Integer> intCl = alg.train(def, intTS);
            
            
            //saving models
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(outModelFile));
            
            // Write order is polarity model, intensity model, encoder; test reads them back in
            // exactly this order.
            oos.writeObject(polCl);
            oos.writeObject(intCl);
            
            if (enc != null) {
                enc.freeze();
                oos.writeObject(enc);
            }
            
            // Any exception in reading, training or writing is printed by the catch below and ends
            // training, which can leave the model file partly written.
            oos.close();
        }
        catch (Exception e) { e.printStackTrace(); }        
    }

    
    /**
     * For each sentence expression except type "os", computes the gold codes, builds the feature
     * vector, and adds it to polTS and a copy() of it to intTS. An unrecognised label gives code
     * -1, and that example is still added.
     */
    private static void extractTrainingData(MPQAText text, SymbolEncoder enc,
            ArrayList<Pair<SparseVector, Integer>> polTS,
            ArrayList<Pair<SparseVector, Integer>> intTS) throws IOException
    {
        for (MPQASentence sen : text.sentences)
        {
            for (MPQAExpression expr : sen.exprs)
            {                
                if (expr.type.equals("os"))     //expressions of type "os" are skipped
                    continue;                

                //gold labels
                int polCl = getPolCode(expr.polarity);
                int intCl = getIntCode(expr.intensity);

                //representing the example                
                SparseVector sv = represent(expr, enc);
                SparseVector sv1 = sv.copy();
                    // separate vector for the intensity training set
                
                //adding the example to train. sets
                polTS.add(new Pair<SparseVector, Integer>(sv, polCl));
                intTS.add(new Pair<SparseVector, Integer>(sv1, intCl));
            }
        }
    }

    
    
    /**
     * Number of tokens taken on each side of the span; 1 means only the immediate neighbours.
     */
    private static int LEFT_CONTEXT = 1;
    private static int RIGHT_CONTEXT = 1;

    private static final boolean USE_BIGRAMS = true;
    private static final boolean NORMALIZE_BY_NORM = false;
    private static final boolean SIMPLIFIED_SET = false; 
    
    
    /**
     * Requires one clue entry per graph node, indexed by node position, and throws otherwise. Each
     * span token adds its clue label (null becomes "0"), lowercased word, POS tag and a bigram
     * with the previous word. The first bigram uses "<SW>", and a closing one uses "<EW>": the
     * span "very good" yields bi:<SW>_:_very, bi:very_:_good and bi:good_:_<EW>.
     */
    public static SparseVector represent(MPQAExpression expr, SymbolEncoder enc)
    {
        SparseVector sv = new SparseVector();

        ArrayList<String> slClues = expr.containingSentence.slClues;
        DepGraph dg = expr.containingSentence.dg;
        
        if (slClues.size() != dg.nodes.length)
        {
            System.out.println("slClues.size = " + slClues.size());
            System.out.println("dg.nodes.length = " + dg.nodes.length);
            throw new RuntimeException("!!!!!");
        }
                
        //adding word scls, ws, and pos inside the expression
        String prevWord = "<SW>";
        for (DepNode n : expr.span)
        {
            String scl = slClues.get(n.position);
            if (scl == null) scl = "0";
            
            //word scls
            putFeature(sv, enc, "scl:" + scl);

            //word itself    
            String w = n.word.toLowerCase();
            putFeature(sv, enc, "w:" + w);

            //POS
            putFeature(sv, enc, "p:" + n.pos);
            
            if (! SIMPLIFIED_SET)
                //bigram of words
                if (USE_BIGRAMS) putFeature(sv, enc, "bi:" + prevWord + "_:_" + w);
            prevWord = w;
        }

        if (USE_BIGRAMS) putFeature(sv, enc, "bi:" + prevWord + "_:_<EW>");
        // Sorting and then setting every stored value to 1.0 keeps the span features binary,
        // whatever value repeated puts of one key produced.
        sv.sortIndices();
        
        
        //setting all values to 1.0
        normalize(sv);       
        
        // A context position of 0 or less counts as outside the sentence, so a span starting at
        // position 1 gets the BEF markers instead of the token at 0.
        int start = expr.span.get(0).position;
            
        if (LEFT_CONTEXT > 0)        
            if (! SIMPLIFIED_SET)
            {
                //context left            
                for (int i=0; i<LEFT_CONTEXT; i++)
                {
                    int position = start-i-1;
                    if (position <= 0)
                    {
                        putFeature(sv, enc, "Lscl:BEF");
                        putFeature(sv, enc, "Lw:BEF");
                        putFeature(sv, enc, "Lp:BEF");                    
                    } else
                    {
                        String scl = slClues.get(position);
                        if (scl == null) scl = "0";
        
                        DepNode n = dg.nodes[position];                
                        putFeature(sv, enc, "Lscl:" + scl);
                        putFeature(sv, enc, "Lw:" + n.word.toLowerCase());
                        putFeature(sv, enc, "Lp:" + n.pos);                
                    }
                }        
            }
        
        // Right context past the last node index gets AFT markers: with 6 nodes and a span ending
        // at 5, position 6 is out of range.
        int end = expr.span.get(expr.span.size()-1).position;

            
        if (RIGHT_CONTEXT > 0)        
            if (! SIMPLIFIED_SET)
            {
                //context right        
                for (int i=0; i<RIGHT_CONTEXT; i++)        
                {
                    int position = end+i+1;
                    if (position >= dg.nodes.length)
                    {
                        putFeature(sv, enc, "Rscl:AFT");
                        putFeature(sv, enc, "Rw:AFT");
                        putFeature(sv, enc, "Rp:AFT");                    
                    } else
                    {
                        String scl = slClues.get(position);
                        if (scl == null) scl = "0";
        
                        DepNode n = dg.nodes[position];                
                        putFeature(sv, enc, "Rscl:" + scl);
                        putFeature(sv, enc, "Rw:" + n.word.toLowerCase());
                        putFeature(sv, enc, "Rp:" + n.pos);                
                    }
                }        
            }

        // Context features were added after the first pass, so the vector is sorted and binarised
        // again.
        sv.sortIndices();
        
        
        //setting all values to 1.0
        normalize(sv);
        
        
        return sv;
    }


    /**
     * Maps a simplified polarity string to its code: "uncertain-positive" becomes "positive" and
     * then 2, and null becomes "neutral" and then 1. Any other string yields -1.
     */
    private static int getPolCode(String pol)
    {
        pol = simplifyPol(pol);
        
        int polCl = -1;
        if (pol.equals("neutral")) polCl = NEUTRAL;
        else if (pol.equals("positive")) polCl = POSITIVE;
        else if (pol.equals("negative")) polCl = NEGATIVE;
        else if (pol.equals("both")) polCl = BOTH;
        return polCl;
    }
    
    
    
    /**
     * null, "" and "neutral" all become "medium" (2); only low, medium, high and extreme are
     * recognised, and anything else yields -1.
     */
    private static int getIntCode(String intensity)
    {
        intensity = simplifyInt(intensity);
        
        int intCl = -1;
        if (intensity.equals("low")) intCl = LOW;
        else if (intensity.equals("medium")) intCl = MEDIUM;
        else if (intensity.equals("high")) intCl = HIGH;
        else if (intensity.equals("extreme")) intCl = EXTREME;
        return intCl;
    }
    
    
    
    /**
     * Inverse of getPolCode; the -1 code for unknown labels, or any other unlisted value, throws
     * IllegalArgumentException.
     */
    public static String decodePol(int c)
    {
        switch (c)
        {
            case NEUTRAL: return "neutral";
            case POSITIVE: return "positive";
            case NEGATIVE: return "negative"; 
            case BOTH: return "both";
            default: throw new IllegalArgumentException("unknown code: " + c);
        }        
    }
    
    public static String decodeInt(int c)
    {
        switch (c)
        {
            case LOW: return "low";
            case MEDIUM: return "medium";
            case HIGH: return "high"; 
            case EXTREME: return "extreme";
            default: throw new IllegalArgumentException("unknown code: " + c);
        }        
    }
    
    
    
    private static String simplifyPol(String polarity)
    {
        if (polarity == null) polarity = "neutral";
        polarity = polarity.trim();
        // The prefix is stripped before the empty check, so "uncertain-" alone ends up as
        // "neutral".
        if (polarity.startsWith("uncertain-")) polarity = polarity.substring("uncertain-".length());
        if (polarity.equals("")) polarity = "neutral";        
        return polarity;
    }
    

    private static String simplifyInt(String intensity)
    {
        if (intensity == null) intensity = "medium";
        intensity = intensity.trim();
        if (intensity.equals("") || intensity.equals("neutral")) intensity = "medium"; 
        return intensity;
    }
    

    /**
     * The feature key is the 64-bit hash of the string, and enc is not consulted, so two strings
     * with equal hashes share one index.
     */
    private static void putFeature(SparseVector sv, SymbolEncoder enc, String f)
    {
        sv.put(hash(f), 1.0);
    }
    
    
    /**
     * Overwrites the first sv.index stored values with 1.0, turning any accumulated counts into
     * presence flags.
     */
    private static void normalize(SparseVector sv)
    {
        for (int i=0; i<sv.index; i++)
            sv.values[i] = 1.0;
    }



    /**
     * One-at-a-time style mixing done in a long: each character is added, then shifted-left and
     * sign-extending right-shift steps spread its bits, and three final steps mix the whole value.
     * An empty string hashes to 0.
     */
    private static long hash(String s)
    {
        long hash = 0;
        int l = s.length();
        for (int i=0; i<l; i++)
        {
            hash += s.charAt(i);
            hash += (hash << 10);
            hash ^= (hash >> 6);
        }
        hash += (hash << 3);
        hash ^= (hash >> 11);
        hash += (hash << 15);
        return hash;
    }
    
    
    
    
    /**
     * Static counters accumulate over every testText call in one run and are never reset; if no
     * expression is tested, nExprs stays 0 and the printed accuracies are NaN.
     */
    private static int nExprs;

    private static int nCorrPol;
    private static int nCorrInt;

    /**
     * Counts expressions where gold and guess agree on neutral versus non-neutral, whatever the
     * exact polarity.
     */
    private static int nCorrPN;

    
    /**
     * Expects argv[1..4] as data directory, subjectivity lexicon, document list and model file.
     * The three objects are cast unchecked in the order train wrote them.
     */
    public static void test(String[] argv)
    {
        String dir = argv[1];
        String subjLexFile = argv[2];
        String docListFile = argv[3];
        String modelFile = argv[4];
        
        try
        {
            ObjectInputStream ois = new ObjectInputStream(Ax.openFileStream(modelFile));
            Classifier<SparseVector,Integer> polCl = (Classifier<SparseVector,Integer>) ois.readObject();
            Classifier<SparseVector,Integer> intCl = (Classifier<SparseVector,Integer>) ois.readObject();
            SymbolEncoder enc = (SymbolEncoder) ois.readObject();
            ois.close();
            ois = null;

            // Filled with gold/guess pairs in testText alongside the accuracy counters.
            ConfusionMatrix polCm = new ConfusionMatrix<>();
            ConfusionMatrix intCm = new ConfusionMatrix<>();
            

            HashSet<String> selectedFiles = new HashSet<String>();
            Ax.readLines(docListFile, selectedFiles);
            
            LKReader r = new LKReader(dir, subjLexFile);
            
            while (r.hasNext())
            {
                MPQAText text = r.next();                
                // As in train, the list may give the full source or the source without its first
                // 23 characters.
                if (selectedFiles.contains(text.source) || selectedFiles.contains(text.source.substring(23)))
                {
                    System.out.print(".");
                    System.out.flush();                    
                    testText(text, enc, polCl, intCl, polCm, intCm);
                }
            }

            System.out.println();

            System.out.println("Polarity:");
            System.out.format("Acc: %g\n", (double)nCorrPol/nExprs);

            // Pol/Nonpol accuracy uses nCorrPN, so a positive expression guessed negative still
            // counts as correct here.
            System.out.format("Acc Pol/Nonpol: %g\n", (double)nCorrPN/nExprs);
            
            System.out.println("\nIntensity:");
            System.out.format("Acc: %g\n", (double)nCorrInt/nExprs);
        }
        catch (Exception e) { e.printStackTrace(); }                
    }

    
    /**
     * Uses the same "os" skip and the same represent call as training, so test vectors are built
     * exactly like training vectors; one vector is given to both classifiers.
     */
    private static void testText(MPQAText text, SymbolEncoder enc, Classifier<SparseVector, Integer> polCl,
            Classifier<SparseVector, Integer> intCl, ConfusionMatrix polCm, ConfusionMatrix intCm)
    {
        for (MPQASentence sen : text.sentences)
        {
            for (MPQAExpression expr : sen.exprs)
            {                
                if (expr.type.equals("os"))     //expressions of type "os" are skipped
                    continue;                

                SparseVector sv = represent(expr, enc);
                
                int polGuess = polCl.classify(sv);
                int intGuess = intCl.classify(sv);
                
                int polGold = getPolCode(expr.polarity);
                int intGold = getIntCode(expr.intensity);
                
                nExprs++;
                if (polGuess == polGold) nCorrPol++;
                if (intGuess == intGold) nCorrInt++;
                // Example: gold NEGATIVE (3) with guess BOTH (4) misses nCorrPol but increments
                // nCorrPN through the second test.
                if (polGold == NEUTRAL && polGuess == NEUTRAL) nCorrPN++;                
                if (polGold != NEUTRAL && polGuess != NEUTRAL) nCorrPN++;                
                
                polCm.add(polGold, polGuess);
                intCm.add(intGold, intGuess);                    
            }
        }
    }
    
    
    
}
