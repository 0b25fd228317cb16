package se.evsavia.cs.nlp.nlputils.pstree;

/**
 * An empty element (a -NONE- leaf such as a trace); it covers no token.
 */
public class EmptyNode extends TerminalNode {

	private static final long serialVersionUID = 1L;

	/**
	 * The word is the label; indexing gives the node an empty span.
	 */
	EmptyNode(String word) {
		super(word);
	}

	Node copy() {
		return new EmptyNode(label);
	}
}
