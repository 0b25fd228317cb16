package obremex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.depgraph.CoNLLFormat;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

/**
 * Class for converting DepGraphs into a flat parenthesized string.
 * TK Reranker format.
 *
 */
public class Linearizer {

	/**
	 * Linearize the graph. Return a String description of the tree.
	 * Prints the graph and exits if the result contains an empty node "()".
	 */
	public static String linearize1(DepGraph dg, boolean lex) {
		StringBuilder sb = new StringBuilder();
		sb.append("(S0 ");
		// The nodes array is assumed to hold the artificial root at index 0; its children are the
		// real top-level words.
		ArrayList<DepNode> cs = new ArrayList<DepNode>(Arrays.asList(dg.nodes[0].children));
		Collections.sort(cs);
		for (DepNode c:cs) {
			linearize1(c, sb, lex);
		}
		sb.append(')');
		// An empty "()" means a node produced no label, which makes the tree malformed; the graph
		// is printed for inspection and the process exits.
		if (sb.toString().contains("()")) {
			System.out.println(dg);
			System.exit(1);
		}
			    
		return sb.toString();
	} 
	
	public static String escape (String w) {
		if (w == null) {
			return null;
		}
		w = w.replaceAll("\\(", "-LRB-");
		w = w.replaceAll("\\)", "-RRB-");
		return w;
	}
	
	private static void linearize1(DepNode n, StringBuilder sb, boolean lex) {
		if (n.parents.length != 1) {
			throw new IllegalArgumentException("Only single-parent trees allowed");
		}
		sb.append("(");
		
		// Relation
		String r = n.relations[0].replaceAll("\\(", "-LRB-");
		r = r.replaceAll("\\)", "-RRB-");
		sb.append(r);
		
		sb.append(" (");
		
		// Part-of-Speech tag.
		String p = escape(n.pos);
		sb.append(p);
		// The space comes only before some following content, so a leaf with lex off ends as
		// "(POS)" with no trailing space.
		if (lex||n.children.length>0) sb.append(" ");
		
		// Sort the children for the correct word-order.
		ArrayList<DepNode> cs = new ArrayList<DepNode>(Arrays.asList(n.children));
		Collections.sort(cs);
		
		// Recursive-descend on all dependents which precede it in the sentence.
		for (DepNode c:cs) {
			// Children are sorted, then written before and after the head's own word, so the
			// output keeps sentence order.
			if (c.position < n.position) linearize1(c, sb, lex);
		}
		
		// Word
		if (lex) {
			String w = escape(n.word);
			// Words are lower-cased so that case does not produce distinct features.
			w = w.toLowerCase();
			sb.append("(" + w + ")");
		}
		
		
		// Features
		String f = escape(n.features);
		if (f != null && !f.equals("_")) {
			// Features are split on '|' into one "(f:x)" per value; "_" means no features.
			String[] fs = f.split("\\|");
			for (String fe : fs) {
				sb.append("(f:" + fe + ")");
			}
		}
		
		// Recursive-descend on all dependents which follow it in the sentence.
		for (DepNode c:cs) {
			if (c.position > n.position) linearize1(c, sb, lex);
		}
		
		// end-node
		sb.append("))");
	}
	
	
	/**
	 * Linearize the graph. Return a String description of the tree.
	 * Each node has a level description.
	 */
	public static String linearize1Level(DepGraph dg) {
		 StringBuilder sb = new StringBuilder();  
		 sb.append("(S0#0 ");  
		 ArrayList<DepNode> cs = new ArrayList<DepNode>(Arrays.asList(dg.nodes[0].children));
		 Collections.sort(cs);  
		 for (DepNode c:cs) {  
		  linearize1_level(c, sb, 1);  
		 }  
		 sb.append(')');  
		    
		 return sb.toString();  
	} 
	
	private static void linearize1_level(DepNode n, StringBuilder sb, int level) {
		if (n.parents.length != 1) {
			throw new IllegalArgumentException("Only single-parent trees allowed");
		}
		sb.append("(");
		
		// Relation
		String r = n.relations[0].replaceAll("\\(", "-LRB-");
		r = r.replaceAll("\\)", "-RRB-");
		sb.append(r + "#" + level);
		
		
		sb.append(" (");
		
		String w = escape(n.word);
		w = w.toLowerCase();
		
		
		// Part-of-Speech tag.
		String p = escape(n.pos);
		// Levels follow the output nesting: relation at level, tag at level+1, and word, features
		// and child relations at level+2.
		sb.append(p + "#" + (level+1) + " ");
		
		// Sort the children for the correct word-order.
		ArrayList<DepNode> cs = new ArrayList<DepNode>(Arrays.asList(n.children));
		Collections.sort(cs);
		
		// Recursive-descend on all dependents which precede it in the sentence.
		for (DepNode c:cs) {
			if (c.position < n.position) linearize1_level(c, sb, level+2);
		}
		
		// Word
		sb.append("(" + w + "#" + (level+2) + ")");
		
		// Features
		String f = escape(n.features);
		if (f != null && !f.equals("_")) {
			String[] fs = f.split("\\|");
			for (String fe : fs) {
				sb.append("(f:" + fe + "#"+(level+2) + ")");
			}
		}
		
		// Recursive-descend on all dependents which follow it in the sentence.
		for (DepNode c:cs) {
			if (c.position > n.position) linearize1_level(c, sb, level+2);
		}
		
		// end-node
		sb.append("))");
	}
	
	
	/**
	 * Creates a linearization of the nodes which are different.
	 */
	public static Pair<String, String> linearizeDiff(DepGraph dg1, DepGraph dg2, boolean lex) {
		// Find the differences.
		ArrayList<DepNode> l1 = new ArrayList<DepNode>();
		ArrayList<DepNode> l2 = new ArrayList<DepNode> ();
		DepGraph.diff(dg1, dg2, l1, l2);
		
		// When diff reports no differing nodes both sides get the same placeholder tree, and the
		// indexing further down would fail on an empty list.
		if (l1.size() == 0) {
			String dummy = "(S0 EMPTY)";
			return new Pair<String,String>(dummy, dummy);
		}
		
		
		{// Add parent and children of each node in list-i, to list-i.
			HashSet<DepNode>  s1 = new HashSet<DepNode> ();
			s1.addAll(l1);
			for (DepNode n: l1) {
				// Position 0 is the root, which has no parent to add; every other node is taken to
				// have one at index 0.
				if (n.position > 0) s1.add(n.parents[0]);
				if (n.children!=null) {
					for (DepNode c : n.children) {
						s1.add(c);
					}
				}
			}
			
			l1 = new ArrayList<DepNode> (s1);
			
			HashSet<DepNode>  s2 = new HashSet<DepNode> ();
			s2.addAll(l2);
			for (DepNode n: l2) {
				if (n.position > 0) s2.add(n.parents[0]);
				if (n.children!=null)
				for (DepNode c : n.children) {
					s2.add(c);
				}
			}
			l2 = new ArrayList<DepNode> (s2);
		}
		
		// Sort the nodes.
		Collections.sort(l1, dg1.getPreorderComparator());
		Collections.sort(l2, dg2.getPreorderComparator());
		
		// Remove the root node, if it is there.
		if (l1.get(0).position == 0) l1.remove(0);
		StringBuilder sb1 = new StringBuilder("(S0 ");
		HashSet<DepNode> seen1 = new HashSet<DepNode>();
		for (DepNode n: l1) {
			linearize1Subset(n, sb1, l1, seen1, lex);
		}
		sb1.append(")");
		if (l2.get(0).position == 0) l2.remove(0);
		StringBuilder sb2 = new StringBuilder("(S0 ");
		HashSet<DepNode> seen2 = new HashSet<DepNode>();
		for (DepNode n: l2) {
			linearize1Subset(n, sb2, l2, seen2, lex);
		}
		sb2.append(")");
		String out1 = sb1.toString();
		String out2 = sb2.toString();
		// Diff output only: drops spaces left before a closing paren, e.g. "(NN )" becomes "(NN)",
		// which happens when a node's word and features add nothing.
		out1 = out1.replaceAll(" +\\)", ")");
		out2 = out2.replaceAll(" +\\)", ")");
		return new Pair<String,String>(out1, out2);
	}
	private static void linearize1Subset(DepNode n, StringBuilder sb, ArrayList<DepNode> list, HashSet<DepNode> seen, boolean lex) {
		// A node is marked seen before the membership test, so a child outside the list is visited
		// at most once and skipped along with its whole subtree.
		if (seen.contains(n)) return; seen.add(n);
		if (!list.contains(n)) return;
		if (n.parents.length>1) {
			throw new IllegalArgumentException("Only single-parent trees allowed");
		}
		sb.append("(");
		// Relation
		String r = n.relations[0].replaceAll("\\(", "-LRB-");
		r = r.replaceAll("\\)", "-RRB-");
		sb.append(r);
		
		sb.append(" (");
		
		String w = escape(n.word);
		w = w.toLowerCase();
		
		// Part-of-Speech tag.
		String p = escape(n.pos);
		p = p.replaceAll("\\)","-RRB-");
		sb.append(p + " ");
		
		// Sort the children for the correct word-order.
		ArrayList<DepNode> cs = new ArrayList<DepNode>(Arrays.asList(n.children));
		Collections.sort(cs);
		
		// Recursive-descend on all dependents which precede it in the sentence.
		for (DepNode c:cs) {
			if (c.position < n.position) linearize1Subset(c, sb, list, seen, lex);
		}
		
		// Word
		if (lex) {
			sb.append("(" + w + ")");
		}
		// Features
		String f = escape(n.features);
		if (f != null && !f.equals("_")) {
			String[] fs = f.split("\\|");
			for (String fe : fs) {
				sb.append("(f:" + fe + ")");
			}
		}
		
		// Recursive-descend on all dependents which follow it in the sentence.
		for (DepNode c:cs) {
			if (c.position > n.position) linearize1Subset(c, sb, list, seen, lex);
		}
		
		// end-node
		sb.append("))");
	}
	
	public static String toFlatString(String s) {
		
		// Every paren becomes a space, so all nesting is lost before the tokens are rebuilt.
		s = s.replaceAll("[\\(\\)]", " ");
		s = s.replaceAll("\\s+"," ");
		s = s.replaceFirst("^ ","");
		// Each space-terminated token is wrapped on its own, e.g. "a b " becomes "(a)(b)"; the
		// last token keeps no trailing space and stays bare.
		s = s.replaceAll("([^ ]+) ","\\($1\\)");
		s = "(TOP " + s + ")";
		
		return s;
	}
	
	public static void main (String argv[]) {
		try {
			BufferedReader br=new BufferedReader(new InputStreamReader(System.in));
			// Only the first graph on standard input is read and linearized with words included.
			DepGraph dg = CoNLLFormat.readNextGraph(br);
			System.out.println(Linearizer.linearize1(dg, true));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

}
