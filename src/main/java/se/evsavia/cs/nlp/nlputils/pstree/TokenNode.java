package se.evsavia.cs.nlp.nlputils.pstree;

/**
 * A word of the sentence with its part-of-speech tag (null for a bare word).
 */
public class TokenNode extends TerminalNode {

	private static final long serialVersionUID = 1L;

	private String pos;

	TokenNode(String pos, String word) {
		super(word);
		this.pos = pos;
	}

	public String getWord() {
		return label;
	}

	public void setWord(String word) {
		label = word;
	}

	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	/** 0-based position among the tokens of the tree. */
	public int getPosition() {
		// Set when the tree is indexed; empty elements take no position, so this counts tokens
		// only.
		return start;
	}

	/** The highest node headed by this token (the token itself if it heads nothing). */
	public Node getSubtree() {
		Node n = this;
		// Climbs while n is its parent's head child; a head of -1 stops it.
		while (n.parent != null && n.parent.getChild(n.parent.head) == n)
			n = n.parent;
		return n;
	}

	Node copy() {
		return new TokenNode(pos, label);
	}
}
