/*
 * Builds text encodings of a reranking candidate for tree-kernel input: a dependency-graph view,
 * two phrase-structure views, a flat word sequence and a predicate-argument view. Each view marks
 * the nodes that opinion expressions cover by appending "#" and the expression type. Words are
 * lowercased and digits 1–9 become 0, so "2019" becomes "0000". Graph and tree views work on
 * clones, so the candidate keeps its original annotations. printCand writes one labelled line
 * holding up to two candidates' encodings and base scores, and markNodesPA depends on setLexicons
 * having been called first.
 */
package bririfen.fullsystem;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import bririfen.io.MPQAExpression;
import bririfen.sequences.Candidate;

import se.evsavia.cs.nlp.depsrl.format.LexicalDB;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.pstree.EmptyNode;
import se.evsavia.cs.nlp.nlputils.pstree.Node;
import se.evsavia.cs.nlp.nlputils.pstree.NonterminalNode;
import se.evsavia.cs.nlp.nlputils.pstree.PhraseStructureTree;
import se.evsavia.cs.nlp.nlputils.pstree.TerminalNode;
import se.evsavia.cs.nlp.nlputils.pstree.TokenNode;

import cylarel.ArgLink;
import cylarel.EventSemNode;
import cylarel.CylaRel;
import cylarel.SemNode;
import cylarel.TKLinearizer;

import obremex.Linearizer;

public class TKEncodings
{
  /**
   * Writes the label, four "|BT|"-separated trees for the first candidate, four for the second
   * (left empty when dgU2 is null), then "|ET|", the base-score vectors split by "|BV|", and
   * finally "|EV|". Only dgU2 decides whether the second candidate is present.
   */
  static void printCand(PrintWriter pw, boolean positive, String dgU1, String dgU2, String ps1,
      String ps2, String seq1, String seq2, String pas1, String pas2, double baseScore1,
      double baseScore2)
  {
    pw.print(positive ? "+1" : "-1");
    pw.print(" |BT| " + dgU1);
    pw.print(" |BT| " + ps1);
    pw.print(" |BT| " + seq1);
    pw.print(" |BT| " + pas1);
    if (dgU2 != null)
    {
      pw.print(" |BT| " + dgU2);
      pw.print(" |BT| " + ps2);
      pw.print(" |BT| " + seq2);
      pw.print(" |BT| " + pas2);
    }
    else
    {
      pw.print(" |BT|");
      pw.print(" |BT|");
      pw.print(" |BT|");
      pw.print(" |BT|");
    }
    pw.print(" |ET| 1:" + baseScore1);
    if (dgU2 != null)
      pw.print(" |BV| 1:" + baseScore2);
    else
      pw.print(" |BV|");
    pw.println(" |EV|");
    pw.flush();
  }

  /**
   * Marks the POS of every node inside an expression, for example "NN#" plus the type; a node
   * covered by two expressions gets two suffixes.
   */
  static String markNodesDG(Candidate c, boolean lex)
  {
    DepGraph clone = (DepGraph) c.mpqaSentence.dg.clone();
    for (int i = 1; i < clone.nodes.length; ++i)
    {
      String w = clone.nodes[i].word.toLowerCase();
      w = w.replaceAll("[1-9]", "0");
      clone.nodes[i].word = w;
    }
    for (MPQAExpression s : c.mpqaSentence.exprs)
    {
      for (DepNode n : s.span)
        clone.nodes[n.position].pos = clone.nodes[n.position].pos + "#" + s.type;
    }
    return Linearizer.linearize1(clone, lex);
  }

  /**
   * A top node without children counts as failed, and one with more than two children counts as
   * fine. Otherwise the parse counts as failed when the first child is missing or its label is
   * null or "FAILED".
   */
  private static boolean isFailedPSParse(PhraseStructureTree tree)
  {
    NonterminalNode top = (NonterminalNode) tree.getTopNode();
    if (top.getChildren() == null)
      return true;

    if (top.getChildren().size() > 2)
      return false;

    Node c = top.getChild(0);
    if (c == null)
      return true;
    if (c.getLabel() == null || c.getLabel().equals("FAILED"))
      return true;
    return false;
  }

  /**
   * Expression spans are 1-based graph positions, compared against tree spans as start = first - 1
   * and end = last. For nodes 3..5 the bounds are 2 and 5, so a tree node spanning (2,4) is
   * marked.
   */
  static String markNodesPS(Candidate c)
  {
    if (isFailedPSParse(c.mpqaSentence.pstree))
      return "(S0 FAILED)";
    
    PhraseStructureTree clone = (PhraseStructureTree) c.mpqaSentence.pstree.clone();
    for (TerminalNode tn : clone.getTokens())
    {
      if (tn instanceof EmptyNode)
        continue;
      TokenNode t = (TokenNode) tn;
      String w = t.getWord().toLowerCase();
      w = w.replaceAll("[1-9]", "0");
      t.setWord(w);
    }
    if (c.mpqaSentence.exprs.isEmpty())
      return clone.toStrippedBracketing();
    for (Node n : clone.getNodes())
    {
      for (MPQAExpression s : c.mpqaSentence.exprs)
      {
        int start = s.span.get(0).position - 1;
        int end = s.span.get(s.span.size() - 1).position;
        Pair<Integer,Integer> span = n.span();
        if (span.left.intValue() >= start && span.right.intValue() <= end)
        {
          if (n instanceof TokenNode)
          {
            TokenNode tn = (TokenNode) n;
            tn.setPos(tn.getPos() + "#" + s.type);
          }
          else if (n instanceof NonterminalNode)
          {
            NonterminalNode nt = (NonterminalNode) n;
            nt.setLabel(nt.getLabel() + "#" + s.type);
          }
          break; // each node is marked with the first expression covering it
        }
      }
    }
    // If the marked tree cannot be bracketed, diagnostics are printed and the JVM exits, so the
    // null return is never used.
    try
    {
      return clone.toStrippedBracketing();
    }
    catch (Exception e)
    {
      System.out.println("Error: ");
      System.out.println(c.mpqaSentence.exprs);
      System.out.println(c.mpqaSentence.pstree.tabbedOutput());
      System.out.println(clone.tabbedOutput());
      e.printStackTrace();
      System.exit(1);
      return null;
    }
  }

  /**
   * Marks each expression token's POS and every ancestor up to the token's maximal subtree. Unlike
   * markNodesPS, suffixes accumulate: if two tokens of one expression share the NP that is their
   * maximal subtree, the NP becomes "NP#t#t".
   */
  static String markNodesPS2(Candidate c)
  {
    if (isFailedPSParse(c.mpqaSentence.pstree))
      return "(S0 FAILED)";
    
    PhraseStructureTree clone = (PhraseStructureTree) c.mpqaSentence.pstree.clone();
    for (TerminalNode tn : clone.getTokens())
    {
      if (tn instanceof EmptyNode)
        continue;
      TokenNode t = (TokenNode) tn;
      String w = t.getWord().toLowerCase();
      w = w.replaceAll("[1-9]", "0");
      t.setWord(w);
    }
    if (c.mpqaSentence.exprs.isEmpty())
      return clone.toStrippedBracketing();
    List<TerminalNode> ts = clone.getTokens();
    for (MPQAExpression s : c.mpqaSentence.exprs)
    {
      for (DepNode n : s.span)
      {
        int position = n.position - 1;
        TokenNode t = (TokenNode) ts.get(position);
        // The token list must line up with graph positions minus one; a mismatch stops encoding.
        if (t.getPosition() != position)
          throw new RuntimeException("!!!");
        Node maxSubtree = t.getSubtree();
        if (maxSubtree == null)
          throw new RuntimeException("null");
        String p = t.getPos();
        // Bracket POS tags are renamed before the suffix is added so the bracketed output keeps
        // balanced parentheses.
        if (p.equals("("))
          p = "-LRB-";
        else if (p.equals(")"))
          p = "-RRB-";
        t.setPos(p + "#" + s.type);
        if (maxSubtree != t)
        {
          NonterminalNode nn = t.getParent();
          nn.setLabel(nn.getLabel() + "#" + s.type);
          while (nn != maxSubtree)
          {
            nn = nn.getParent();
            nn.setLabel(nn.getLabel() + "#" + s.type);
          }
        }
      }
    }
    return clone.toStrippedBracketing();
  }

  static String markSeqAroundWords(Candidate c)
  {
    String[] starts = new String[c.mpqaSentence.dg.nodes.length];
    String[] ends = new String[c.mpqaSentence.dg.nodes.length];
    for (MPQAExpression s : c.mpqaSentence.exprs)
    {
      int start = s.span.get(0).position;
      int end = s.span.get(s.span.size() - 1).position;
      starts[start] = s.type;
      ends[end] = s.type;
    }
    StringBuilder sb = new StringBuilder("(SEQ ");
    for (int i = 1; i < c.mpqaSentence.dg.nodes.length; ++i)
    {
      DepNode n = c.mpqaSentence.dg.nodes[i];
      if (starts[i] != null)
        sb.append("(B-" + starts[i] + ")");
      String w = n.word.toLowerCase();
      w = w.replaceAll("[1-9]", "0");
      w = w.replaceAll("\\(", "-LRB-");
      w = w.replaceAll("\\)", "-RRB-");
      sb.append("(" + w + ")");
      if (ends[i] != null)
        sb.append("(E-" + ends[i] + ")");
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Lexicons handed to processPAs; they stay null until setLexicons runs.
   */
  private static LexicalDB pb;
  private static LexicalDB nb;

  static void setLexicons(LexicalDB pb, LexicalDB nb)
  {
    TKEncodings.pb = pb;
    TKEncodings.nb = nb;
  }

  /**
   * Builds semantic nodes from the predicate-argument structures, suffixes an event lemma when an
   * expression contains the event's node, and suffixes an argument link's role when it contains
   * the argument's node. Several expressions can stack suffixes on the same item.
   */
  static String markNodesPA(Candidate c)
  {
    ArrayList<SemNode> semNodes = CylaRel.processPAs(c.mpqaSentence.pas,
        c.mpqaSentence.dg, pb, nb);
    for (MPQAExpression expr : c.mpqaSentence.exprs)
    {
      for (SemNode sn : semNodes)
      {
        if (!(sn instanceof EventSemNode))
          continue;
        EventSemNode esn = (EventSemNode) sn;
        if (expr.span.contains(esn.n))
          esn.lemma = esn.lemma + "#" + expr.type;
        for (ArgLink al : esn.args)
        {
          SemNode asn = al.arg;
          if (expr.span.contains(asn.n))
            al.rid = al.rid + "#" + expr.type;
        }
      }
    }
    return TKLinearizer.flatTreeRepresentation2(semNodes);
  }
}
