package se.evsavia.cs.nlp.nlputils.pstree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A phrase structure tree. Tokens are numbered from 0; empty elements take no position.
 */
public class PhraseStructureTree implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Node top;
	private ArrayList<Node> nodes = new ArrayList<Node>();
	private ArrayList<TerminalNode> tokens = new ArrayList<TerminalNode>();

	/** Builds the tree above top: sets parents, spans and the node and terminal lists. */
	PhraseStructureTree(Node top) {
		this.top = top;
		index(top, 0);
	}

	/**
	 * Returns the position after n. Only TokenNodes move it: for "(NP (-NONE- *) (NN dog))" from
	 * 3, the empty element spans (3, 3) and NP spans (3, 4).
	 */
	private int index(Node n, int p) {
		nodes.add(n);
		n.start = p;
		if (n instanceof NonterminalNode) {
			for (Node c : ((NonterminalNode) n).getChildren()) {
				// Parents are set here, so a cloned subtree gets its parents from its new tree.
				c.parent = (NonterminalNode) n;
				p = index(c, p);
			}
		} else {
			tokens.add((TerminalNode) n);
			if (n instanceof TokenNode)
				p++;
		}
		n.end = p;
		return p;
	}

	public Node getTopNode() {
		return top;
	}

	/** All nodes, top first, in depth-first order. */
	public List<Node> getNodes() {
		return nodes;
	}

	/** The terminals in sentence order, empty elements included. */
	public List<TerminalNode> getTokens() {
		return tokens;
	}

	/** Deep copy: changes to the copy's nodes leave this tree alone. */
	public Object clone() {
		// Re-indexing the copy gives it its own parents, spans and lists.
		return new PhraseStructureTree(top.copy());
	}

	/**
	 * One-line bracketing without empty elements (and phrases holding only those), with function tags
	 * and indices cut from phrase labels ("NP-SBJ-1#x" gives "NP#x"), and brackets written -LRB-, -RRB-.
	 */
	public String toStrippedBracketing() {
		StringBuilder sb = new StringBuilder();
		stripped(top, sb);
		return sb.toString();
	}

	private static void stripped(Node n, StringBuilder sb) {
		if (n instanceof TokenNode) {
			TokenNode t = (TokenNode) n;
			if (t.getPos() == null)
				sb.append(escape(t.getWord()));
			else
				sb.append("(" + escape(t.getPos()) + " " + escape(t.getWord()) + ")");
		} else if (n instanceof NonterminalNode && n.end > n.start) {
			// The lookbehind keeps a label starting with "-" whole; "=" also starts a cut ("NP=2"
			// gives "NP"), and a "#..." suffix stays.
			sb.append("(" + n.label.replaceFirst("(?<=.)[-=][^#]*", ""));
			for (Node c : ((NonterminalNode) n).getChildren()) {
				int l = sb.length();
				sb.append(' ');
				stripped(c, sb);
				// A child that wrote nothing takes back its space.
				if (sb.length() == l + 1)
					sb.setLength(l);
			}
			sb.append(')');
		}
	}

	private static String escape(String s) {
		return s.equals("(") ? "-LRB-" : s.equals(")") ? "-RRB-" : s;
	}

	/** One node a line, indented by depth with tabs: phrase labels, "POS word" and "-NONE- word". */
	public String tabbedOutput() {
		StringBuilder sb = new StringBuilder();
		for (Node n : nodes) {
			// One tab per ancestor, so the top node gets none.
			for (NonterminalNode p = n.parent; p != null; p = p.parent)
				sb.append('\t');
			if (n instanceof TokenNode && ((TokenNode) n).getPos() != null)
				sb.append(((TokenNode) n).getPos() + " ");
			else if (n instanceof EmptyNode)
				sb.append("-NONE- ");
			// For tokens and empty elements the label is the word.
			sb.append(n.label + "\n");
		}
		return sb.toString();
	}
}
