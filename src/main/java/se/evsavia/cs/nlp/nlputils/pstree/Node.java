package se.evsavia.cs.nlp.nlputils.pstree;

import java.io.Serializable;

import se.evsavia.cs.nlp.nlputils.core.Pair;

/**
 * A node of a phrase structure tree. The label is the category of a nonterminal and the word of a
 * terminal. start and end are token positions set when the tree is built.
 */
public abstract class Node implements Serializable {

	private static final long serialVersionUID = 1L;

	String label;
	NonterminalNode parent;
	/**
	 * end is exclusive; empty elements, and phrases holding only them, have start == end.
	 */
	int start, end;

	Node(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public NonterminalNode getParent() {
		return parent;
	}

	/** Token positions covered: (first token, last token + 1). */
	public Pair<Integer, Integer> span() {
		// Valid only after a PhraseStructureTree has indexed the node.
		return new Pair<Integer, Integer>(start, end);
	}

	/** Deep copy of the subtree below this node, without parent. */
	abstract Node copy();
}
