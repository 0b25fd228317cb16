package se.evsavia.cs.nlp.nlputils.depgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A dependency graph: nodes[0] is an artificial root, nodes[1..n] are the tokens, with
 * position == index.
 */
public class DepGraph implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public DepNode[] nodes;

	/** A graph of n tokens whose nodes (root included) the caller fills in. */
	public DepGraph(int n) {
		// One slot more than n, for the root at index 0.
		nodes = new DepNode[n + 1];
	}

	/** Tokens with only their words, each hanging from the root with the label ROOT. */
	public DepGraph(String[] words) {
		this(words.length);
		nodes[0] = new DepNode();
		for (int i = 0; i < words.length; i++)
			addToken(i + 1, words[i], null, null);
		// addToken sets only parents, so the root's children[] is filled here.
		collectChildren();
	}

	/**
	 * Tokens from rows of word, POS, lemma (further columns are ignored), each hanging from the
	 * root with the label ROOT.
	 */
	public DepGraph(String[][] rows) {
		// Each row needs at least three entries.
		this(rows.length);
		nodes[0] = new DepNode();
		for (int i = 0; i < rows.length; i++)
			addToken(i + 1, rows[i][0], rows[i][1], rows[i][2]);
		collectChildren();
	}

	private void addToken(int i, String word, String pos, String lemma) {
		DepNode n = new DepNode();
		n.position = i;
		n.word = word;
		n.pos = pos;
		n.lemma = lemma;
		nodes[0].addChild(n, "ROOT");
		nodes[i] = n;
	}

	/** Rebuilds every node's children[] (in position order) from the parents[] of all nodes. */
	public void collectChildren() {
		// DepNode has no equals, so the map works by identity; every node must be non-null.
		HashMap<DepNode, ArrayList<DepNode>> m = new HashMap<DepNode, ArrayList<DepNode>>();
		for (DepNode n : nodes)
			m.put(n, new ArrayList<DepNode>());
		// Every parent must be a node of this graph, else m.get(p) is null; visiting nodes in
		// index order puts children in position order.
		for (DepNode n : nodes)
			for (DepNode p : n.parents)
				m.get(p).add(n);
		for (DepNode n : nodes)
			n.children = m.get(n).toArray(new DepNode[0]);
	}

	/** A deep copy: new nodes, linked among themselves as the originals are. */
	public Object clone() {
		// nodes.length - 1 tokens, since the constructor adds the root slot back.
		DepGraph g = new DepGraph(nodes.length - 1);
		for (int i = 0; i < nodes.length; i++) {
			DepNode n = nodes[i];
			DepNode c = new DepNode();
			c.position = n.position;
			c.word = n.word;
			c.lemma = n.lemma;
			c.pos = n.pos;
			c.features = n.features;
			c.relations = n.relations.clone();
			g.nodes[i] = c;
		}
		// Links are copied only after every copy exists, since copyOf looks them up.
		for (int i = 0; i < nodes.length; i++) {
			g.nodes[i].parents = g.copyOf(nodes[i].parents);
			g.nodes[i].children = g.copyOf(nodes[i].children);
		}
		return g;
	}

	private DepNode[] copyOf(DepNode[] ns) {
		DepNode[] out = new DepNode[ns.length];
		for (int i = 0; i < ns.length; i++)
			out[i] = nodes[ns[i].position];
		return out;
	}

	/**
	 * Adds to l1 and l2 the nodes of g1 and g2 (same tokens) whose head or relation differs, in
	 * position order.
	 */
	public static void diff(DepGraph g1, DepGraph g2, List<DepNode> l1, List<DepNode> l2) {
		for (int i = 1; i < g1.nodes.length; i++) {
			DepNode n1 = g1.nodes[i];
			DepNode n2 = g2.nodes[i];
			// Only the first head and label are compared; g2 needs at least as many tokens as g1,
			// and every token a parent.
			if (n1.parents[0].position != n2.parents[0].position || !n1.relations[0].equals(n2.relations[0])) {
				l1.add(n1);
				l2.add(n2);
			}
		}
	}

	/** @return the largest number of children of a node */
	public int getMaxBranching() {
		int max = 0;
		for (DepNode n : nodes)
			max = Math.max(max, n.children.length);
		return max;
	}

	/** @return a comparator ordering the nodes of this graph in tree preorder from the root */
	public Comparator<DepNode> getPreorderComparator() {
		final int[] order = new int[nodes.length];
		// Nodes unreachable from the root keep order 0 and tie with the root.
		preorder(nodes[0], order, 0);
		return new Comparator<DepNode>() {
			@Override
			public int compare(DepNode a, DepNode b) {
				// a and b must belong to this graph, with position equal to index.
				return Integer.compare(order[a.position], order[b.position]);
			}
		};
	}

	private static int preorder(DepNode n, int[] order, int k) {
		// Example: root -> 2 -> 1 gives order[0] = 0, order[2] = 1, order[1] = 2.
		order[n.position] = k++;
		for (DepNode c : n.children)
			k = preorder(c, order, k);
		return k;
	}

	/** One line per token: position, word, lemma, POS, then each head position and relation. */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < nodes.length; i++) {
			DepNode n = nodes[i];
			sb.append(n.position + "\t" + n.word + "\t" + n.lemma + "\t" + n.pos);
			// Prints every head, not only the first.
			for (int j = 0; j < n.parents.length; j++)
				sb.append("\t" + n.parents[j].position + "\t" + n.relations[j]);
			sb.append("\n");
		}
		return sb.toString();
	}
}
