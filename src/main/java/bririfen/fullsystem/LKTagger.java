/*
 * Command-line tool that bundles trained opinion-analysis models into one serialized package and
 * applies that package to text. makePackage writes the models in a fixed order, and runCoNLL08 and
 * run read them back positionally in that same order. runCoNLL08 tags CoNLL-2008 sentences from
 * standard input and streams extracted sequences to standard output. run walks a directory of
 * layered XML annotation files, reading tokens, POS tags, lemmas and, when needed, dependency and
 * predicate-argument layers in lockstep per sentence span, then writes one subjectivity XML file
 * per input. Each sentence passes through k-best tagging, reranking when k > 1, polarity and
 * intensity assignment, and optional holder linking.
 */
package bririfen.fullsystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bririfen.io.MPQAAgent;
import bririfen.io.MPQAAgentInstance;
import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;
import bririfen.io.MPQAText;
import bririfen.locallink.LocalLinkClassifier;
import bririfen.sequences.Candidate;
import bririfen.sequences.MPQASeqExtractor;
import bririfen.sequences.RerankingFE;
import bririfen.sequences.SentenceData;

import lantenia.SubjectivityLexicon;

import se.evsavia.cs.nlp.depsrl.format.CoNLL2008Format;
import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.IntPair;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.core.Strings;
import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.EncodedCandidateSet;
import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;
import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;
import se.evsavia.cs.nlp.opinions.SeqLabeler;
import se.evsavia.cs.nlp.opinions.TaggingModel;

public class LKTagger {

  /**
   * Picks the mode from the first argument; any other value throws, and an empty argument array
   * fails on the index.
   */
  public static void main(String[] argv) {
    if (argv[0].equals("-makePackage")) {
      makePackage(argv);
    } else if (argv[0].equals("-run")) {
      run(argv);
    } else if (argv[0].equals("-run08")) {
      runCoNLL08(argv);
    } else {
      throw new RuntimeException("Illegal options: " + Arrays.asList(argv));
    }
  }
  
  /**
   * Argument order is lexicon, tagging model, polarity/intensity file, link model, reranker file,
   * output file. Any failure prints the stack trace and exits with status 1.
   */
  private static void makePackage(String[] argv) {
    try {
      String subjLexFile = argv[1];
      String taggingModelFile = argv[2];
      String polIntModelFile = argv[3];
      String linkModelFile = argv[4];
      String rerankerFile = argv[5];
      String outFile = argv[6];
      
      SubjectivityLexicon lex = new SubjectivityLexicon(subjLexFile);
      
      System.out.println("Loading sequence model...");
      TaggingModel baseSeqModel = SeqLabeler.loadModel(taggingModelFile);
      
      LocalLinkClassifier llc = LocalLinkClassifier.loadModel(linkModelFile);
      
      System.out.println("Loading polarity and intensity classifiers...");
      // The polarity/intensity file must hold the polarity classifier first and the intensity
      // classifier second.
      ObjectInputStream ois = new ObjectInputStream(Ax.openFileStream(polIntModelFile));
      Classifier<SparseVector, Integer> polCl = (Classifier<SparseVector, Integer>) ois.readObject();
      Classifier<SparseVector, Integer> intCl = (Classifier<SparseVector, Integer>) ois.readObject(); 
      ois.close();
      
      System.out.println("Loading reranking model...");
      // The reranker file must hold the feature extractor before the reranking classifier.
      ois = new ObjectInputStream(Ax.openFileStream(rerankerFile));
      RerankingFE fe = (RerankingFE)ois.readObject();
      Classifier<EncodedCandidateSet, Integer> reranker = (Classifier<EncodedCandidateSet, Integer>) ois.readObject();
      ois.close();
      
      // The write order defines the package layout: lexicon, sequence model, link model, polarity,
      // intensity, feature extractor, reranker. Both run methods read objects by position, so
      // reordering here breaks them.
      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(outFile));
      oos.writeObject(lex);
      oos.writeObject(baseSeqModel);
      oos.writeObject(llc);
      oos.writeObject(polCl);
      oos.writeObject(intCl);
      oos.writeObject(fe);
      oos.writeObject(reranker);
      oos.close();
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  
  /**
   * Arguments are package file, holder-extraction flag and k. Progress goes to standard error
   * because standard output carries the tagged result.
   */
  public static void runCoNLL08(String[] argv) {
    try {
      String packageName = argv[1];
      boolean extractHolders = Boolean.parseBoolean(argv[2]);
      int k = Integer.parseInt(argv[3]);
      
      ObjectInputStream ois = new ObjectInputStream(Ax.openFileStream(packageName));

      System.err.println("Loading subjectivity lexicon...");
      SubjectivityLexicon subjLex = (SubjectivityLexicon)ois.readObject();
      
      System.err.println("Loading sequence model...");
      TaggingModel baseSeqModel = (TaggingModel)ois.readObject();
      
      LocalLinkClassifier llc = null;
      if (extractHolders) {
        System.err.println("Loading holder link model...");
        llc = (LocalLinkClassifier)ois.readObject();
      } else {
        // The link model must still be read even when unused, because the stream is positional and
        // the polarity classifier comes after it.
        ois.readObject();  // skip the holder link model
      }
      
      System.err.println("Loading polarity classifier...");
      Classifier<SparseVector, Integer> polCl = (Classifier<SparseVector, Integer>) ois.readObject();
      System.err.println("Loading intensity classifier...");
      Classifier<SparseVector, Integer> intCl = (Classifier<SparseVector, Integer>) ois.readObject();
      
      Classifier<EncodedCandidateSet, Integer> rcl = null;
      RerankingFE rfe = null;
      // The reranking objects are the last two in the package. If reading them fails, the method
      // falls back to single-best output by forcing k to 1.
      if (k > 1) {
        try {
          System.err.println("Loading reranking classifier...");
          rfe = (RerankingFE)ois.readObject();
          rcl = (Classifier<EncodedCandidateSet, Integer>) ois.readObject();
        } catch (Exception e) {
          System.err.println("Found no reranking classifier in this model file.");
          System.err.println("Setting k to 1.");
          k = 1;
        }
      } else {
        System.err.println("Loading no reranking classifier since k = 1.");
      }
      
      ois.close();
      ois = null;
      
      // Both streams use UTF-8 explicitly instead of the platform default.
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"));

      Triple<DepGraph, DepGraph, List<PAStructure>> tr = 
        CoNLL2008Format.readNextGraph(br);
      // Loops until readNextGraph returns null at end of input. Only the first graph and the
      // predicate-argument list of each triple are used.
      while (tr != null) {
        DepGraph dg = tr.first;
        ArrayList<PAStructure> pas = (ArrayList<PAStructure>)tr.third;
        
        SentenceData cands = Server.kbest(baseSeqModel, subjLex, dg, pas, k);
        MPQASentence msen;
        // With k == 1 the top candidate is taken as is, and both classifiers assign polarity and
        // intensity. Otherwise the reranker receives the polarity classifier and picks a
        // candidate, and addPolInt is then given only the intensity classifier.
        if (k == 1) {
          msen = cands.candidates.get(0).mpqaSentence;
          Server.addPolInt(msen, polCl, intCl, subjLex);
        } else {
          int kpol = 1;
          int ksrc = 1;
          SymbolEncoder polintEnc = null;
          Candidate guess = MPQASentenceReranker.rerankSentenceUnscoredNew(cands, null, polCl, intCl, polintEnc, subjLex, 1, 1, rfe, rcl);
          msen = guess.mpqaSentence;
          
          Server.addPolInt(msen, null, intCl, subjLex);
        }
        
        // Holder links are added only when the link model was loaded, that is, when holder
        // extraction was requested.
        if (llc != null)
          addHolders(msen, llc);
        
        // Each sentence is wrapped in a one-sentence text, so its sequences are written before the
        // next graph is read.
        MPQAText text = new MPQAText();
        text.sentences = new ArrayList<MPQASentence>();
        text.sentences.add(msen);
        MPQASeqExtractor.extractSequences(text, pw, true, extractHolders, false);
        
        tr = CoNLL2008Format.readNextGraph(br);
      }
      pw.close();
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
  
  
  /**
   * Argument order differs from runCoNLL08: holder flag, package, k, input directory, output
   * directory. Model loading otherwise mirrors runCoNLL08, with progress printed to standard
   * output.
   */
  public static void run(String[] argv) {
    try {
      boolean extractHolders = Boolean.parseBoolean(argv[1]);
      
      String packageName = argv[2];
      int k = Integer.parseInt(argv[3]);
      
      String inDir = argv[4];
      String outDir = argv[5];
      
      ObjectInputStream ois = new ObjectInputStream(Ax.openFileStream(packageName));

      System.out.println("Loading subjectivity lexicon...");
      SubjectivityLexicon subjLex = (SubjectivityLexicon)ois.readObject();
      
      System.out.println("Loading sequence model...");
      TaggingModel baseSeqModel = (TaggingModel)ois.readObject();
      
      LocalLinkClassifier llc = null;
      if (extractHolders) {
        System.out.println("Loading holder link model...");
        llc = (LocalLinkClassifier)ois.readObject();
      } else {
        // Reading and discarding the link model advances the stream to the polarity classifier.
        ois.readObject();  // skip the holder link model
      }
      
      System.out.println("Loading polarity classifier...");
      Classifier<SparseVector, Integer> polCl = (Classifier<SparseVector, Integer>) ois.readObject();
      System.out.println("Loading intensity classifier...");
      Classifier<SparseVector, Integer> intCl = (Classifier<SparseVector, Integer>) ois.readObject();
      
      Classifier<EncodedCandidateSet, Integer> rcl = null;
      RerankingFE rfe = null;
      // If the package lacks reranking objects, k drops to 1 and processDirectory uses only the
      // top candidate.
      if (k > 1) {
        try {
          System.out.println("Loading reranking classifier...");
          rfe = (RerankingFE)ois.readObject();
          rcl = (Classifier<EncodedCandidateSet, Integer>) ois.readObject();
        } catch (Exception e) {
          System.out.println("Found no reranking classifier in this model file.");
          System.out.println("Setting k to 1.");
          k = 1;
        }
      } else {
        System.out.println("Loading no reranking classifier since k = 1.");
      }
      
      ois.close();
      ois = null;
      
      // A null link model or null reranker later decides whether processDirectory opens the
      // dependency and predicate-argument files.
      processDirectory(inDir, outDir, baseSeqModel, k, subjLex, polCl, intCl, llc, rcl, rfe);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
  
  /**
   * Each pattern extracts one attribute value from a single XML line through group 1. The "#"
   * variants strip the reference marker, so start="#12" yields "12".
   */
  static Pattern SEN_ID_PAT = Pattern.compile("id\\s*=\\s*\"(.*?)\"");
  static Pattern SEN_START_PAT = Pattern.compile("start\\s*=\\s*\"#(.*?)\"");
  static Pattern SEN_END_PAT = Pattern.compile("end\\s*=\\s*\"#(.*?)\"");
  static Pattern ON_PAT = Pattern.compile("on\\s*=\\s*\"#(.*?)\"");
  static Pattern FROM_PAT = Pattern.compile("from\\s*=\\s*\"#(.*?)\"");
  static Pattern TO_PAT = Pattern.compile("to\\s*=\\s*\"#(.*?)\"");
  static Pattern SCOPE_PAT = Pattern.compile("scope\\s*=\\s*\"(.*?)\"");
  /**
   * Captures the text from the first '>' up to "</e>". For a dependency line ending in
   * on="#5">nsubj</e>, the label is "nsubj".
   */
  static Pattern PAYLOAD_PAT = Pattern.compile(">(.*?)</e>");
  
  /**
   * Read-ahead limit for mark/reset on the POS and lemma readers. A line longer than this between
   * mark and reset can make reset fail.
   */
  private static final int LOOKAHEAD = 256;
  
  /**
   * Throws if the attribute is absent. A non-numeric value raises NumberFormatException from
   * parseInt.
   */
  private static int extractIntByPattern(String s, Pattern p) {
    String match = extractStringByPattern(s, p);
    if (match == null)
      throw new IllegalArgumentException("Could not find match: s = |" + s + "|");
    return Integer.parseInt(match);
  }

  
  private static String extractStringByPattern(String s, Pattern p) {
    Matcher m = p.matcher(s);
    if (!m.find())
      return null;
    return m.group(1);
  }
  
  
  /**
   * Scans a file for the SENTENCES layer and returns null when there is none, so processDirectory
   * skips such files. Otherwise it returns the token file named by the scope attribute, or this
   * same file when there is no scope, plus one {id, start, end} triple of token ids per sentence
   * element.
   */
  private static Pair<String, ArrayList<int[]>> readSentenceSpans(String prefix, String file) 
  throws IOException {    
    BufferedReader br = new BufferedReader(new FileReader(prefix + File.separatorChar + file));
    
    // skip dull stuff
    String line = br.readLine();
    while (line != null && !line.contains("provides=\"SENTENCES\"")) {
      line = br.readLine();
    }
    if (line == null) {
      br.close();
      return null;
    }
    
    String tokenFile = extractStringByPattern(line, SCOPE_PAT);
    if (tokenFile == null)
      tokenFile = file;
        
    ArrayList<int[]> out = new ArrayList<int[]>();
       
    line = br.readLine();
    // Reading stops at the layer's closing tag. Each sentence element must sit on one line, either
    // self-closed or closed with </e>. A multi-line element throws.
    while (!line.contains("</annotation>")) {
      line = line.trim();
      if (line.startsWith("<e")) {
        if (line.endsWith("/>") || line.endsWith("</e>")) {
          int id = extractIntByPattern(line, SEN_ID_PAT);
          int start = extractIntByPattern(line, SEN_START_PAT);
          int end = extractIntByPattern(line, SEN_END_PAT);
          
          out.add(new int[] {id, start, end});
        } else {
          throw new RuntimeException("Sorry, we expect sentences line by line...");
        }
      }
      line = br.readLine();
    }
    br.close();
    
    return new Pair<String, ArrayList<int[]>>(tokenFile, out);
  }
  
  /**
   * Returns the text between the first '>' and the next '<', XML-decoded. For example, a line
   * holding &amp; as content yields "&".
   */
  private static String extractToken(String line) {
    int s_ix = line.indexOf('>');
    int e_ix = line.indexOf('<', s_ix);    
    
    if (s_ix == -1) {
      throw new RuntimeException("Sorry, we expect tokens line by line...");
    } else if (e_ix == -1) {
      throw new RuntimeException("Sorry, we expect tokens line by line...");
    }
    String token = line.substring(s_ix+1, e_ix);
    return Strings.decodeXML(token);
  }

  
  /**
   * Takes the text content of the first line mentioning "base", then advances to the TOKENS layer
   * header. The next readLine therefore returns the first token, and the base value is echoed in
   * the output meta-info.
   */
  private static String readTokenPreamble(BufferedReader br) 
  throws IOException {    
    String line = br.readLine();
    while (!line.contains("\"base\"")) {
      line = br.readLine();
    }
    
    int s_ix = line.indexOf(">");
    int e_ix = line.indexOf('<', s_ix);
    
    String base = line.substring(s_ix + 1, e_ix);
    
    // go to the point where we can read the actual tokens
    while (line != null && !line.contains("provides=\"TOKENS\""))
      line = br.readLine();
    if (line == null)
      throw new RuntimeException("Couldn't find token annotation");
    
    return base;
  }

  
  /**
   * Positions the reader just after the header line of the named layer, so the following reads
   * return that layer's elements. Throws if the layer is absent.
   */
  private static void readPreamble(BufferedReader br, String prov) 
  throws IOException {
    String line = br.readLine();
    while (line != null && !line.contains("provides=\"" + prov + "\""))
      line = br.readLine();
    if (line == null)
      throw new RuntimeException("Couldn't find annotation layer " + prov);
  }
  
  
  /**
   * Reads one sentence by advancing the token, POS and lemma readers in lockstep until the token
   * whose id equals the sentence end. Tokens before the start id are consumed but dropped. The
   * readers must already be positioned by the preamble readers and are left where this sentence
   * ended, so calls must follow the sentence order. Returns the kept tokens and a triple of the
   * same graph twice plus the predicate-argument list.
   */
  private static Pair<ArrayList<String>, Triple> readNextSentence
  (int[] sen, BufferedReader br, BufferedReader pbr, BufferedReader lbr, 
   BufferedReader depBr, BufferedReader predBr, BufferedReader argBr)
  throws IOException {
    // The lemma reader must support mark/reset to roll back lemma lines that belong to later
    // tokens.
    if (!lbr.markSupported())
      throw new RuntimeException("!!!");
    boolean debug = false;
    
    int senId = sen[0];
    int start = sen[1];
    int end   = sen[2];
    
    ArrayList<String> out = new ArrayList<String>();
    ArrayList<String> tags = new ArrayList<String>();
    ArrayList<String> lemmas = new ArrayList<String>();
    boolean inside = false;
    int id = -1;
    HashMap<Integer, Integer> idMap = new HashMap<Integer, Integer>();
    // The loop condition is checked after every token, including skipped ones, so reaching the end
    // id always stops it.
    while (id != end) {
      String line = br.readLine().trim();
      while (line.equals("")) {
        line = br.readLine().trim();
      }
      if (!line.startsWith("<e") || !line.endsWith("</e>"))
        throw new RuntimeException("Sorry, we expect tokens line by line...");
        
      id = extractIntByPattern(line, SEN_ID_PAT);

      if (id == start)
        inside = true;
      
      if (!inside)
        continue;
      
      // The mark lets the POS line be unread if it belongs to a later token.
      pbr.mark(LOOKAHEAD);
      String posLine = pbr.readLine().trim();
      if ((!posLine.startsWith("</annotation") && (!posLine.startsWith("<e") || !posLine.endsWith("</e>"))))
        {
          System.err.println("end = " + end);
          System.err.println("line = |" + line + "|");
          System.err.println("posLine = |" + posLine + "|");
          throw new RuntimeException("Sorry, we expect POS tags line by line...");
        }

      
      // Once the POS layer is exhausted, the token loop ends even if the sentence's end token has
      // not been read yet.
      if (posLine.startsWith("</annotation")) {
        // it's possible that not all tokens have a POS tag
        break;
      }
      
      int on = extractIntByPattern(posLine, ON_PAT);
      // A POS line for another token means this token has no tag. The POS line is rolled back for
      // the next token, and the current token is dropped entirely and kept out of idMap. Example:
      // token 7 read, POS on="#8": token 7 is skipped, and the POS line is matched again against
      // token 8.
      if (on != id) {
        // no POS tag for this token: roll back and skip the token
        debug = true;
        System.err.println("*** Warning: POS on = " + on + ", token id = " + id);
        
        pbr.reset();
        continue;
      }
      
      // A missing lemma, unlike a missing POS tag, keeps the token and stores a null lemma.
      lbr.mark(LOOKAHEAD);
      String lemmaLine = lbr.readLine().trim();
      if ((!lemmaLine.startsWith("</annotation") && (!lemmaLine.startsWith("<e") || !lemmaLine.endsWith("</e>"))))
        {
          System.err.println("line = |" + line + "|");
          System.err.println("posLine = |" + posLine + "|");
          System.err.println("lemmaLine = |" + lemmaLine + "|");
          throw new RuntimeException("Sorry, we expect lemmas line by line...");
        }

      String lemma = null;
      if (!lemmaLine.equals("</annotation>")) {
        on = extractIntByPattern(lemmaLine, ON_PAT);
        if (on != id) {
          // lemma missing, roll back
          lbr.reset();
        } else {
          lemma = extractToken(lemmaLine);
        }
      } else {
        // lemma missing, roll back
        lbr.reset();
      }
      
      String token = extractToken(line);      

      String posTag = extractToken(posLine);
      out.add(token);
      tags.add(posTag);
      lemmas.add(lemma);
      // Maps the file's token id to the 1-based graph node index. The first kept token maps to 1.
      // Skipped tokens are absent, so later references to them throw.
      idMap.put(id, out.size());
    }
    
    DepGraph dg = new DepGraph(out.size());
    // Node 0 is an empty root. Nodes from 1 onward hold the kept tokens in order, with position
    // equal to their index.
    dg.nodes[0] = new DepNode();
    for (int i = 1; i < dg.nodes.length; ++i) {
      dg.nodes[i] = new DepNode();
      dg.nodes[i].word = out.get(i - 1);
      dg.nodes[i].pos = tags.get(i - 1);
      dg.nodes[i].lemma = lemmas.get(i - 1);
      
      dg.nodes[i].position = i;
    }
    
    // Without a dependency reader, only the bare graph is returned and the predicate-argument slot
    // is null.
    if (depBr == null)
      return new Pair<ArrayList<String>, Triple>(out, new Triple<DepGraph, DepGraph, Object>(dg, dg, null));

    // Expects one dependency line per kept token. A line with "on=" attaches that token to the
    // root, and otherwise "from" is the head of "to". Each node gets exactly one parent and
    // relation, and an id outside this sentence throws.
    for (int i = 1; i < dg.nodes.length; ++i) {
      String dline = depBr.readLine().trim();
      while (dline.equals("")) {
        dline = depBr.readLine().trim();
      }
      String label = extractStringByPattern(dline, PAYLOAD_PAT);
      if (dline.contains("on=\"")) {
        // root
        int on = extractIntByPattern(dline, ON_PAT);
        if (!idMap.containsKey(on))
          throw new RuntimeException("!!!");
        DepNode n = dg.nodes[idMap.get(on)];
        n.parents    = new DepNode[] { dg.nodes[0] };
        n.relations  = new String[] { label };
      } else {
        int from = extractIntByPattern(dline, FROM_PAT);
        int to   = extractIntByPattern(dline, TO_PAT);
        if (!idMap.containsKey(from))
          throw new RuntimeException("!!!");
        if (!idMap.containsKey(to))
          throw new RuntimeException("!!!");
        DepNode fn = dg.nodes[idMap.get(from)];
        DepNode tn = dg.nodes[idMap.get(to)];
        tn.parents = new DepNode[] {fn};
        tn.relations = new String[] {label};
      }
    }
    // Called only after every parent link is set, so it sees the finished graph.
    dg.collectChildren();
    
    ArrayList<PAStructure> pas = new ArrayList<PAStructure>();
    // Reads predicates in order until one lies on a token beyond the sentence end. That line is
    // pushed back for the next sentence. This relies on the predicate layer being sorted by token
    // id.
    predLoop:
    while (true) {
      String predLine = nextPredLine(predBr);
      if (predLine != null) {
        int on = extractIntByPattern(predLine, ON_PAT);
        if (on > end) {
          // the token was outside of the sentence
          // roll back and go forward
          pushBackPredLine(predLine);
          break predLoop;
        }
        
        if (!idMap.containsKey(on)) {
          // shouldn't happen unless we have predicates
          // span several sentences
          throw new RuntimeException("!!!");
        }
      	
        PAStructure pa = new PAStructure();
        pa.pred = dg.nodes[idMap.get(on)];
        pa.lemma = extractStringByPattern(predLine, PAYLOAD_PAT);
        pas.add(pa);
        
        if (argBr == null)
          continue;
        
        // Argument lines must be grouped by predicate in the same order as the predicate lines.
        // The first line whose "from" differs is pushed back for the next predicate.
        String argLine = nextArgLine(argBr);
        argLoop:
          while (argLine != null) {
            int from = extractIntByPattern(argLine, FROM_PAT);
            if (from != on) {
              // next predicate
              pushBackArgLine(argLine);
              break argLoop;
            }
        	int to   = extractIntByPattern(argLine, TO_PAT);
        	if (!idMap.containsKey(to)) {
        	  // shouldn't happen unless we have arguments
        	  // out of the sentence
        	  throw new RuntimeException("!!!");
        	}
        	  
        	DepNode argNode = dg.nodes[idMap.get(to)];
        	String argLabel = extractStringByPattern(argLine, PAYLOAD_PAT);
        	pa.args.add(argNode);
        	pa.argLabels.add(argLabel);
        	argLine = nextArgLine(argBr);
          }
      } else {
        // end of predicate file
        break;
      }    
    }
    
    return new Pair<ArrayList<String>, Triple>(out, new Triple<DepGraph, DepGraph, ArrayList<PAStructure>>(dg, dg, pas));
  }
  
  
  /**
   * One-line pushback buffer for the predicate reader. It is static, so it persists across
   * sentences and must be reset for each new file.
   */
  private static String cachedPredLine = null;
  
  /**
   * Sentinel meaning the layer's closing tag was seen. It is compared by reference, so only this
   * constant counts, never an equal string read from input.
   */
  private static final String TERMINATED = "<<<TERMINATED>>>";
  
  /**
   * Returns a pushed-back line first, otherwise the next non-blank trimmed line. On the closing
   * tag it caches the sentinel, so every later call returns null until the cache is reset.
   */
  private static String nextPredLine(BufferedReader predBr) 
  throws IOException {    
    if (cachedPredLine == TERMINATED)
      return null;
    
    if (cachedPredLine != null) {
      String out = cachedPredLine;
      cachedPredLine = null;
      return out;
    } else {
      String line = predBr.readLine().trim();
      
      // skip dull stuff
      while (line.equals("")) {
        line = predBr.readLine().trim();
      }
      
      if (line.equals("</annotation>")) {
    	cachedPredLine = TERMINATED;
    	return null;
      }
      
      return line;
    }
  }
  
  /**
   * Only one line can be pending. A second push without an intervening read throws, and so does a
   * push after the sentinel was cached.
   */
  private static void pushBackPredLine(String line) {
	if (cachedPredLine != null)
	  throw new IllegalStateException("!!!");
	cachedPredLine = line;
  }
  
  
  /**
   * Same pushback scheme as cachedPredLine, applied to the argument reader.
   */
  private static String cachedArgLine = null;

  
  /**
   * Mirrors nextPredLine for the argument reader, including the sentinel behaviour at the layer
   * end.
   */
  private static String nextArgLine(BufferedReader argBr) 
  throws IOException {
    if (cachedArgLine == TERMINATED)
      return null;
    
    if (cachedArgLine != null) {
      String out = cachedArgLine;
      cachedArgLine = null;
      return out;
    } else {
      String line = argBr.readLine().trim();
      
      // skip dull stuff
      while (line.equals("")) {
        line = argBr.readLine().trim();
      }
      
      if (line.equals("</annotation>")) {
        cachedArgLine = TERMINATED;
        return null;
      }
      
      return line;
    }
  }
  
  private static void pushBackArgLine(String line) {
    if (cachedArgLine != null)
      throw new IllegalStateException("!!!");
    cachedArgLine = line;
  }
  
  private static final boolean PRINT_COMMENT = false;
  /**
   * Ids 1 and 2 are reserved for the writer and implicit agent elements, which expressions
   * reference as "#1" and "#2". Newly allocated ids start after IMP_ID.
   */
  private static final int W_ID = 1;
  private static final int IMP_ID = 2;

  /**
   * Writes the XML declaration and opens the root element with meta-info. The base value is copied
   * from the token file.
   */
  private static void printSubjPreamble(String base, String sentenceFileName, PrintWriter out)
  throws IOException {
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<lk-annotation>");
    out.println("<meta-info>");
    out.println(" <tag name=\"base\">" + base + "</tag>");
    out.println(" <tag name=\"annotator\">UniTNSubjExprTagger</tag>");
    out.println("</meta-info>");
  }

  
  /**
   * Closes the root element, so it must come after all annotation layers are written.
   */
  private static void printSubjEnd(PrintWriter out) 
  throws IOException {
    out.println("</lk-annotation>");
  }
  
  /**
   * Appends one element per expression of the given type, using the next ids after idCounter.
   * Token ids are offset by tid, the number of kept tokens in earlier sentences: with tid 20 and
   * span positions 3..5, it writes start="#23" end="#25". An explicit nested source is looked up
   * by span in holderIdMap, so printAgents must run first for the same sentence or this throws.
   * Returns the last id used.
   */
  private static int printExpressions(int idCounter, int tid, String label, ArrayList<MPQAExpression> spans,
      StringBuilder out, HashMap<IntPair, Integer> holderIdMap) {
    for (MPQAExpression s : spans) {
      if (s.type.equals(label)) {      
        ++idCounter;
        out.append("  <e id=\"" + idCounter + "\"");

        int start = s.span.get(0).position;
        int end = s.span.get(s.span.size() - 1).position;

        out.append(" start=\"#" + (tid + start) + "\"");
        out.append(" end=\"#"   + (tid + end) + "\"");

        out.append("><" + label);      
        if (s.polarity != null)
          out.append(" pol=\""+ s.polarity + "\"");
        if (s.intensity != null)
          out.append(" int=\"" + s.intensity + "\"");
        if (s.nestedSource != null) {
          MPQAAgent ag = s.nestedSource.get(0);
          if (ag.isWriter) {
            out.append(" ns=\"#1\"");
          } else if (ag.isImplicit) {
            out.append(" ns=\"#2\"");
          } else {
            MPQAAgentInstance ai = ag.instances.get(0);
            
            int astart = ai.span.get(0).position;
            int aend = ai.span.get(ai.span.size() - 1).position;
            
            IntPair sp = new IntPair(astart, aend);
            Integer aid = holderIdMap.get(sp);
            if (aid == null) {
              throw new RuntimeException("!!!");
            }
            
            out.append(" ns=\"#" + aid + "\"");
          }
        }
        out.append("/></e>");
        out.append("\n");
      }
    }
    
    return idCounter;
  }
  
  
  /**
   * Writes one agent element per distinct (start, end) span of the first instance of each
   * expression's first explicit nested source. Writer and implicit sources are skipped because
   * elements 1 and 2 already cover them. Expressions sharing a holder span share one id. Returns
   * the span-to-id map and the updated counter.
   */
  private static Pair<HashMap<IntPair, Integer>, Integer> printAgents(int idCounter, int tid, ArrayList<MPQAExpression> spans,
      StringBuilder out) {
    HashMap<IntPair, Integer> idMap = new HashMap<IntPair, Integer>();
    for (MPQAExpression s : spans) {
      if (s.nestedSource == null)
        continue;
      
      MPQAAgent ag = s.nestedSource.get(0);
      if (ag == null || ag.isWriter || ag.isImplicit)
        continue;
      
      MPQAAgentInstance inst = ag.instances.get(0);
      
      int start = inst.span.get(0).position;
      int end = inst.span.get(inst.span.size() - 1).position;
      
      IntPair sp = new IntPair(start, end);
      if (idMap.containsKey(sp))
        continue;
      ++idCounter;
      idMap.put(sp, idCounter);
      
      out.append("  <e id=\"" + idCounter + "\"");
      out.append(" start=\"#" + (tid + start) + "\"");
      out.append(" end=\"#"   + (tid + end) + "\"");

      out.append("><a");
      out.append("/></e>");
      
      out.append("\n");
    }
    
    return new Pair(idMap, idCounter);
  }

  
  /**
   * For each regular file that has a SENTENCES layer, opens the token file it names and derives
   * sibling file names by replacing the last extension before ".xml". For example,
   * "doc.tokens.xml" becomes "doc.pos.xml", "doc.depsyntax.xml", "doc.predargs.xml" and the output
   * "doc.subjectivity.xml". Per-sentence results are buffered per layer and written once the file
   * is done. Throughput is printed at the end.
   */
  public static void processDirectory(String dirName, String outputDir, TaggingModel model, int k, SubjectivityLexicon sl,
      Classifier<SparseVector, Integer> polCl, Classifier<SparseVector, Integer> intCl,
      LocalLinkClassifier llc,
      Classifier<EncodedCandidateSet, Integer> rcl, RerankingFE rfe)
  throws IOException {     
    long t0 = System.currentTimeMillis();
    int countSentences = 0;
    int countWords = 0;
    
    File dir = new File(dirName);
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException(dir + " is not a directory");
    }
    for (File file : dir.listFiles()) {
      if (file.isDirectory())
        continue;
      
      Pair<String, ArrayList<int[]>> p = readSentenceSpans(dirName, file.getName());
      // Files without a SENTENCES layer, such as the token or POS files themselves, are skipped
      // here.
      if (p == null)
        continue;
      
      String tokenFile = p.left;
      ArrayList<int[]> senSpans = p.right;
      
      System.out.println("Sentence file " + file.getName() +
          ", token file " + tokenFile);

      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dirName + File.separatorChar + tokenFile), "UTF-8"));    
      String base = readTokenPreamble(br);   
      
      String outFile;
      if (tokenFile.endsWith(".xml"))
        outFile = tokenFile.replaceFirst("\\.[^\\.]+\\.xml$", ".subjectivity.xml");
      else
        outFile = tokenFile + ".subjectivity.xml";
      outFile = outputDir + File.separatorChar + outFile;

      
      String posFile = null;
      if (tokenFile.endsWith(".xml"))
        posFile = tokenFile.replaceFirst("\\.[^\\.]+\\.xml$", ".pos.xml");
      else
        posFile = tokenFile + ".pos.xml";
      BufferedReader posReader = null;
      BufferedReader lemmaReader = null;
      try {
        posReader = new BufferedReader(new InputStreamReader(new FileInputStream(dirName + File.separatorChar + posFile), "UTF-8"));
        // Two independent readers on the same file allow the POS and LEMMA layers to be walked in
        // parallel.
        lemmaReader = new BufferedReader(new InputStreamReader(new FileInputStream(dirName + File.separatorChar + posFile), "UTF-8"));
      } catch (Exception e) {
        System.err.println("Sorry, we expect the POS file name to end with .pos.xml");
        System.exit(1);
      }
      
      readPreamble(posReader, "POS");
      readPreamble(lemmaReader, "LEMMA");
      
      BufferedReader depReader = null;
      BufferedReader predReader = null;
      BufferedReader argReader = null;

      // Dependency and predicate-argument layers are needed only when the holder linker or the
      // reranker is active. Otherwise readNextSentence gets null readers and builds a bare graph.
      if (llc != null || rcl != null) {
        String depFile = null;
        if (tokenFile.endsWith(".xml"))
          depFile = tokenFile.replaceFirst("\\.[^\\.]+\\.xml$", ".depsyntax.xml");
        else
          depFile = tokenFile + ".depsyntax.xml";
        try {
          depReader = new BufferedReader(new InputStreamReader(new FileInputStream(dirName + File.separatorChar + depFile), "UTF-8"));
        } catch (Exception e) {
          System.err.println("Sorry, we expect the dependency syntax file name to end with .depsyntax.xml");
          System.exit(1);
        }
        
        // Clears the static pushback caches so that a leftover line or sentinel from the previous
        // file cannot leak into this one.
        cachedArgLine = null;
        cachedPredLine = null;
        
        String paFile = null;
        if (tokenFile.endsWith(".xml"))
          paFile = tokenFile.replaceFirst("\\.[^\\.]+\\.xml$", ".predargs.xml");
        else
          paFile = tokenFile + ".predargs.xml";
        try {
          predReader = new BufferedReader(new InputStreamReader(new FileInputStream(dirName + File.separatorChar + paFile), "UTF-8"));
          argReader = new BufferedReader(new InputStreamReader(new FileInputStream(dirName + File.separatorChar + paFile), "UTF-8"));
        } catch (Exception e) {
          System.err.println("Sorry, we expect the P/A file name to end with .predargs.xml");
          System.exit(1);
        }
        
        readPreamble(depReader, "DEP-SYNTAX");
        readPreamble(predReader, "SRL-PB-preds");
        readPreamble(argReader, "SRL-PB-args");
        
      }
      
      PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8"));
      
      printSubjPreamble(base, file.getName(), out);
      
      // One buffer per output layer, since layers are written as separate blocks but filled
      // sentence by sentence.
      StringBuilder sbA = new StringBuilder();
      StringBuilder sbE = new StringBuilder();
      StringBuilder sbD = new StringBuilder();
      StringBuilder sbO = new StringBuilder();
      
      // Running count of kept tokens in earlier sentences, used to turn node positions into file
      // token ids.
      int tokenIdCounter = 0;
      
      sbA.append("  <e id=\"1\"><a w=\"true\"/></e>\n");
      sbA.append("  <e id=\"2\"><a imp=\"true\"/></e>\n");
      // Element ids are shared across all layers of one file, so every element gets a distinct id,
      // starting after the two fixed agents.
      int idCounter = IMP_ID;
      
      for (int[] senSpan : senSpans) {
    	Pair<ArrayList<String>, Triple> pp =
    	  readNextSentence(senSpan, br, posReader, lemmaReader, depReader, predReader, argReader);
    	
    	ArrayList<String> sen = pp.left;
    	if (sen == null)
    	  throw new RuntimeException("null");
    	DepGraph dg = (DepGraph)pp.right.first;
    	ArrayList<PAStructure> pas = (ArrayList<PAStructure>)pp.right.third;
    	
    	// Same per-sentence pipeline as runCoNLL08: k-best tagging, optional reranking,
    	// polarity/intensity assignment and optional holder linking.
    	SentenceData cands = Server.kbest(model, sl, dg, pas, k);
        MPQASentence msen;
        if (k == 1) {
          msen = cands.candidates.get(0).mpqaSentence;
          Server.addPolInt(msen, polCl, intCl, sl);
        } else {
          int kpol = 1;
          int ksrc = 1;
          SymbolEncoder polintEnc = null;
          Candidate guess = MPQASentenceReranker.rerankSentenceUnscoredNew(cands, null, polCl, intCl, polintEnc, sl, 1, 1, rfe, rcl);
          msen = guess.mpqaSentence;
          
          Server.addPolInt(msen, null, intCl, sl);
        }
        
        if (llc != null)
          addHolders(msen, llc);

    
        // Agents are printed first so their span-to-id map exists when expressions reference
        // holders. The ds, es, os order fixes the id assignment order.
        Pair<HashMap<IntPair, Integer>, Integer> mp = printAgents(idCounter, tokenIdCounter, msen.exprs, sbA);
        idCounter = mp.right;
        
        idCounter = printExpressions(idCounter, tokenIdCounter, "ds", msen.exprs, sbD, mp.left);
        idCounter = printExpressions(idCounter, tokenIdCounter, "es", msen.exprs, sbE, mp.left);
        idCounter = printExpressions(idCounter, tokenIdCounter, "os", msen.exprs, sbO, mp.left);
        
        // The offset advances by the number of kept tokens, not by the sentence span's id range.
        tokenIdCounter += sen.size();
        
        ++countSentences;
        countWords += dg.nodes.length - 1;
      }
      
      // Layers are emitted in the order agents, expressive, objective, direct, regardless of the
      // order ids were assigned.
      out.println("<annotation scope=\"" + tokenFile + "\" provides=\"MPQA-agents\">");
      out.print(sbA);
      out.println("</annotation>");

      out.println("<annotation scope=\"" + tokenFile + "\" provides=\"MPQA-expressive-subjectivity\">");
      out.print(sbE);
      out.println("</annotation>");

      out.println("<annotation scope=\"" + tokenFile + "\" provides=\"MPQA-objective-speech-event\">");
      out.print(sbO);
      out.println("</annotation>");
     
      out.println("<annotation scope=\"" + tokenFile + "\" provides=\"MPQA-direct-subjective\">");
      out.print(sbD);
      out.println("</annotation>");
      
      printSubjEnd(out);
      out.close();
      posReader.close();
      lemmaReader.close();
      br.close();
      if (depReader != null)
        depReader.close();
      if (predReader != null)
        predReader.close();
      if (argReader != null)
        argReader.close();
    }
    
    long t1 = System.currentTimeMillis();
    // Rates divide by elapsed milliseconds. A zero interval gives Infinity or NaN under double
    // arithmetic.
    double sPerSec = 1000.0 * countSentences / (t1 - t0);
    double wPerSec = 1000.0 * countWords / (t1 - t0);
    System.out.format("Processed %f sentences per second.\n", sPerSec);
    System.out.format("Processed %f words per second.\n", wPerSec);
  }

  
  /**
   * Finds candidate holder nodes once per sentence, then asks bestSource for each expression. A
   * non-null result replaces the expression's nested source with a one-element list, and a null
   * result leaves the existing value untouched.
   */
  private static void addHolders(MPQASentence sen, LocalLinkClassifier llm) {
    ArrayList<DepNode> cands = LocalLinkClassifier.findCandidates(sen);
    for (MPQAExpression expr : sen.exprs) {
      MPQAAgent ag = MPQASentenceReranker.bestSource(llm, expr, cands, false);
      if (ag != null) {
        expr.nestedSource = new ArrayList<MPQAAgent>();
        expr.nestedSource.add(ag);
      }
    }
  }
}
