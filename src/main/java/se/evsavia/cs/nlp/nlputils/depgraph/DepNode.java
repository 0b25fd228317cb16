package se.evsavia.cs.nlp.nlputils.depgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A token of a dependency graph. parents[i] is a head and relations[i] the label of that edge;
 * the artificial root has position 0 and no parents. Nodes order by position; equality is
 * identity.
 */
public class DepNode implements Comparable<DepNode>, Serializable {

	private static final long serialVersionUID = 1L;

	public int position;
	public String word;
	public String lemma;
	public String pos;
	public String features;
	public DepNode[] parents = new DepNode[0];
	public String[] relations = new String[0];
	public DepNode[] children = new DepNode[0];

	/**
	 * Makes this node the only head of child, with the given label. children[] is filled later by
	 * DepGraph.collectChildren().
	 */
	public void addChild(DepNode child, String label) {
		// Replaces any earlier heads and labels; the old head's children[] stays as it was until
		// collectChildren runs.
		child.parents = new DepNode[] { this };
		child.relations = new String[] { label };
	}

	/** Adds this node and all its descendants to l. */
	public void collectSubtree(List<DepNode> l) {
		l.add(this);
		// Follows children[], so collectChildren must have run first.
		for (DepNode c : children)
			c.collectSubtree(l);
	}

	/** @return the children attached with relation rel, in position order */
	public ArrayList<DepNode> getChildrenByRels(String rel) {
		ArrayList<DepNode> out = new ArrayList<DepNode>();
		for (DepNode c : children)
			if (c.relations[0].equals(rel))
				out.add(c);
		return out;
	}

	/** @return the first child attached with relation rel, or null */
	public DepNode getFirstChildByRel(String rel) {
		for (DepNode c : children)
			if (c.relations[0].equals(rel))
				return c;
		return null;
	}

	/** @return true if n is this node or lies below it (following parents[0]) */
	public boolean isSameOrAncestorOf(DepNode n) {
		// Walks up the first heads, so those chains must end at a node with no parents.
		while (n != this) {
			if (n.parents.length == 0)
				return false;
			n = n.parents[0];
		}
		return true;
	}

	public int compareTo(DepNode n) {
		// Integer.compare avoids overflow from subtracting positions.
		return Integer.compare(position, n.position);
	}

	public String toString() {
		return position + ":" + word + "/" + pos;
	}
}
