/*
 * Holds one sentence's parse structures and its expression annotations, and scores another
 * sentence's expressions against them. Each compare method treats this object's expressions as
 * gold and the argument's as guesses. It fills a new PRFStats with gold and guess counts, overlap
 * and exact-match counts, and summed two-way coverage from getSpanCoverage. Link scoring uses the
 * last agent of each expression's nestedSource and pairs agent instances that share a dependency
 * graph. The pruning methods edit the expression list in place. replaceDepTree moves the nodes
 * held by expressions, by this sentence's agent instances and by predicate-argument structures
 * onto a new graph of equal length.
 */
package bririfen.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.annotations.Span;
import se.evsavia.cs.nlp.nlputils.core.PRFStats;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.pstree.PhraseStructureTree;

public class MPQASentence implements Serializable {
  private static final long serialVersionUID = 0l;
  /**
   * Its nodes array is indexed by node position in replaceDepTree, and link scoring compares
   * graphs by reference to tell whether two agent instances lie in the same sentence.
   */
  public DepGraph dg;
  public PhraseStructureTree pstree;
  public ArrayList<Span> discConns;
  public ArrayList<String> slClues;
  /**
   * clone hands this same list to the copy, so replaceDepTree on either sentence rewrites the
   * PAStructure objects both of them see.
   */
  public ArrayList<PAStructure> pas = new ArrayList<PAStructure>();
  
  /**
   * Order matters: equalsAnnotation compares by index, compareExpressionsUnique lets earlier gold
   * expressions claim guesses first, and pruning keeps whichever expression the scan reaches
   * first.
   */
  public ArrayList<MPQAExpression> exprs = new ArrayList<MPQAExpression>();
  
  /**
   * Every same-type guess adds its coverage for each gold expression, so a gold expression
   * touching two guesses adds twice. nOverlap counts gold expressions with some pfc above zero;
   * nCorrect counts those with a guess covered above ONE both ways.
   */
  public PRFStats compareExpressions(MPQASentence sen) {
    PRFStats out = new PRFStats();
    out.nInGold += exprs.size();
    out.nGuesses += sen.exprs.size();
    for (MPQAExpression e1 : exprs) { 
      boolean foundOverlap = false;
      boolean foundExact = false;
      for (MPQAExpression e2 : sen.exprs)
        if (e1.type.equals(e2.type)) {
          double pfc = e1.getSpanCoverage(e2);
          double pgc = e2.getSpanCoverage(e1);
          out.propFound += pfc;
          out.propGuessed += pgc;
          if (pfc > 0.0) foundOverlap = true;
          // Both directions must pass. A guess covering the whole gold expression plus extra words
          // gives pfc 1.0 but pgc below 1.0, so it counts as overlap, not exact.
          if (pfc > ONE && pgc > ONE) foundExact = true;
        }
      if (foundOverlap) out.nOverlap++;
      if (foundExact) out.nCorrect++;
    }
    return out;
  }
  
  /**
   * Like compareExpressions, but each guess gives coverage to at most one gold expression, the one
   * with the highest two-way coverage. Gold expressions are handled in list order, so earlier ones
   * claim guesses first; a guess that does not overlap is not claimed.
   */
  public PRFStats compareExpressionsUnique(MPQASentence sen) {
    PRFStats out = new PRFStats();
    out.nInGold += exprs.size();
    out.nGuesses += sen.exprs.size();
    
    // Guesses already claimed by an earlier gold expression; the overlap and exact flags below
    // also ignore them.
    HashSet<MPQAExpression> done2 = new HashSet<MPQAExpression>();
    for (MPQAExpression e1 : exprs) { 
      boolean foundOverlap = false;
      boolean foundExact = false;
      MPQAExpression max = null;
      // Starting at negative infinity lets even a zero-score guess be picked here; the check at
      // the bottom then refuses to claim it.
      double maxScore = Double.NEGATIVE_INFINITY;
      for (MPQAExpression e2 : sen.exprs)
        if (!done2.contains(e2) && e1.type.equals(e2.type)) {
          double pfc = e1.getSpanCoverage(e2);
          double pgc = e2.getSpanCoverage(e1);
          // Example: a guess with pfc 0.5 and pgc 1.0 scores 1.5 and beats one with 1.0 and 0.4,
          // which scores 1.4. On a tie the earlier guess stays, because the test is strict.
          if (pfc + pgc > maxScore) {
            max = e2;
            maxScore = pfc + pgc;
          }
          if (pfc > 0.0) foundOverlap = true;
          if (pfc > ONE && pgc > ONE) foundExact = true;
        }
      if (foundOverlap) out.nOverlap++;
      if (foundExact) out.nCorrect++;
      if (max != null && maxScore > 0.0) {
        // Coverage is recomputed for the chosen guess because only the sum was kept during the
        // scan.
        double pfc = e1.getSpanCoverage(max);
        double pgc = max.getSpanCoverage(e1);
        out.propFound += pfc;
        out.propGuessed += pgc;
        done2.add(max);
      }
    }
    return out;
  }
  
  /**
   * Type is ignored here apart from dropping "os" on both sides, so any other gold expression may
   * match any other guess whatever their types.
   */
  public PRFStats compareExpressionsSimple(MPQASentence sen) {
    PRFStats out = new PRFStats();
    for (MPQAExpression e1 : exprs) 
      if (!e1.type.equals("os")) out.nInGold++;
    
    for (MPQAExpression e2 : sen.exprs) 
      if (!e2.type.equals("os")) out.nGuesses++;
    
    for (MPQAExpression e1 : exprs) { 
      if (e1.type.equals("os")) continue;
      boolean foundOverlap = false;
      boolean foundExact = false;
      for (MPQAExpression e2 : sen.exprs) {
        if (e2.type.equals("os")) continue;
        double pfc = e1.getSpanCoverage(e2);
        double pgc = e2.getSpanCoverage(e1);
        out.propFound += pfc;
        out.propGuessed += pgc;
        if (pfc > 0.0) foundOverlap = true;
        if (pfc > ONE && pgc > ONE) foundExact = true;
      }
      if (foundOverlap) out.nOverlap++;
      if (foundExact) out.nCorrect++;
    }
    return out;
  }
  
  /**
   * The match is by position: the same expressions in a different order compare unequal.
   */
  public boolean equalsAnnotation(MPQASentence sen) {
    int n = this.exprs.size();
    if (n != sen.exprs.size()) return false;
    for (int i = 0; i < n; i++) {
      MPQAExpression e1 = this.exprs.get(i);
      MPQAExpression e2 = sen.exprs.get(i);
      if (!e1.equalsAnnotation(e2)) return false;
    }
    return true;
  }
  
  /**
   * Takes the last entry of nestedSource as the source agent. An empty list, like a missing one,
   * gives no link.
   */
  public PRFStats compareLinksOld(MPQASentence sen) {
    PRFStats out = new PRFStats();
    out.nInGold += getNLinks();
    out.nGuesses += sen.getNLinks();
    for (MPQAExpression e1 : exprs) {
      if (e1.nestedSource == null || e1.nestedSource.isEmpty()) continue;
      MPQAAgent a1 = e1.nestedSource.get(e1.nestedSource.size() - 1);
      if (a1 == null) continue;
      for (MPQAExpression e2 : sen.exprs) {
        if (!e1.overlaps(e2)) continue;
        if (e2.nestedSource == null || e2.nestedSource.isEmpty()) continue;
        MPQAAgent a2 = e2.nestedSource.get(e2.nestedSource.size() - 1);
        if (a2 == null) continue;
        // Two writer sources or two implicit sources count as a full match worth 1 in each
        // coverage sum. The break stops this gold expression from being scored again; other
        // overlapping guesses can each add to nOverlap.
        if ((a1.isWriter && a2.isWriter) || (a1.isImplicit && a2.isImplicit)) {
            out.nCorrect++;
            out.nOverlap++;
            out.propFound++;
            out.propGuessed++;
            break;
        }
        MPQAAgentInstance bestI1 = null;
        MPQAAgentInstance bestI2 = null;
        // Double.MIN_VALUE is the smallest positive double, so only instance pairs with some
        // positive coverage become best; with none, bestI1 stays null and the guess adds nothing.
        double bestOverlap = Double.MIN_VALUE;
        for (MPQAAgentInstance i1 : a1.instances) {
          for (MPQAAgentInstance i2 : a2.instances) {
            if (i2 == null) continue;
            if (i1.containingSentence == null || i2.containingSentence == null) continue;
            // Instances are paired only when their sentences hold the very same DepGraph object.
            if (i1.containingSentence.dg != i2.containingSentence.dg) continue;
            double overlap = i1.getSpanCoverage(i2);
            if (overlap > bestOverlap) {
              bestOverlap = overlap;
              bestI1 = i1;
              bestI2 = i2;
            }
          }
        }
        if (bestI1 != null) {
          out.nOverlap++;
          out.propFound += bestOverlap;
          out.propGuessed += bestI2.getSpanCoverage(bestI1);
          // An exact link needs equal span sizes as well as coverage above ONE from the gold
          // instance's side.
          if (bestI1.span.size() == bestI2.span.size() && bestOverlap > ONE)
            out.nCorrect++;
        }
      }
    }
    return out;
  }
  
  /**
   * Uses the same test as the loop in compareLinksOld, so the gold and guess totals count exactly
   * the expressions that loop considers.
   */
  private int getNLinks() {
    int count = 0;
    for (MPQAExpression e1 : exprs) {
      if (e1.nestedSource == null || e1.nestedSource.isEmpty()) continue;
      MPQAAgent a1 = e1.nestedSource.get(e1.nestedSource.size() - 1);
      if (a1 == null) continue;
      count++;
    }
    return count;
  }
  
  private int getNLinks(String etype, Boolean nonlocal, Boolean writer, Boolean implicit) {
    int count = 0;
    for (MPQAExpression e1 : exprs)
      if (relevantLink(e1, etype, nonlocal, writer, implicit)) count++;
    return count;
  }
  
  /**
   * Each Boolean filter is ignored when null and must hold when set. nonlocal TRUE requires a last
   * source agent with no instances, and FALSE requires at least one. Example: writer TRUE with the
   * rest null keeps only expressions whose last source agent is the writer.
   */
  private static boolean relevantLink(MPQAExpression e1, String etype, Boolean nonlocal, 
      Boolean writer, Boolean implicit) {
    if (e1.nestedSource == null || e1.nestedSource.isEmpty()) return false;
    MPQAAgent a1 = e1.nestedSource.get(e1.nestedSource.size() - 1);
    if (a1 == null) return false;
    
    if (nonlocal != null) {
      if (nonlocal && a1.instances.size() > 0) return false;
      if (!nonlocal && a1.instances.size() == 0) return false;
    }
    
    if (writer != null) {
      if (writer && !a1.isWriter) return false;
      if (!writer && a1.isWriter) return false;
    }
    
    if (implicit != null) {
      if (implicit && !a1.isImplicit) return false;
      if (!implicit && a1.isImplicit) return false;
    }
    
    // Type is checked last; a null etype accepts every type.
    if (etype != null && !e1.type.equals(etype)) return false;
    return true;
  }
  
  /**
   * With every filter null, relevantLink only checks that a last source agent exists, so the
   * scoring equals compareLinksOld.
   */
  public PRFStats compareLinks(MPQASentence sen) {
    return compareLinks(sen, null, null, null, null);
  }
  
  /**
   * The filters apply to gold and guesses alike, so a guess that fails them can neither match nor
   * be counted.
   */
  public PRFStats compareLinks(MPQASentence sen, String etype, Boolean nonlocal, 
      Boolean writer, Boolean implicit) {
    PRFStats out = new PRFStats();
    out.nInGold += getNLinks(etype, nonlocal, writer, implicit);
    out.nGuesses += sen.getNLinks(etype, nonlocal, writer, implicit);
    for (MPQAExpression e1 : exprs) {
      if (!relevantLink(e1, etype, nonlocal, writer, implicit)) continue;
      // relevantLink has already ensured this agent exists, so no null check is repeated here.
      MPQAAgent a1 = e1.nestedSource.get(e1.nestedSource.size() - 1);
      for (MPQAExpression e2 : sen.exprs) {
        if (!e1.overlaps(e2)) continue;
        if (!relevantLink(e2, etype, nonlocal, writer, implicit)) continue;
        MPQAAgent a2 = e2.nestedSource.get(e2.nestedSource.size() - 1);
        if ((a1.isWriter && a2.isWriter) || (a1.isImplicit && a2.isImplicit)) {
            out.nCorrect++;
            out.nOverlap++;
            out.propFound++;
            out.propGuessed++;
            break;
        }
        MPQAAgentInstance bestI1 = null;
        MPQAAgentInstance bestI2 = null;
        double bestOverlap = Double.MIN_VALUE;
        for (MPQAAgentInstance i1 : a1.instances) {
          for (MPQAAgentInstance i2 : a2.instances) {
            if (i2 == null) continue;
            if (i1.containingSentence == null || i2.containingSentence == null) continue;
            if (i1.containingSentence.dg != i2.containingSentence.dg) continue;
            double overlap = i1.getSpanCoverage(i2);
            if (overlap > bestOverlap) {
              bestOverlap = overlap;
              bestI1 = i1;
              bestI2 = i2;
            }
          }
        }
        if (bestI1 != null) {
          out.nOverlap++;
          out.propFound += bestOverlap;
          out.propGuessed += bestI2.getSpanCoverage(bestI1);
          if (bestI1.span.size() == bestI2.span.size() && bestOverlap > ONE)
            out.nCorrect++;
        }
      }
    }
    return out;
  }
  
  /**
   * Null or blank values count as "neutral", and so does "both". A value starting with 'u' drops
   * its first ten characters before comparing, so such a value must be at least ten characters
   * long or substring throws.
   */
  private final static boolean polMatch(String p1, String p2) {
    if (p1 != null) p1 = p1.trim();
    if (p2 != null) p2 = p2.trim();
    if (p1 == null || p1.equals("")) p1 = "neutral";
    if (p2 == null || p2.equals("")) p2 = "neutral";
    if (p1.charAt(0) == 'u') p1 = p1.substring(10);
    if (p2.charAt(0) == 'u') p2 = p2.substring(10);
    if (p1.equals("both")) p1 = "neutral";
    if (p2.equals("both")) p2 = "neutral";
    return p1.equals(p2);
  }
  
  /**
   * Null or empty counts as "medium", and "extreme" is folded into "high". Unlike polMatch, values
   * are not trimmed.
   */
  private final static boolean intMatch(String i1, String i2) {
    if (i1 == null || i1.equals("")) i1 = "medium";
    if (i2 == null || i2.equals("")) i2 = "medium";
    if (i1.equals("extreme")) i1 = "high";
    if (i2.equals("extreme")) i2 = "high";
    return i1.equals(i2);
  }
  
  /**
   * Both sides are first cut down to non-"os" expressions whose polarity (forPol) or intensity
   * matches value, then scored as in compareExpressionsSimple. Example: with forPol and value
   * "neutral", a gold expression with empty polarity is kept.
   */
  public PRFStats comparePolInt(MPQASentence sen, boolean forPol, String value) {
    PRFStats out = new PRFStats();
    for (MPQAExpression e1 : exprs) 
      if (!e1.type.equals("os") && ((forPol && polMatch(e1.polarity, value)) 
          || (!forPol && intMatch(e1.intensity, value)))) 
        out.nInGold++;
    
    for (MPQAExpression e2 : sen.exprs) 
      if (!e2.type.equals("os") && ((forPol && polMatch(e2.polarity, value)) 
          || (!forPol && intMatch(e2.intensity, value)))) 
        out.nGuesses++;
    
    for (MPQAExpression e1 : exprs) { 
      if (e1.type.equals("os")) continue;
      if ((forPol && !polMatch(e1.polarity, value)) 
          || (!forPol && !intMatch(e1.intensity, value))) 
        continue;
      boolean foundOverlap = false;
      boolean foundExact = false;
      for (MPQAExpression e2 : sen.exprs) {
        if (e2.type.equals("os")) continue;
        if ((forPol && !polMatch(e2.polarity, value)) 
            || (!forPol && !intMatch(e2.intensity, value))) 
          continue;
        double pfc = e1.getSpanCoverage(e2);
        double pgc = e2.getSpanCoverage(e1);
        out.propFound += pfc;
        out.propGuessed += pgc;
        if (pfc > 0.0) foundOverlap = true;
        if (pfc > ONE && pgc > ONE) foundExact = true;
      }
      if (foundOverlap) out.nOverlap++;
      if (foundExact) out.nCorrect++;
    }
    return out;
  }
  
  /**
   * Totals include every non-"os" expression, but a pair is scored only when the chosen attribute
   * agrees under polMatch or intMatch. A mismatched attribute therefore lowers overlap and recall
   * without shrinking the denominators.
   */
  public PRFStats comparePolInt(MPQASentence sen, boolean forPol) {
    PRFStats out = new PRFStats();
    for (MPQAExpression e1 : exprs) 
      if (!e1.type.equals("os")) out.nInGold++;
    
    for (MPQAExpression e2 : sen.exprs) 
      if (!e2.type.equals("os")) out.nGuesses++;
    
    for (MPQAExpression e1 : exprs) { 
      if (e1.type.equals("os")) continue;
      boolean foundOverlap = false;
      boolean foundExact = false;
      for (MPQAExpression e2 : sen.exprs) {
        if (e2.type.equals("os")) continue;
        // This skips the pair unless forPol holds and polarities match, or forPol is false and
        // intensities match.
        if ((!forPol || !polMatch(e1.polarity, e2.polarity)) && 
            (forPol || !intMatch(e1.intensity, e2.intensity))) continue;
        double pfc = e1.getSpanCoverage(e2);
        out.propFound += pfc;
        double pgc = e2.getSpanCoverage(e1);
        out.propGuessed += pgc;
        if (pfc > 0.0) foundOverlap = true;
        if (pfc > ONE && pgc > ONE) foundExact = true;
      }
      if (foundOverlap) out.nOverlap++;
      if (foundExact) out.nCorrect++;
    }
    return out;
  }
  
  public String toString() {
    return dg.toString() + "\n" + exprs.toString();
  }
  
  /**
   * Gives "[type/start/end;...]" where end is one past the last node's position. Example: type t
   * on nodes at positions 3, 4 and 5 gives "t/3/6". Each expression needs a non-empty span.
   */
  public String toBrackets() {
    StringBuilder sb = new StringBuilder("[");
    boolean first = true;
    for (MPQAExpression e : exprs) {
      if (first) first = false;
      else sb.append(";");
      sb.append(e.type);
      sb.append("/");
      sb.append(e.span.get(0).position);
      sb.append("/");
      sb.append(e.span.get(e.span.size()-1).position+1);
    }
    sb.append("]");
    return sb.toString();
  }
  
  /**
   * Removes expressions that have the same type and the same node list as another expression,
   * keeping the first of them. An expression already marked marks no other.
   */
  public void pruneIdentical() {
    HashSet<MPQAExpression> toRemove = new HashSet<MPQAExpression>();
    for (MPQAExpression e1 : exprs)
      for (MPQAExpression e2 : exprs)
        if (e1 != e2 && !toRemove.contains(e1) && e1.type.equals(e2.type) && e1.span.equals(e2.span))
          toRemove.add(e2);
    exprs.removeAll(toRemove);
  }
  
  /**
   * For each overlapping pair, the shorter expression is marked for removal. An expression already
   * marked marks no other, so of two with the same size only one is marked. Removal happens after
   * the scan, so marking does not disturb the loops.
   */
  public void pruneOverlapping() {
    HashSet<MPQAExpression> toRemove = new HashSet<MPQAExpression>();
    for (MPQAExpression e1 : exprs)
      for (MPQAExpression e2 : exprs)
        if (e1 != e2 && !toRemove.contains(e1) && e1.overlaps(e2)) {
          // Example: overlapping spans of 3 and 5 nodes mark the 3-node one. For two 4-node spans,
          // whichever is met first as e1 keeps itself and marks the other.
          if (e1.span.size() >= e2.span.size())
            toRemove.add(e2);
          else toRemove.add(e1);
        }
    exprs.removeAll(toRemove);
  }
  
  /**
   * dg, pstree and pas are shared with the copy, slClues and discConns are shallow list copies,
   * and each expression is cloned. If exprs is null, the copy keeps the empty list from the field
   * initializer.
   */
  public MPQASentence clone() {
    MPQASentence out = new MPQASentence();
    out.dg = dg;
    out.pstree = pstree;
    out.pas = pas;
    if (slClues != null) out.slClues = (ArrayList<String>)slClues.clone();
    if (discConns != null) out.discConns = (ArrayList<Span>)discConns.clone();
    if (exprs != null) {
      out.exprs = new ArrayList<MPQAExpression>();
      for (MPQAExpression ex : exprs) {
        MPQAExpression cex = ex.clone();
        // Points the cloned expression at the copy, so it refers to the new sentence rather than
        // this one.
        cex.containingSentence = out;
        out.exprs.add(cex);
      }
    }
    return out;
  }
  
  /**
   * Drops "os" expressions and relabels every other one as "OP"; removing through the iterator
   * lets the list shrink during the loop.
   */
  public void convertToUnlabeledOpinion() {
    Iterator<MPQAExpression> it = exprs.iterator();
    while (it.hasNext()) {
      MPQAExpression ex = it.next();
      if (ex.type.equals("os")) it.remove();
      else ex.type = "OP";
    }
  }
  
  /**
   * Each node is replaced by the new graph's node at the same position, so positions must index
   * newDg.nodes. A node-count mismatch prints both graphs and ends the JVM with status 1.
   */
  public void replaceDepTree(DepGraph newDg) {
    if (newDg.nodes.length != dg.nodes.length) {
      System.err.println("Warning: parse tree mismatch");
      System.err.println("old:");
      System.err.println(dg);
      System.err.println("new:");
      System.err.println(newDg);
      System.exit(1);
    }
    else {
      // A set ensures that an agent named by several expressions has its instances rewritten only
      // once.
      HashSet<MPQAAgent> ags = new HashSet<MPQAAgent>();
      for (MPQAExpression expr : exprs) {
        int n = expr.span.size();
        for (int i = 0; i < n; i++) {
          int pos = expr.span.get(i).position;
          expr.span.set(i, newDg.nodes[pos]);
        }
        if (expr.nestedSource != null) ags.addAll(expr.nestedSource);
      }
      for (MPQAAgent ag : ags) {
        if (ag == null || ag.instances == null) continue;
        for (MPQAAgentInstance inst : ag.instances) {
          // Instances in other sentences belong to other graphs and keep their nodes.
          if (inst.containingSentence != this) continue;
          int n = inst.span.size();
          for (int i = 0; i < n; i++) {
            int pos = inst.span.get(i).position;
            inst.span.set(i, newDg.nodes[pos]);
          }
        }
      }
      if (pas != null) {
        for (PAStructure pa : this.pas) {
          pa.pred = newDg.nodes[pa.pred.position];
          for (int i = 0; i < pa.args.size(); i++) {
            int pos = pa.args.get(i).position;
            pa.args.set(i, newDg.nodes[pos]);
          }
        }
      }
      // The graph is swapped last, after all positions have been read from the old nodes.
      this.dg = newDg;
    }
  }
  
  // coverage above this counts as full coverage
  private final static double ONE = 0.999999; 
}
