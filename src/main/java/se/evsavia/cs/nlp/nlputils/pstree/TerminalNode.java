package se.evsavia.cs.nlp.nlputils.pstree;

/**
 * A leaf of a phrase structure tree: a token or an empty element.
 */
public abstract class TerminalNode extends Node {

	private static final long serialVersionUID = 1L;

	TerminalNode(String word) {
		// The word is stored as the node's label.
		super(word);
	}
}
