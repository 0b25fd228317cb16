/*
 * Loads a sequence tagging model, a link classifier, a reranker, a sentence subjectivity
 * classifier, polarity and intensity classifiers and a subjectivity lexicon. It then starts an
 * external parser process and checks it with one test sentence before serving tokenized sentences
 * over sockets. In LOCAL mode it listens on a port and gives each accepted connection its own
 * thread; otherwise it connects out to the given host and serves that single connection on the
 * main thread. Each non-empty input line is parsed, classified as subjective or not, tagged
 * k-best, reranked and labelled for polarity and intensity, and one reply line goes back. All
 * connections share one parser process, so parsing and model calls are serialized on the Server
 * class lock.
 */
package bririfen.fullsystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import bririfen.io.MPQAAgent;
import bririfen.io.MPQAAgentInstance;
import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;
import bririfen.locallink.LocalLinkClassifier;
import bririfen.polarity.BaselinePolarityClassifier;
import bririfen.sequences.Candidate;
import bririfen.sequences.RerankingFE;
import bririfen.sequences.SentenceData;

import lantenia.BOWSubjSentClassifier;
import lantenia.SubjectivityLexicon;

import se.evsavia.cs.nlp.depsrl.format.CoNLL2008Format;
import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.annotations.AnnotationLayer;
import se.evsavia.cs.nlp.nlputils.annotations.Span;
import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.DoubleObjPair;
import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.EncodedCandidateSet;
import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;
import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;
import se.evsavia.cs.nlp.opinions.SeqLabeler;
import se.evsavia.cs.nlp.opinions.TaggingModel;

public class Server
{
  public static void main(String argv[])
  {
    server(argv);
  }

  private static void server(String argv[])
  {
    // Arguments are taken from positions 1 through 11, so the array needs at least twelve entries
    // or this throws before any model loads.
    String subjLexFile = argv[1];
    int Nseq_arg = Integer.parseInt(argv[2]);
    int Nsrcseq_arg = Integer.parseInt(argv[3]);
    String taggingModelFile = argv[4];
    String linkModelFile = argv[5];
    String rerankerModelFile = argv[6];
    String subjSenModelFile = argv[7];
    String polIntModelFile = argv[8];
    String parserCmd = argv[9];
    String forwardHost = argv[10];
    int port = Integer.parseInt(argv[11]);

    try
    {
      System.out.println("Loading sequence model...");
      TaggingModel baseSeqModel = SeqLabeler.loadModel(taggingModelFile);

      System.out.println("Loading link model...");
      LocalLinkClassifier llc = LocalLinkClassifier.loadModel(linkModelFile);

      System.out.println("Loading reranker model...");
      // The reranker file is read strictly in its stored order: feature extractor, classifier,
      // then the two saved counts.
      ObjectInputStream ois = new ObjectInputStream(Ax.openFileStream(rerankerModelFile));
      RerankingFE rfe = (RerankingFE) ois.readObject();
      @SuppressWarnings("unchecked")
      Classifier<EncodedCandidateSet,Integer> rcl = (Classifier<EncodedCandidateSet,Integer>) ois.readObject();
      int Nseq_saved = ois.readInt();
      int Nsrcseq_saved = ois.readInt();
      // A command-line value below 1 falls back to the count stored with the model; for example an
      // argument of 0 with a saved count of 20 gives Nseq = 20.
      int Nseq;
      if (Nseq_arg < 1)
      {
        System.out.println("Setting Nseq to saved: " + Nseq_saved);
        Nseq = Nseq_saved;
      }
      else
        Nseq = Nseq_arg;
      int Nsrcseq;
      if (Nsrcseq_arg < 1)
      {
        System.out.println("Setting Nsrcseq to saved: " + Nsrcseq_saved);
        Nsrcseq = Nsrcseq_saved;
      }
      else
        Nsrcseq = Nsrcseq_arg;
      ois.close();

      System.out.println("Loading subjectivity lexicon...");
      SubjectivityLexicon subjLex = new SubjectivityLexicon(subjLexFile);

      System.out.println("Loading sentence classifier...");
      ois = new ObjectInputStream(Ax.openFileStream(subjSenModelFile));
      SymbolEncoder senEnc = (SymbolEncoder) ois.readObject();
      @SuppressWarnings("unchecked")
      Classifier<SparseVector,Integer> senCl = (Classifier<SparseVector,Integer>) ois.readObject();
      ois.close();

      System.out.println("Loading polarity and intensity classifiers...");
      ois = new ObjectInputStream(Ax.openFileStream(polIntModelFile));
      @SuppressWarnings("unchecked")
      Classifier<SparseVector,Integer> polCl = (Classifier<SparseVector,Integer>) ois.readObject();
      @SuppressWarnings("unchecked")
      Classifier<SparseVector,Integer> intCl = (Classifier<SparseVector,Integer>) ois.readObject();
      ois.close();

      System.out.println("Starting parser...");
      // The parser is driven line by line: one tokenized sentence goes to its standard input and
      // one CoNLL 2008 formatted graph is read back from its standard output.
      Process process = Runtime.getRuntime().exec(parserCmd);
      final PrintWriter toParser = new PrintWriter(process.getOutputStream());
      final Scanner fromParser = new Scanner(process.getInputStream());
      // A warm-up sentence proves the parser answers before any client is accepted; a null parse
      // aborts startup through the outer catch.
      toParser.println("I am testing .");
      toParser.flush();
      Triple<DepGraph,DepGraph,List<PAStructure>> parse = CoNLL2008Format.readNextGraph(fromParser);
      if (parse == null)
        throw new RuntimeException("could not read parse!");
      System.out.println("Done.");

      if (forwardHost.equals("LOCAL"))
      {
        ServerSocket ss = new ServerSocket(port);
        System.out.println("Listening on port " + port + ".");
        // The accept loop never ends; every client thread shares the loaded models and the same
        // parser streams.
        while (true)
        {
          final Socket socket = ss.accept();
          System.out.println("Incoming connection from " + socket.getInetAddress());
          (new Thread()
          {
            @Override
            public void run()
            {
              try
              {
                handleSocket(socket, fromParser, toParser, subjLex, senCl, senEnc, baseSeqModel,
                    Nseq, polCl, intCl, llc, Nsrcseq, rfe, rcl);
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }
            }
          }).start();
        }
      }
      else
      {
        final Socket socket = new Socket(forwardHost, port);
        System.out.println("Forwarding to " + forwardHost + ":" + port + ".");
        handleSocket(socket, fromParser, toParser, subjLex, senCl, senEnc, baseSeqModel, Nseq,
            polCl, intCl, llc, Nsrcseq, rfe, rcl);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Serves one connection until the peer closes its side, answering each input line with exactly
   * one output line so replies stay matched to requests.
   */
  private static void handleSocket(Socket socket, Scanner fromParser, PrintWriter toParser,
      SubjectivityLexicon subjLex, Classifier<SparseVector,Integer> senCl, SymbolEncoder senEnc,
      TaggingModel baseSeqModel, int Nseq, Classifier<SparseVector,Integer> polCl,
      Classifier<SparseVector,Integer> intCl, LocalLinkClassifier llc, int Nsrcseq, RerankingFE rfe,
      Classifier<EncodedCandidateSet,Integer> rcl) throws IOException
  {
    BufferedReader fromSocket = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    PrintWriter toSocket = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
    String tokenizedLine = fromSocket.readLine();
    while (tokenizedLine != null)
    {
      System.out.println("Read line: |" + tokenizedLine + "|");
      if (tokenizedLine.isEmpty())
      {
        // An empty request gets an empty reply, and the parser is not called.
        toSocket.println();
        toSocket.flush();
      }
      else
      {
        boolean isSubj;
        Candidate guess;
        // Writing the sentence and reading its parse must happen as one step under a lock shared
        // by all threads; otherwise two threads could interleave on the parser and each read the
        // other's graph.
        synchronized (Server.class)
        {
          toParser.println(tokenizedLine);
          toParser.flush();
          Triple<DepGraph,DepGraph,List<PAStructure>> parse = CoNLL2008Format
              .readNextGraph(fromParser);
          // This RuntimeException is not an IOException, so it escapes the thread's handler and
          // ends this connection's handling.
          if (parse == null)
            throw new RuntimeException("parse == null");
          isSubj = BOWSubjSentClassifier.classifySentence(subjLex, parse, senCl, senEnc);
          SentenceData sd = kbest(baseSeqModel, subjLex, parse.first,
              (ArrayList<PAStructure>) parse.third, Nseq);
          guess = MPQASentenceReranker.rerankSentenceUnscored(sd, llc, Nsrcseq, rfe, rcl); 
          addPolInt(guess.mpqaSentence, polCl, intCl, subjLex);
        }
        // Reply format is "T " or "F " (subjective or not) followed by the expressions; it is
        // written outside the lock so a slow client does not hold up the others.
        toSocket.println((isSubj ? "T " : "F ") + senToString(guess.mpqaSentence));
        toSocket.flush();
      }
      tokenizedLine = fromSocket.readLine();
    }
    // Close failures are ignored; closing either socket stream also closes the socket.
    try
    {
      fromSocket.close();
    }
    catch (Exception e)
    {
    }
    try
    {
      toSocket.close();
    }
    catch (Exception e)
    {
    }
    System.out.println("Closed connection.");
  }

  /**
   * Builds an n-by-6 token table from graph nodes 1..n, skipping root node 0, and tags it k-best.
   * A 4-word sentence has 5 nodes, giving 4 rows of word, POS, lemma, lexicon clue and two "_"
   * columns.
   */
  public static SentenceData kbest(TaggingModel model, SubjectivityLexicon sl, DepGraph dg,
      ArrayList<PAStructure> pas, int k)
  {
    int n = dg.nodes.length - 1;
    int m = 6;
    String[][] tokens = new String[n][m];
    for (int i = 0; i < n; ++i)
    {
      DepNode dn = dg.nodes[i+1];
      tokens[i][0] =  dn.word;
      tokens[i][1] = dn.pos;
      tokens[i][2] = dn.lemma;
      // Tokens with no lexicon entry get "_" in the clue column.
      String ss = sl.lookup(dn.word, dn.pos, dn.lemma);
      if (ss == null)
        tokens[i][3] = "_";
      else
        tokens[i][3] =ss; 
      tokens[i][4]="_";
      tokens[i][5]="_";
    }
    ArrayList<DoubleObjPair<AnnotationLayer>> out = SeqLabeler.tagSentenceKBest(model, tokens, k);
    return convertSentence(out, dg, pas);
  }

  /**
   * Turns each k-best tagging into one candidate that keeps the tagger's score. Spans have an
   * exclusive end and are shifted by one onto graph nodes, so tokenStart 2 and tokenEnd 4 become
   * nodes 3 and 4. All candidates share the same graph and predicate-argument list.
   */
  private static SentenceData convertSentence(ArrayList<DoubleObjPair<AnnotationLayer>> cands,
      DepGraph dg, ArrayList<PAStructure> pas)
  {
    SentenceData out = new SentenceData();
    for (DoubleObjPair<AnnotationLayer> p : cands)
    {
      Candidate cand = new Candidate();
      cand.baseScore = p.left;
      MPQASentence sen = new MPQASentence();
      sen.dg = dg;
      sen.pas = pas;
      for (Span s : p.right)
      {
        MPQAExpression expr = new MPQAExpression();
        expr.type = s.label;
        expr.span = new ArrayList<DepNode>();
        for (int i = s.tokenStart; i < s.tokenEnd; ++i)
          expr.span.add(dg.nodes[i + 1]);
        expr.containingSentence = sen;
        sen.exprs.add(expr);
      }
      cand.mpqaSentence = sen;
      out.candidates.add(cand);
    }
    return out;
  }

  /**
   * Adds lexicon clues on first use, then fills polarity and intensity for every expression except
   * type "os". Either classifier may be null, and then that attribute is left untouched.
   */
  public static void addPolInt(MPQASentence sen, Classifier<SparseVector,Integer> polCl,
      Classifier<SparseVector,Integer> intCl, SubjectivityLexicon sl)
  {
    if (sen.slClues == null)
      addSlClues(sen, sl);
    for (MPQAExpression expr : sen.exprs)
    {
      if (expr.type.equals("os"))
        continue;
      SparseVector sv = BaselinePolarityClassifier.represent(expr, null);
      if (polCl != null)
      {
        expr.polarity = BaselinePolarityClassifier.decodePol(polCl.classify(sv).intValue());
      }
      if (intCl != null)
      {
        expr.intensity = BaselinePolarityClassifier.decodeInt(intCl.classify(sv).intValue());
      }
    }
  }

  /**
   * Builds a clue list aligned with graph indices, so entry i holds the lexicon result for node i,
   * which may be null. It may run only once per sentence and needs a graph.
   */
  private static void addSlClues(MPQASentence sen, SubjectivityLexicon lex)
  {
    if (sen.slClues != null)
      throw new IllegalArgumentException("already added");
    if (sen.dg == null)
      throw new IllegalArgumentException("dg == null");

    // compute subjectivity clues for this sentence
    sen.slClues = new ArrayList<String>();
    sen.slClues.add(null); // dependency graphs are 1-indexed

    for (int i = 1; i < sen.dg.nodes.length; ++i)
    {
      DepNode n = sen.dg.nodes[i];
      sen.slClues.add(lex.lookup(n.word, n.pos, n.lemma));
    }
  }

  /**
   * Joins expressions with ", "; with no expressions the result is empty, so the reply is just "T
   * " or "F ".
   */
  private static String senToString(MPQASentence sen)
  {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (MPQAExpression expr : sen.exprs)
    {
      if (!first)
        sb.append(", ");
      else
        first = false;
      sb.append(exprToString(expr));
    }
    return sb.toString();
  }

  /**
   * Produces "[type first,last source polarity intensity]", where first and last are the graph
   * positions of the span ends. The source is taken from the last nested agent: "n" when absent or
   * null, "i" implicit, "w" writer, otherwise the span ends of its single instance.
   */
  private static String exprToString(MPQAExpression expr)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[" + expr.type + " ");
    sb.append(expr.span.get(0).position + "," + expr.span.get(expr.span.size() - 1).position);
    sb.append(" ");
    if (expr.nestedSource != null)
    {
      MPQAAgent ag = expr.nestedSource.get(expr.nestedSource.size() - 1);
      if (ag == null)
        sb.append("n");
      else if (ag.isImplicit)
        sb.append("i");
      else if (ag.isWriter)
        sb.append("w");
      else
      {
        // An explicit agent must have exactly one instance, or formatting fails.
        if (ag.instances.size() != 1)
          throw new IllegalArgumentException("size != 1");
        MPQAAgentInstance ai = ag.instances.get(0);
        sb.append(ai.span.get(0).position + "," + ai.span.get(ai.span.size() - 1).position);
      }
    }
    else
      sb.append("n");
    sb.append(" " + expr.polarity + " " + expr.intensity + "]");
    return sb.toString();
  }
}
