package se.evsavia.cs.nlp.nlputils.pstree;

import java.util.ArrayList;
import java.util.List;

/**
 * A phrase: a category label, its children and the index of its head child.
 */
public class NonterminalNode extends Node {

	private static final long serialVersionUID = 1L;

	private List<Node> children;
	/**
	 * -1 until a head finder sets it; getChild(-1) is null, so nothing is headed then.
	 */
	int head = -1;

	NonterminalNode(String label, List<Node> children) {
		super(label);
		this.children = children;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<Node> getChildren() {
		return children;
	}

	/** The i-th child, or null if there is none. */
	public Node getChild(int i) {
		return i >= 0 && i < children.size() ? children.get(i) : null;
	}

	Node copy() {
		ArrayList<Node> cs = new ArrayList<Node>();
		for (Node c : children)
			cs.add(c.copy());
		NonterminalNode n = new NonterminalNode(label, cs);
		// The copy keeps the head index but has no parent or spans until a tree indexes it.
		n.head = head;
		return n;
	}
}
