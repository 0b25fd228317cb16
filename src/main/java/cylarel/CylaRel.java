/*
 * Reads dependency graphs with predicate-argument structures in CoNLL 2008 format and turns each
 * sentence into a graph of event, entity and token semantic nodes joined by labelled argument
 * links. The graph is then written out as a rooted, acyclic list of serialized nodes. main reads
 * three inputs in lockstep, one graph, one entity-annotation block and one discourse line per
 * sentence. It first adds synthetic predicates (copula, coordination, discourse connective) to the
 * sentence's PA list, then builds events with role names from the propBank and nomBank lexicons,
 * then breaks cycles and serializes. Static counters give event ids and connective totals across
 * the whole run, not per sentence.
 */
package cylarel;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import se.evsavia.cs.nlp.depsrl.format.CoNLL2008Format;
import se.evsavia.cs.nlp.depsrl.format.LexicalDB;
import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.depsrl.format.Role;
import se.evsavia.cs.nlp.depsrl.format.Roleset;
import se.evsavia.cs.nlp.nlputils.annotations.AnnotatedText;
import se.evsavia.cs.nlp.nlputils.annotations.AnnotationLayer;
import se.evsavia.cs.nlp.nlputils.annotations.IOBAnnotation;
import se.evsavia.cs.nlp.nlputils.annotations.Span;
import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.IntObjPair;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public class CylaRel {

  /**
   * Earlier driver taking a graph file and two lexicon directories. For each sentence it prints
   * the PA structures and the events built by processPAs, with no synthetic predicates, entities
   * or discourse input.
   */
  public static void mainOld(String[] argv) {
    try {
      String file = argv[0];
      String pbDir = argv[1];
      String nbDir = argv[2];
      
      BufferedReader br = Ax.openFileReader(file);

      LexicalDB propBank = new LexicalDB(pbDir);
      LexicalDB nomBank = new LexicalDB(nbDir);

      // readNextGraph returns null at end of input, which ends the loop. Only the first element
      // (the graph whose nodes the PAs point to) and the third (the PA list) are used.
      Triple<DepGraph, DepGraph, List<PAStructure>> g = CoNLL2008Format
          .readNextGraph(br);
      while (g != null) {

        for (PAStructure pa : g.third)
          CoNLL2008Format.printPAStructure(g.first, pa);

        ArrayList<SemNode> l = processPAs(g.third, g.first, propBank, nomBank);

        for (SemNode n : l) {
          if (n instanceof EventSemNode) {
            EventSemNode en = (EventSemNode) n;
            System.out.println(en.lemma + "(" + en.id + ")");
            for (ArgLink al : en.args) {
              String as;
              // Event arguments are printed by id so that nested events are not expanded inline;
              // other nodes use their toString.
              if (al.arg instanceof EventSemNode) {
                as = ((EventSemNode) al.arg).id;
              } else
                as = al.arg.toString();
              System.out.println(al.rid + "(" + as + ") " + al.conn);
            }
            System.out.println();
          }
        }

        g = CoNLL2008Format.readNextGraph(br);
      }
      System.out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Expects six arguments in order: graph file, entity annotation file, discourse file, propBank
   * directory, nomBank directory, output file. Any exception, including missing arguments or input
   * files out of step, is printed and ends processing.
   */
  public static void main(String[] argv) {
    try {
      String file = argv[0];
      String efile = argv[1];
      String dfile = argv[2];
      String pbDir = argv[3];
      String nbDir = argv[4];
      String outFile = argv[5];

      BufferedReader br = Ax.openFileReader(file);
      BufferedReader ebr = Ax.openFileReader(efile);
      BufferedReader dbr = Ax.openFileReader(dfile);

      LexicalDB propBank = new LexicalDB(pbDir);
      LexicalDB nomBank = new LexicalDB(nbDir);

      
      PrintWriter pw = new PrintWriter(new FileWriter(outFile));
      
      Triple<DepGraph, DepGraph, List<PAStructure>> g = CoNLL2008Format
          .readNextGraph(br);
      while (g != null) {
        
        // Copula and coordination PAs must be added before the discourse step, because
        // addDiscourseStructureEvents looks for an existing PA on the connective's first token and
        // turns a CRD it finds there into a discourse event.
        addCopulaEvents(g.third, g.first);
        addCoordinationEvents(g.third, g.first);
        
        // Reads this sentence's entity annotation block from ebr with the given columns and flags.
        // It must stay aligned with br, or createEntityMap throws when the token counts differ.
        AnnotatedText entityAnnotation = IOBAnnotation.instance().createText(ebr, 0, new int[]{1, 2, 3}, true, false);
        
        // One discourse line per sentence; an empty line means no connectives. If the file runs
        // out, readLine yields null and the parse below throws, which ends the run through the
        // catch.
        String dline = dbr.readLine();
      
        ArrayList<DiscourseConnective> dconns = getDiscourseConnectives(dline);
        
        System.out.println("Disc conns: " + dconns);
   
        // Runs before processPAsNew, which relies on the PDTB lemmas set here to build its
        // coordination map.
        addDiscourseStructureEvents(dconns, g.third, g.first);
        
        for (PAStructure pa : g.third)
          CoNLL2008Format.printPAStructure(g.first, pa);

        ArrayList<SemNode> l = processPAsNew(g.third, g.first, entityAnnotation, dconns, propBank, nomBank);

        for (SemNode n : l) {
          if (n instanceof EventSemNode) {
            EventSemNode en = (EventSemNode) n;
            System.out.println(en.lemma + "(" + en.id + ") " + en.entity);
            for (ArgLink al : en.args) {
              String as;
              if (al.arg instanceof EventSemNode) {
                as = ((EventSemNode) al.arg).id;
              } else
                as = al.arg.toString();
              System.out.println(al.rid + "(" + as + ") " + al.conn);
            }
            System.out.println();
          }
        }

        // Writes the sentence text and its serialized graph; a cycle or unreachable node throws
        // and stops the whole run.
        printSerializedGraph(pw, getSenStr(g.first), l);
        
        g = CoNLL2008Format.readNextGraph(br);
      }
      
      pw.close();
      br.close();
      ebr.close();
      dbr.close();
      
      // Totals accumulated across all sentences by processPAsNew.
      System.out.println("Number of discourse connectives: " + nDiscConns);
      System.out.println("Number of included discourse connectives: " + nIncludedDiscConns);
      
      System.out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Joins the words of nodes 1 to n-1 with single spaces and skips the artificial root at index 0.
   * For example, nodes [root, "The", "dog"] give "The dog"; a graph holding only the root gives
   * "".
   */
  private static String getSenStr(DepGraph dg) {
    StringBuilder sb = new StringBuilder();
    for(int i = 1; i < dg.nodes.length; i++) {
      sb.append(" ");
      sb.append(dg.nodes[i].word);
    }
    String out = sb.toString();
    if(out.equals(""))
      return "";
    else
      return out.substring(1);
  }

  /**
   * Builds an underscore-joined form of a node group. Heads are nodes in ns that are not a child
   * of another node in ns. Proper nouns keep their word, heads use their lemma when it is present
   * and not "_", and all other nodes use the lowercased word. Example: "The"(DT, child of dogs)
   * and "dogs"(NNS, lemma dog) give "the_dog". An empty list makes deleteCharAt(-1) throw.
   */
  static String getNormalizedForm(ArrayList<DepNode> ns) {
    HashSet<DepNode> heads = new HashSet<DepNode>(ns);
    HashSet<DepNode> toRemove = new HashSet<DepNode>();
    for(DepNode n : ns) 
      for(DepNode c : n.children)
        toRemove.add(c);
    heads.removeAll(toRemove);
    
    StringBuilder sb = new StringBuilder();
    for(DepNode n : ns) {
      if(n.pos.startsWith("NNP"))
        sb.append(n.word);
      else if(heads.contains(n) && n.lemma != null && !n.lemma.equals("_"))
        sb.append(n.lemma);
      else
        sb.append(n.word.toLowerCase());
      sb.append("_");
    }
    sb.deleteCharAt(sb.length() - 1);
    return sb.toString();
  }
  
  /**
   * Single-node form. Proper nouns are returned unchanged; otherwise the lemma is used, or the
   * lowercased word when the lemma is missing or "_", with every digit turned into 0. Example:
   * word "1999" with lemma "_" gives "0000".
   */
  static String getNormalizedForm(DepNode n) {
    if(n.pos.startsWith("NNP"))
      return n.word;
    else if(n.lemma != null && !n.lemma.equals("_"))
      return n.lemma.replaceAll("[0-9]", "0");
    else
      return n.word.toLowerCase().replaceAll("[0-9]", "0");
  }

  /**
   * Produces the output node list with a ROOT node at position 0. Cycles are broken first, then
   * the nodes that no link points to become ROOT's successors. Each root is serialized depth first
   * through one shared map, so a node reachable along several paths is emitted once and referenced
   * again.
   */
  private static ArrayList<SerializedNode> serializeGraph(ArrayList<SemNode> l) {
    ArrayList<SerializedNode> out = new ArrayList<SerializedNode>();
    
    for(SemNode s : l)
      ;
    
    for(SemNode s : l)
      if(s instanceof EventSemNode) {
        EventSemNode e = (EventSemNode)s;
        // Discourse, copula and coordination events are cycle-broken first. A cycle through one of
        // them loses the link that points back into it, so its own outgoing links are kept.
        if(e.lemma.startsWith("PDTB") || e.lemma.contains("COPULA") || e.lemma.contains("CRD")) {
          HashSet<SemNode> seen = new HashSet<SemNode>();
          breakCycles(e, seen);
        }
        
      }
    
    // Second pass over every event removes any back links the first pass could not reach.
    for(SemNode s : l)
      if(s instanceof EventSemNode) {
        EventSemNode e = (EventSemNode)s;
        HashSet<SemNode> seen = new HashSet<SemNode>();
        breakCycles(e, seen);
      }
    
    // traverse marks every node that is the argument of some link; it terminates only because
    // cycles were removed above.
    HashSet<SemNode> notroots = new HashSet<SemNode>();
    for(SemNode n : l) 
      traverse(n, notroots);
    ArrayList<SemNode> roots = new ArrayList<SemNode>(l);
    roots.removeAll(notroots);
    
    SerializedNode root = new SerializedNode();
    root.content = "ROOT";
    out.add(root);
    
    HashMap<SemNode, SerializedNode> m = new HashMap<SemNode, SerializedNode>();
    // Next free position in out, starting after ROOT. serializeRec returns the updated value
    // together with the node it built.
    int index = 1;
    for(SemNode n : roots) {
      if(m.containsKey(n))
        continue;
      
      IntObjPair<SerializedNode> ip = serializeRec(n, m, index, out);
      index = ip.left;
      root.successors.add(ip.right);
    }
    
    return out;
  }
  
  
  /**
   * Depth-first walk in which seen holds only the nodes on the current path: each node is added on
   * entry and removed on exit. It therefore detects back edges while leaving shared arguments
   * alone. A link whose argument is already on the path is deleted through the iterator. Example:
   * e1→e2→e1 started at e1 removes e2's link to e1.
   */
  private static void breakCycles(EventSemNode esn, HashSet<SemNode> seen) {
    seen.add(esn);
    
    Iterator<ArgLink> it = esn.args.iterator();
    while(it.hasNext()) {
      ArgLink al = it.next();
      if(seen.contains(al.arg)) {
        System.out.println("Breaking link: " + al);
        it.remove();
      }
      else if(al.arg instanceof EventSemNode)
        breakCycles((EventSemNode)al.arg, seen);
    }
    
    seen.remove(esn);
  }
  
  /**
   * Adds every node reachable from s through argument links, but not s itself unless some link
   * reaches it. Shared nodes are visited once per path.
   */
  private static void traverse(SemNode s, HashSet<SemNode> seen) {
    if(s instanceof EventSemNode) {
      EventSemNode esn = (EventSemNode)s;
      for(ArgLink al : esn.args) {
        seen.add(al.arg);
        
        traverse(al.arg, seen);
      }
    }
  }
  
  /**
   * Serializes n, then places a separate link node between n and each argument: mainNode → link
   * node → argument node. n is put into m before its arguments are visited. An argument already in
   * m is reused rather than serialized again, which makes the output a DAG. Returns the next free
   * index and n's node.
   */
  private static IntObjPair<SerializedNode> serializeRec(SemNode n, HashMap<SemNode, SerializedNode> m, int index, ArrayList<SerializedNode> result) {
    IntObjPair<SerializedNode> ip = n.serializeNode(index, result);
    SerializedNode mainNode = ip.right;
    index = ip.left;
    m.put(n, mainNode);
    
    if(n instanceof EventSemNode) {
      EventSemNode en = (EventSemNode)n;
      for(ArgLink al : en.args) { 
        IntObjPair<SerializedNode> ip2 = al.serializeLink(index, result);
        SerializedNode lsn = ip2.right;
        
        SerializedNode sn;
        if(!m.containsKey(al.arg)) {
          ip2 = serializeRec(al.arg, m, ip2.left, result);
          index = ip2.left;
          lsn.successors.add(ip2.right);
        }
        else {
          index = ip2.left;
          sn = m.get(al.arg);
          lsn.successors.add(sn);
        }
        
        mainNode.successors.add(lsn);
      }
      
    }
    
    return new IntObjPair<SerializedNode>(index, ip.right);
  }
  
  /**
   * Output block per sentence: the sentence line, one line per serialized node in list order, then
   * a blank line.
   */
  private static void printSerializedGraph(PrintWriter pw, String senStr, ArrayList<SemNode> l) {
    ArrayList<SerializedNode> sns = serializeGraph(l);
    
    pw.println(senStr);
    
    // check cycles and coverage
    {
      // seen counts visits per node reached from ROOT, and stack holds the current DFS path. If
      // fewer distinct nodes are reached than were produced, some node is unreachable from ROOT.
      HashMap<SerializedNode, Integer> seen = new HashMap<SerializedNode, Integer>();
      HashSet<SerializedNode> stack = new HashSet<SerializedNode>();
      checkCyclesAndCoverage(sns.get(0), stack, seen);
      if(seen.size() != sns.size())
        throw new RuntimeException("Found uncovered node!");
    }
    
    for(SerializedNode sn : sns)
      pw.println(sn);
    pw.println();
  }
  
  
  /**
   * Throws when a node already on the current path is reached again, which means a cycle.
   * Otherwise it records the visit and recurses into the successors.
   */
  private static void checkCyclesAndCoverage(SerializedNode n, HashSet<SerializedNode> stack, HashMap<SerializedNode, Integer> seen) {
    if(stack.contains(n))
      throw new RuntimeException("Found a cycle!");
    if(!seen.containsKey(n))
      seen.put(n, 1);
    else
      seen.put(n,seen.get(n) + 1);
    stack.add(n);
    
    for(SerializedNode s : n.successors)
      checkCyclesAndCoverage(s, stack, seen);
    
    stack.remove(n);
  }
  
  /**
   * A connective with its sense and the token spans of all its pieces, so a connective made of
   * separate words keeps several spans.
   */
  private static class DiscourseConnective {
    String sense;
    ArrayList<Span> spans = new ArrayList<Span>();
    
    public String toString() {
      return "(" + sense + " / " + spans + ")";
    }
    
  }
  
  /**
   * Parses entries separated by ", ". Each entry has one wrapping character on each side, and
   * inside are "/"-separated fields: sense, key, start, end. Entries with the same key merge into
   * one connective whose sense comes from the first entry. Example: "(S/k/3/4), (S/k/7/8)" gives
   * one connective of sense S with spans 3–4 and 7–8. Starts are 0-based and ends exclusive, as
   * addDiscourseStructureEvents reads them. Output keeps first-appearance order.
   */
  private static ArrayList<DiscourseConnective> getDiscourseConnectives(String dline) {
    if(dline.equals(""))
      return new ArrayList<DiscourseConnective>();
    
    String[] parts = dline.split(", ");
    HashMap<String, DiscourseConnective> m = new HashMap<String, DiscourseConnective>();
    ArrayList<DiscourseConnective> out = new ArrayList<DiscourseConnective>();
    for(String s : parts) {
      // Strips the wrapping characters before splitting.
      String fields[] = s.substring(1, s.length() - 1).split("/");
      DiscourseConnective conn = m.get(fields[1]);
      if(conn == null) {
        conn = new DiscourseConnective();
        conn.sense = fields[0];
        m.put(fields[1], conn);
        out.add(conn);
      }

      Span sp = new Span();
      sp.tokenStart = Integer.parseInt(fields[2]);
      sp.tokenEnd = Integer.parseInt(fields[3]);
      sp.label = conn.sense;
      conn.spans.add(sp);
    }
    
    return out;
  }
  
  /**
   * Three passes. First, a PRD child of a "be" node yields a COPULA PA on "be", or EXISTENCE when
   * the deep subject is EX: A0 is that subject when found, A1 is the predicative, plus adjuncts.
   * Second, make.02 with A1 and A2 yields XCOPULA(A0=A1, A1=A2) on A2, and a PA with C-A1 and A1
   * yields RCOPULA on C-A1, each only when no other predicate already covers the link. Third, APPO
   * nodes yield ACOPULA between the appositive and its head. Example: "He is tall" gives
   * COPULA(is, A0 He, A1 tall).
   */
  public static void addCopulaEvents(List<PAStructure> pas, DepGraph dg) {
    
    // Adding copula
    for(DepNode n : dg.nodes) {
      // The root at position 0 is skipped because relations[0] and parents[0] are read below.
      if(n.position == 0)
        continue;
      
      if(n.relations[0].equals("PRD")) {
        DepNode p = n.parents[0];
        if(p.lemma.equals("be")) {
          // found a copula
          DepNode sbj = findDeepSubject(p);
          
          boolean existence = false;
          if(sbj != null && sbj.pos.equals("EX"))
            existence = true;

          PAStructure pa = new PAStructure();
          pa.pred=p;
          pa.lemma = existence ? "EXISTENCE" : "COPULA";
          if(sbj != null) {
            pa.argLabels.add("A0");
            pa.args.add(sbj);
          }
          pa.argLabels.add("A1");
          pa.args.add(n);
          
          addAdjuncts(pa);
          
          pas.add(pa);
        }
      }
    }
    
    // Pass-two PAs are collected here and appended after the loop, since adding to pas while
    // iterating it would throw ConcurrentModificationException.
    ArrayList<PAStructure> added = new ArrayList<PAStructure>();
    for(PAStructure pa : pas) {
      if(pa.lemma.equals("make.02")) {
        DepNode a1 = pa.getFirstArgByLabel("A1");
        if(a1 == null)
          a1 = pa.getFirstArgByLabel("R-A1");
        if(a1 == null)
          continue;
        DepNode a2 = pa.getFirstArgByLabel("A2");
        if(a2 == null)
          a2 = pa.getFirstArgByLabel("R-A2");
        if(a2 == null)
          continue;
        
        boolean foundA2A1Link = false;
        for(PAStructure pa2 : pas) {
          if(pa2 != pa) {
            // Another predicate that is A2 itself, or sits below A2 through IM/VC links, already
            // takes A1 as an argument, so no XCOPULA is needed.
            if(areIMVCConnected(a2, pa2.pred)) {
              for(DepNode n  : pa2.args)
                if(n == a1)
                  foundA2A1Link = true;
            }
          }
        }
        
        if(foundA2A1Link)
          continue;
        
        PAStructure paNew = new PAStructure();
        paNew.pred = a2;
        paNew.lemma = "XCOPULA";
        paNew.argLabels.add("A0");
        paNew.args.add(a1);
        paNew.argLabels.add("A1");
        paNew.args.add(a2);
        added.add(paNew);
        
      } else {
        DepNode ca1 = pa.getFirstArgByLabel("C-A1");
        if(ca1 != null) {
          DepNode a1 = pa.getFirstArgByLabel("A1");
          if(a1 != null) {
            
            //look for a predicate linked to ca1
            boolean foundLink = false;
            for(PAStructure pa2 : pas) {
              if(pa2 != pa) {
                // A predicate at or below C-A1 through IM/VC means the continuation already has
                // its own event, so no RCOPULA is added.
                if(areIMVCConnected(ca1, pa2.pred)) {
                  foundLink = true;
                }
              }
            }
            
            if(foundLink)
              continue;
            
            PAStructure paNew = new PAStructure();
            paNew.pred = ca1;
            paNew.lemma = "RCOPULA";
            paNew.argLabels.add("A0");
            paNew.args.add(a1);
            
            paNew.argLabels.add("A1");
            paNew.args.add(ca1);
            
            added.add(paNew);
          }
        }
      }
    }
    pas.addAll(added);

    // Runs after pas has grown, so the check below also sees copula PAs added in the earlier
    // passes.
    for(DepNode n : dg.nodes) {
      if(n.position == 0)
        continue;
      
      if(n.relations[0].equals("APPO")) {
        DepNode p = n.parents[0];
        boolean foundLink = false;
        for(PAStructure pa2 : pas) {
          if(areIMVCConnected(n, pa2.pred)) {
            for(DepNode n2  : pa2.args)
              if(p == n2)
                foundLink = true;
          }
        }
        
        if(!foundLink) {
          PAStructure pa = new PAStructure();
          pa.pred=n;
          pa.lemma = "ACOPULA";
          pa.argLabels.add("A0");
          pa.args.add(p);
          pa.argLabels.add("A1");
          pa.args.add(n);
          pas.add(pa);
        }
      }
    }
  }

  /**
   * Each COORD child marks its parent as the first conjunct of a coordination, and one CRD PA is
   * built per structure. seen holds conjuncts already covered, so a conjunct reached again through
   * a chained or second COORD child does not create a duplicate. Any exception while building
   * prints the graph and exits the process with status 1.
   */
  public static void addCoordinationEvents(List<PAStructure> pas, DepGraph dg) {
    HashSet<DepNode> seen = new HashSet<DepNode>();
    for(DepNode n : dg.nodes) {
      if(n.position != 0 && n.relations[0].equals("COORD")) {
        DepNode p = n.parents[0];
        if(!seen.contains(p)) {
          PAStructure pa = null;
          try {
            pa = findCoordinationStructure(p);
          } 
          catch(Exception e) {
            e.printStackTrace();
            System.out.println(dg);
            System.exit(1);
          }
          seen.addAll(pa.args);
          pas.add(pa);
        }
      }
    }
  }

  
  /**
   * finds the conjuncts and the possible coordinating conjunctions
   * @param firstConj first conjunct found
   * @return a CRD structure with the conjuncts as arguments
   */
  private static PAStructure findCoordinationStructure(DepNode firstConj) {
    ArrayList<DepNode> adjuncts = new ArrayList<DepNode>();
    ArrayList<DepNode> conjuncts = new ArrayList<DepNode>(); 
    ArrayList<DepNode> conjunctions = new ArrayList<DepNode>();
    
    findConjuncts(firstConj, conjuncts, conjunctions, adjuncts);
    
    // With no explicit conjunction, punctuation children (relation P, POS "," or ":") of any
    // conjunct that lie strictly between the first and last conjunct serve as connectors. Example:
    // conjuncts at 2, 5 and 8 accept a comma at 4 but not one at 9.
    if(conjunctions.isEmpty()) { // try to find commas;
      int minpos = Integer.MAX_VALUE;
      int maxpos = Integer.MIN_VALUE;
      for(DepNode cj : conjuncts) {
        if(cj.position < minpos)
          minpos = cj.position;
        if(cj.position > maxpos)
          maxpos = cj.position;
      }
      
      for(DepNode cj : conjuncts) {
        for(DepNode c : cj.children) {
          if(c.relations[0].equals("P") && c.pos.matches(",|:") && c.position > minpos && c.position < maxpos) {
            conjunctions.add(c);
          }
        }
      }
    }
    
    PAStructure pa = new PAStructure();
    // The first conjunction found becomes the predicate; otherwise the first conjunct does, and
    // conjuncts always holds at least firstConj.
    if(conjunctions.size() > 0) {
      pa.pred = conjunctions.get(0);
    } else {
      pa.pred = conjuncts.get(0);
    }
    pa.lemma = "CRD";
    for(DepNode c : conjuncts) {
      pa.argLabels.add("CJ");
      pa.args.add(c);
    }
    return pa;
  }
  
  
  /**
   * Depth first: n is a conjunct. A COORD child with no CONJ children is itself treated as a
   * further conjunct. A COORD child with CONJ children is a conjunction whose CONJ children are
   * the conjuncts. Example: A with COORD child "and" whose CONJ child is B gives conjuncts [A, B]
   * and conjunctions [and].
   */
  private static void findConjuncts(DepNode n, ArrayList<DepNode> cs, ArrayList<DepNode> conjs, ArrayList<DepNode> adjs) {
    cs.add(n);
    
    ArrayList<DepNode> cjs = n.getChildrenByRels("COORD");
    for(DepNode cj : cjs) {
      // Reassigning cjs does not disturb the enclosing for-each, which keeps its own iterator over
      // the original list.
      cjs = cj.getChildrenByRels("CONJ");
      if(cjs.size() == 0) {
        //TODO: traverse adjunct
        findConjuncts(cj, cs, conjs, adjs);
      } else if(cjs.size() == 1) {
        conjs.add(cj);
        findConjuncts(cjs.get(0), cs, conjs, adjs);
      } else {
        conjs.add(cj);
        for(DepNode cjc : cjs)
          findConjuncts(cjc, cs, conjs, adjs);
      }
    }
    
  }

  /**
   * Walks up first parents from below until it reaches above, requiring each node passed on the
   * way to have relation IM or VC. below == above returns true at once. Example: below -IM→ x -VC→
   * above returns true; an OBJ link on the way returns false.
   */
  private static boolean areIMVCConnected(DepNode above, DepNode below) {
    DepNode n;
    for(n = below;n != above;n = n.parents[0]) {
      if(!n.relations[0].matches("IM|VC"))
        return false;
    }
    
    return n == above;
  }
  
  /**
   * Shared by both processing variants across all sentences, so ids e1, e2, … are unique over a
   * run rather than per sentence.
   */
  private static int evCounter = 0;

  /**
   * Each PA whose lemma does not end in "SU" becomes an event keyed by its predicate node; a later
   * PA on the same node replaces the earlier one in both maps. The lemma "_.01" is rebuilt from
   * the predicate's lemma, or its lowercased word when the lemma is missing or "_". Example: word
   * "Runs" with lemma "_" gives "runs.01". Links are then added by a walk from the root.
   */
  public static ArrayList<SemNode> processPAs(List<PAStructure> pas, DepGraph dg, LexicalDB propBank, LexicalDB nomBank) {
    HashMap<DepNode, PAStructure> preds = new HashMap<DepNode, PAStructure>();
    HashMap<DepNode, SemNode> semNodes = new HashMap<DepNode, SemNode>();
    
    
    for(PAStructure pa : pas) {
      if(!pa.lemma.endsWith("SU")) {
        //new node
        evCounter++;
        String id = "e" + evCounter;
        String l = null;
        
        if(pa.lemma.equals("_.01")) {
          l = pa.pred.lemma;
          if(l == null || l.equals("_"))
            l = pa.pred.word.toLowerCase();
          l = l + ".01";
        }
        else
          l = pa.lemma;
        
        EventSemNode event = new EventSemNode(pa.pred, l, id);
        semNodes.put(pa.pred, event);
        preds.put(pa.pred, pa);
      }
    }
    
    processPAsOrdered(dg.nodes[0], preds, semNodes, propBank, nomBank);
    ArrayList<SemNode> out = new ArrayList<SemNode>(semNodes.values());
    
    return out;
  }
  
  /**
   * Post-order walk, so links for deeper predicates are made before those of their ancestors, and
   * token nodes created for an argument are reused by later predicates. Verbs and adjectives look
   * up the propBank roleset first and fall back to nomBank; other parts of speech use nomBank
   * only.
   */
  private static void processPAsOrdered(DepNode n, HashMap<DepNode, PAStructure> preds, HashMap<DepNode, SemNode> semNodes, LexicalDB propBank, LexicalDB nomBank) { 
    for(DepNode c : n.children) 
      processPAsOrdered(c, preds, semNodes, propBank, nomBank);
    
    //if is pred
    PAStructure pa = preds.get(n);
    if(pa == null)
      return;
    
    // preds and semNodes are both keyed by pa.pred, so these throws only guard that invariant.
    if(n != pa.pred)
      throw new RuntimeException("!!!");
    EventSemNode event = (EventSemNode)semNodes.get(n);
    if(event == null)
      throw new RuntimeException("!!!!");
    
    Roleset rs = null;
    if(n.pos.startsWith("V") || n.pos.startsWith("J"))
      rs = (propBank != null) ? propBank.getRoleset(pa.lemma) : null;
    if(rs == null)
      rs = (nomBank != null) ? nomBank.getRoleset(pa.lemma) : null;
    
    for(int i = 0;i < pa.argLabels.size();i++) {
      String label = pa.argLabels.get(i);
      // SU, C- and R- labels never form their own link. A C-X or R-X later in the list is merged
      // into the group of the X argument before it. Example: labels [A1, A0, C-A1] give the group
      // {args[0], args[2]} at i=0.
      if(label.startsWith("SU") || label.startsWith("C-") || label.startsWith("R-"))
        continue;

      //go through all arg structures
      ArrayList<DepNode> as = new ArrayList<DepNode>();
      as.add(pa.args.get(i));
      for(int j = i + 1;j < pa.argLabels.size();j++) {
        if(pa.argLabels.get(j).matches("[CR]-" + label))
          as.add(pa.args.get(j));
      }
      
      
      //get content of each arg structure
      Pair<String, DepNode> p= getContentAndRel(as, preds, null, pa.pred);
      
      DepNode carg = p.right;
      String rel = p.left;
      SemNode argSemNode = semNodes.get(carg);
      if(argSemNode == null) {
        argSemNode = new TokenSemNode(carg, getArgString(carg));
        semNodes.put(carg, argSemNode);
      }
        
      String vn = null;
      String descr = null;
      char c = label.charAt(label.length() - 1);
      // Only labels ending in a digit get a role lookup, so "A1" looks for role id "1" while
      // "AM-TMP" gets none.
      if(Character.isDigit(c)) {
        
        if(rs != null) {
          String rid = "" + c;
          Role role = null;
          for(Role r : rs.roles) {
            if(r.id.equals(rid)) {
              role = r;
              break;
            }
          }
          
          if(role != null) {
            if(role.vntheta != null) {
              vn = role.vntheta;
            }
            descr = getNiceName(role.descr);
          }
        }
      }

      event.addArgLink(new ArgLink(label, descr, vn, rel, argSemNode));
    }
        
  }
  
  /**
   * Cuts at the first comma, drops everything from the first "(", replaces spaces with "_" and
   * lowercases. Example: "thing sold, object" gives "thing_sold"; "buyer (agent)" gives "buyer_",
   * keeping the space before the parenthesis.
   */
  private static String getNiceName(String l) {
    int ix = l.indexOf(',');
    if(ix != -1)
      l = l.substring(0, ix);
    l = l.replaceAll("\\(.*", "");
    l = l.replaceAll(" ", "_");
    l = l.toLowerCase();
    return l;
  }
  
  /**
   * Non-proper nouns give their lemma, or their word when the lemma is missing or "_". A proper
   * noun is joined by "_" with its NAME/TITLE children before it and its NAME/POSTHON children
   * after it, in child order. Example: "Mr."(TITLE) "John"(NAME) "Smith" headed by Smith gives
   * "Mr._John_Smith".
   */
  private static String getArgString(DepNode n) {
    if(!n.pos.startsWith("NNP")) {
      if(n.lemma != null && !n.lemma.equals("_"))
        return n.lemma;
      else
        return n.word;
    }
    else {
      StringBuilder sb = new StringBuilder();
      for(DepNode c : n.children) {
        if(c.position < n.position && c.relations[0].matches("NAME|TITLE")) {
          sb.append(c.word + "_");
        }
      }
      sb.append(n.word);
      for(DepNode c : n.children) {
        if(c.position > n.position && c.relations[0].matches("NAME|POSTHON")) {
          sb.append("_" + c.word);
        }
      }
      
      return sb.toString();
    }
  }
  
  /**
   * Picks the group's main node by priority: the first IN/TO, then an exact VB or any JJ tag, then
   * any VB tag, then a node that is a predicate, else the first node. Example: [NN, IN] picks the
   * IN.
   */
  private static Pair<String, DepNode> getContentAndRel(ArrayList<DepNode> ns, HashMap<DepNode, PAStructure> preds, HashMap<DepNode, EventSemNode>coordMap, DepNode predNode) {
    //find main node
    DepNode main = null;
    for(DepNode n : ns) {
      if(n.pos.matches("IN|TO")) {
        main = n;
        break;
      }
    }

    if(main == null)
      for(DepNode n : ns) {
        if(n.pos.matches("VB|JJ.*")) {
          main = n;
          break;
        }
      }

    if(main == null)
      for(DepNode n : ns) {
        if(n.pos.matches("VB.*")) {
          main = n;
          break;
        }
      }    

    if(main == null)
      for(DepNode n : ns) {
        if(preds.containsKey(n)) {
          main = n;
          break;
        }
      }
    
    if(main == null)
      main = ns.get(0);
    
    Pair<String, DepNode> p = getContentAndRel(main, preds, coordMap, predNode);
    
    return p;
  }
  
  /**
   * Follows an argument down to its content node and builds a relation prefix from the words it
   * passes. Returns the node itself when it is the predicate or its ancestor (unless the predicate
   * is CC). A conjunct of another coordination event is redirected to that event. A predicate
   * returns itself. A VC child is followed. IN/TO/VB nodes with children descend further. Example:
   * "according to reports" gives ("ACCORDING_TO", reports).
   */
  private static Pair<String, DepNode> getContentAndRel(DepNode n, HashMap<DepNode, PAStructure> preds, HashMap<DepNode, EventSemNode> coordMap, DepNode predNode) {
    
    if(n.isSameOrAncestorOf(predNode) && !predNode.pos.equals("CC"))
      return new Pair<String, DepNode>("", n);
    
    if(coordMap != null && coordMap.containsKey(n)) {
      EventSemNode crd = coordMap.get(n);
      if(crd.n != predNode && !crd.n.isSameOrAncestorOf(n))
        return new Pair<String, DepNode>("", crd.n);
    }
    
    if(preds.containsKey(n))
      return new Pair<String, DepNode>("", n);
    
    DepNode c = n.getFirstChildByRel("VC");
    if(c != null)
      return getContentAndRel(c, preds, coordMap, predNode);
    
    // Prepositions and "according" add their uppercased word to rel; verbs add "". A nested
    // IN/TO/VB child comes first, and its rel is prefixed with "_" joining.
    if(n.pos.matches("(IN|TO|VB.*)") && n.children.length != 0) {
      String rel;
      if(n.pos.matches("IN|TO") || n.word.matches("[Aa]ccording"))
        rel = n.word.toUpperCase();
      else
        rel = "";
      
      //if has IN, TO or VB as children
      c = findChild(n, "IN|TO|VB.*");
      if(c != null) {
        Pair<String, DepNode> p = getContentAndRel(c, preds, coordMap, predNode);
        p.left = rel + "_" + p.left;
        return p;
      }
      
      //if has NN as children
      c = findChild(n, "NN.*|PRP");
      if(c == null)
        c = findChild(n, "JJ.*|RB.*");
      if(c == null)
        c = findChild(n, "\\$|\\#");
      
      if(c == null)
        c = n.children[0];
      
      if(coordMap != null && coordMap.containsKey(c)) {
        EventSemNode crd = coordMap.get(c);
        if(crd.n != predNode && !crd.n.isSameOrAncestorOf(c))
          return new Pair<String, DepNode>(rel, crd.n);
      }
      
      return new Pair<String, DepNode>(rel, c);
    }
    
    return new Pair<String, DepNode>("", n);
  }
  
  /**
   * Returns the first child in child order whose POS fully matches regex, or null.
   */
  private static DepNode findChild(DepNode n, String regex) {
    for(DepNode c : n.children)
      if(c.pos.matches(regex))
        return c;
    return null;
  }
  
  
  /**
   * Finds the subject of n: its nearest SBJ child; otherwise the search climbs through VC, IM,
   * COORD or CONJ. An OPRD node takes its parent's nearest OBJ, or climbs when there is none. The
   * root returns null. Example: a predicative under "been" VC "has" with SBJ "He" resolves to He.
   */
  private static DepNode findDeepSubject(DepNode n) {
    if(n.position == 0)
      return null;
    
    ArrayList<DepNode> sbjs = n.getChildrenByRels("SBJ");
    if(!sbjs.isEmpty()) {
      return findMinDistNode(sbjs, n);
    }
    
    if(n.relations[0].matches("VC|IM|COORD|CONJ")) {
      return findDeepSubject(n.parents[0]);
    } 
    
    if(n.relations[0].equals("OPRD")) { //the parent's object acts as the subject
      ArrayList<DepNode> pobjs = n.parents[0].getChildrenByRels("OBJ");
      if(pobjs.isEmpty()) {
        return findDeepSubject(n.parents[0]);
      }
      else
        return findMinDistNode(pobjs, n);
    }
    
    return null;
  }
  
  /**
   * Nearest by absolute token distance; ties keep the earlier list entry, and an empty list gives
   * null.
   */
  private static DepNode findMinDistNode(ArrayList<DepNode> ns, DepNode n) {
    DepNode minNode = null;
    int minDist = Integer.MAX_VALUE;
    for(DepNode s : ns) {
      int dist = Math.abs(s.position - n.position);
      if(dist < minDist) {
        minDist = dist;
        minNode = s;
      }
    }
    return minNode;
  }
  
  /**
   * Adds the predicate's children that are not yet arguments as adjuncts. LOC and TMP become
   * AM-LOC and AM-TMP, PRP becomes AM-CAU, and ADV becomes AM-NEG for not/n't/no and AM-ADV
   * otherwise. A child has one relations[0], so it gets at most one label.
   */
  private static void addAdjuncts(PAStructure pa) {
    for(DepNode n : pa.pred.children) {
      if(pa.args.contains(n))
        continue;
      if(n.relations[0].matches("LOC|TMP")) {
        pa.argLabels.add("AM-" + n.relations[0]);
        pa.args.add(n);
      }
      
      if(n.relations[0].equals("PRP")) {
        pa.argLabels.add("AM-CAU");
        pa.args.add(n);
      }
      
      if(n.relations[0].equals("ADV")) {
        if(n.word.toLowerCase().matches("not|n't|no"))
          pa.argLabels.add("AM-NEG");
        else
          pa.argLabels.add("AM-ADV");
        pa.args.add(n);
      }
    }
  }


  private static int nDiscConns = 0;
  private static int nIncludedDiscConns = 0;
  
  /**
   * Like processPAs, with three differences. An existing event on the same predicate is kept while
   * preds takes the later PA, and evCounter still advances on reuse. Conjuncts of CRD events, and
   * of PDTB events on a CC token, go into coordMap. Entities from the annotation and from
   * connectives are attached to events on their predicate token.
   */
  public static ArrayList<SemNode> processPAsNew(List<PAStructure> pas, DepGraph dg, AnnotatedText entityAnnotation, ArrayList<DiscourseConnective> dconns, LexicalDB propBank, LexicalDB nomBank) {
    nDiscConns += dconns.size();
    
    HashMap<DepNode, EventSemNode> coordMap = new HashMap<DepNode, EventSemNode>();
    HashMap<DepNode, PAStructure> preds = new HashMap<DepNode, PAStructure>();
    HashMap<DepNode, SemNode> semNodes = new HashMap<DepNode, SemNode>();
    
    HashMap<DepNode, EntitySemNode> discEntities = addDiscourseStructureEntities(dg, dconns);
    
    for(PAStructure pa : pas) {
      if(!pa.lemma.endsWith("SU")) {
        //new node
        evCounter++;
        String id = "e" + evCounter;
        String l = null;
        
        if(pa.lemma.equals("_.01")) {
          l = pa.pred.lemma;
          if(l == null || l.equals("_"))
            l = pa.pred.word.toLowerCase();
          l = l + ".01";
        }
        else
          l = pa.lemma;
        
        EventSemNode event = (EventSemNode)semNodes.get(pa.pred);
        if(event == null) {
          event = new EventSemNode(pa.pred, l, id);
          semNodes.put(pa.pred, event);
        }
        preds.put(pa.pred, pa);
        
        // coordMap lets getContentAndRel point an argument that lands on a conjunct to the whole
        // coordination event instead.
        if(l.equals("CRD") || (l.startsWith("PDTB") && pa.pred.pos.equals("CC")))
          for(DepNode c : pa.args) {
            coordMap.put(c, event);
          }
        
      }
    }
    
    //link entities to events
    HashMap<DepNode, EntitySemNode> entities = createEntityMap(dg, entityAnnotation);
    // Must run before processPAsOrderedNew, since linkEntitiesToEvents casts every value to
    // EventSemNode and at this point semNodes holds only events. Discourse entities are linked
    // second and so replace annotation entities on the same token.
    linkEntitiesToEvents(semNodes, entities);
    linkEntitiesToEvents(semNodes, discEntities);
    
    processPAsOrderedNew(dg.nodes[0], preds, semNodes, entities, coordMap, dconns, propBank, nomBank);
    ArrayList<SemNode> out = new ArrayList<SemNode>(semNodes.values());
    return out;
  }
  
  /**
   * Token offsets are 0-based, so node i+1 is used to skip the root; the first token is the
   * predicate. An existing CRD on that token is relabelled: CJ becomes DISC_ARG and the lemma
   * becomes "PDTB/"+sense. Any other existing PA leaves things unchanged. Otherwise a new PA gets
   * DISC_ARG links to each predicate having a connective token as AM-DIS/TMP/ADV, plus SUB
   * children of an IN connective. A connective with no tokens makes get(0) throw.
   */
  private static void addDiscourseStructureEvents(ArrayList<DiscourseConnective> dconns, List<PAStructure> pas, DepGraph dg) {
    ArrayList<PAStructure> added = new ArrayList<PAStructure>();
    for(DiscourseConnective dc : dconns) {
      ArrayList<DepNode> ns = new ArrayList<DepNode>();
      for(Span sp : dc.spans) 
        for(int i = sp.tokenStart;i < sp.tokenEnd;i++)
          ns.add(dg.nodes[i + 1]);
      
      PAStructure newPA = new PAStructure();
      newPA.lemma = "PDTB/" + dc.sense;
      newPA.pred = ns.get(0);
      
      PAStructure oldPA = null;
      for(PAStructure pa : pas) {
        if(pa.pred == newPA.pred) {
          oldPA = pa;
          break;
        }
      }
      
      if(oldPA != null) {
        //modify coordination
        if(oldPA.lemma.equals("CRD")) {
          ListIterator<String> it = oldPA.argLabels.listIterator();
          while(it.hasNext()) {
            String lbl = it.next();
            if(lbl.equals("CJ"))
              it.set("DISC_ARG");
          }
          
          oldPA.lemma = newPA.lemma;
        }
      }
      else {
        for(PAStructure pa : pas) {
          for(int i = 0;i < pa.args.size();i++) {
            DepNode arg = pa.args.get(i);
            if(ns.contains(arg) && pa.argLabels.get(i).matches("AM-(DIS|TMP|ADV)")) {
              newPA.args.add(pa.pred);
              newPA.argLabels.add("DISC_ARG");
              break;
            }
          }
        }
        
        if(newPA.pred.pos.equals("IN")) {
          ArrayList<DepNode> sbs = newPA.pred.getChildrenByRels("SUB");
          for(DepNode sb : sbs) {
            if(!newPA.args.contains(sb)) {
              newPA.args.add(sb);
              newPA.argLabels.add("DISC_ARG");
            }
          }
        }
        
        added.add(newPA);
      }
    }
    pas.addAll(added);
  }

  /**
   * One entity per connective, holding the connective's own span list (the same list object) and
   * its tokens. A token shared by several connectives maps to the last one.
   */
  private static HashMap<DepNode, EntitySemNode> addDiscourseStructureEntities(DepGraph dg, ArrayList<DiscourseConnective> dconns) {
    HashMap<DepNode, EntitySemNode> out = new HashMap<DepNode, EntitySemNode>();
    
    for(DiscourseConnective dc : dconns) {
      ArrayList<DepNode> ns = new ArrayList<DepNode>();
      for(Span sp : dc.spans) 
        for(int i = sp.tokenStart;i < sp.tokenEnd;i++)
          ns.add(dg.nodes[i + 1]);
      
      EntitySemNode esn = new EntitySemNode();
      
      esn.annotations = dc.spans;
      esn.nodes = ns;
      
      for(DepNode n : ns)
        out.put(n, esn);
    }
    
    return out;
  }
  
  
  private static void linkEntitiesToEvents(HashMap<DepNode, SemNode> semNodes, HashMap<DepNode, EntitySemNode> entities) {
    for(DepNode en : semNodes.keySet()) {
      EventSemNode esn = (EventSemNode)semNodes.get(en);
      
      EntitySemNode ensn = entities.get(en);
      if(ensn != null) {
        esn.entity = ensn;
      }
    }
  }
  
  /**
   * The annotation must have one token per graph node after the root. Spans are grouped by start
   * token. A token with starting spans while none is open opens an entity up to the longest span's
   * end, and spans starting inside it join it and may extend it. Example: spans 2–4 and 3–6 make
   * tokens 2 to 5 one entity, closed at 5. Listed personal pronouns not yet covered then get
   * single-token entities labelled noun.person and PRON.
   */
  private static HashMap<DepNode, EntitySemNode> createEntityMap(DepGraph dg, AnnotatedText entityAnnotation) {
    HashMap<DepNode, EntitySemNode> out = new HashMap<DepNode, EntitySemNode>();
    int len = entityAnnotation.tokens.length;
    if(len != dg.nodes.length - 1)
      throw new IllegalArgumentException("annotations do not match");
    
    // Java cannot create a generic array, so a raw array is used with an unchecked assignment.
    ArrayList<Span>[] startingSpans = new ArrayList[len];
    
    for(AnnotationLayer l : entityAnnotation.layers) {
      for(Span s : l) {
        int ix = s.tokenStart;
        if(startingSpans[ix] == null)
          startingSpans[ix] = new ArrayList<Span>();
        startingSpans[ix].add(s);
      }
    }
    
    EntitySemNode openEntity = null;
    int end = -1;
    for(int i = 0;i < len;i++) {
      if(openEntity == null) {
        if(startingSpans[i] == null)
          continue;
        else {
          //find longest span
          Span s = startingSpans[i].get(0);
          for(int j = 1;j < startingSpans[i].size();j++) {
            Span s2 = startingSpans[i].get(j);
            if(s2.tokenEnd > s.tokenEnd)
              s = s2;
          }
          openEntity = new EntitySemNode();
          end = s.tokenEnd - 1;
          for(Span s2 : startingSpans[i])
            openEntity.annotations.add(s2);
          out.put(dg.nodes[i + 1], openEntity);
          openEntity.nodes.add(dg.nodes[i + 1]);
        }
      } else {
        if(startingSpans[i] != null) {
          for(Span s2 : startingSpans[i]) {
            openEntity.annotations.add(s2);
            if(s2.tokenEnd - 1 > end)
              end = s2.tokenEnd - 1;
          }
        }
        out.put(dg.nodes[i + 1], openEntity);
        openEntity.nodes.add(dg.nodes[i + 1]);
      }
      
      // Closing after the token is added keeps the end token inside the entity.
      if(openEntity != null && i == end)
        openEntity = null;
      
    }
    
    //personal pronouns
    for(DepNode n : dg.nodes) {
      if(n.position > 0 && !out.containsKey(n) && n.pos.startsWith("PRP")) {
        String w = n.word.toLowerCase();
        if(w.matches("he|himself|him|his|she|herself|her|hers|i|me|mine|my|myself|we|our|ourselves|ours|us|you|your|yours|yourself|yourselves")) {
          EntitySemNode e = new EntitySemNode();
          e.nodes.add(n);
          Span s = new Span(-1, -1, "noun.person");
          s.tokenStart = n.position - 1;
          s.tokenEnd = n.position;
          e.annotations.add(s);
          
          Span s2 = new Span(-1, -1, "PRON");
          s2.tokenStart = n.position - 1;
          s2.tokenEnd = n.position;
          e.annotations.add(s2);
          out.put(n, e);
        }
      }
    }
    
    return out;
  }
  
  /**
   * As processPAsOrdered, with three differences. Synthetic lemmas (PDTB, CRD, copulas, EXISTENCE)
   * get no roleset lookup. coordMap is passed to getContentAndRel. The argument is resolved from
   * semNodes, then from the entity map, else a new token node is made. Entities are never put into
   * semNodes, so they reach the output only as link arguments.
   */
  private static void processPAsOrderedNew(DepNode n, HashMap<DepNode, PAStructure> preds, HashMap<DepNode, SemNode> semNodes, HashMap<DepNode, EntitySemNode> entities,
      HashMap<DepNode, EventSemNode> coordMap, ArrayList<DiscourseConnective> dconns, LexicalDB propBank, LexicalDB nomBank) { 
    
    for(DepNode c : n.children) 
      processPAsOrderedNew(c, preds, semNodes, entities, coordMap, dconns, propBank, nomBank);
    
    //if is pred
    PAStructure pa = preds.get(n);
    if(pa == null)
      return;
    
    if(n != pa.pred)
      throw new RuntimeException("!!!");
    EventSemNode event = (EventSemNode)semNodes.get(n);
    if(event == null)
      throw new RuntimeException("!!!!");
    
    Roleset rs = null;
    if(!pa.lemma.matches("PDTB.*|CRD|.*COPULA|EXISTENCE")) {
      if(n.pos.startsWith("V") || n.pos.startsWith("J"))
        rs = (propBank != null) ? propBank.getRoleset(pa.lemma) : null;
      if(rs == null)
        rs = (nomBank != null) ? nomBank.getRoleset(pa.lemma) : null;
    }
    
    for(int i = 0;i < pa.argLabels.size();i++) {
      String label = pa.argLabels.get(i);
      if(label.startsWith("SU") || label.startsWith("C-") || label.startsWith("R-"))
        continue;

      //go through all arg structures
      ArrayList<DepNode> as = new ArrayList<DepNode>();
      as.add(pa.args.get(i));
      for(int j = i + 1;j < pa.argLabels.size();j++) {
        if(pa.argLabels.get(j).matches("[CR]-" + label))
          as.add(pa.args.get(j));
      }
      
      
      //get content of each arg structure
      Pair<String, DepNode> p= getContentAndRel(as, preds, coordMap, pa.pred);
      
      DepNode carg = p.right;
      String rel = p.left;
      SemNode argSemNode = null;
      if(argSemNode == event)
        argSemNode = null;
      // An event or token already keyed on the content node takes precedence over an entity
      // covering it, so a predicate inside an entity links as its event.
      if(argSemNode == null)
        argSemNode = semNodes.get(carg);
      if(argSemNode == null)
        argSemNode = entities.get(carg);
      if(argSemNode == null) {
        argSemNode = new TokenSemNode(carg, getArgString(carg));
        semNodes.put(carg, argSemNode);
      }
        
      String vn = null;
      String descr = null;
      char c = label.charAt(label.length() - 1);
      if(Character.isDigit(c)) {
        
        if(rs != null) {
          String rid = "" + c;
          Role role = null;
          for(Role r : rs.roles) {
            if(r.id.equals(rid)) {
              role = r;
              break;
            }
          }
          
          if(role != null) {
            if(role.vntheta != null) {
              vn = role.vntheta;
            }
            descr = getNiceName(role.descr);
          }
        }
      }

      event.addArgLink(new ArgLink(label, descr, vn, rel, argSemNode));
    }
    
    
    
  }


}
