package se.evsavia.cs.nlp.nlputils.pstree;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import se.evsavia.cs.nlp.nlputils.pstree.english.ModifiedYamadaHeadFinder;

/**
 * Reads Penn Treebank bracketings, one tree per call; a tree may span several lines. "(TAG word)" is
 * a token ("-NONE-" gives an empty element), except for the outermost bracket, which is always a
 * phrase: in "(S0 FAILED)" FAILED is a bare word. -LRB- and -RRB- in tokens are read as brackets.
 */
public class PennTreeParser implements TreeParser {

	private BufferedReader reader;
	private ModifiedYamadaHeadFinder headFinder;
	/**
	 * A character read past the end of a word, handed to the next nextToken call; -1 means none.
	 */
	private int next = -1;

	public PennTreeParser(BufferedReader reader, ModifiedYamadaHeadFinder headFinder) {
		this.reader = reader;
		this.headFinder = headFinder;
	}

	public PhraseStructureTree parseTree() throws IOException {
		// This call reads the tree's opening bracket; null means the input is used up.
		if (nextToken() == null)
			return null;
		PhraseStructureTree tree = new PhraseStructureTree(parse(true));
		for (Node n : tree.getNodes())
			if (n instanceof NonterminalNode)
				((NonterminalNode) n).head = headFinder.findHead((NonterminalNode) n);
		return tree;
	}

	/** Reads a bracket whose "(" is already read. */
	private Node parse(boolean top) throws IOException {
		String label = nextToken(), t;
		// An unlabeled bracket such as "((S ...))": the phrase gets an empty label and its first
		// child starts here.
		if (label.equals("(")) {
			label = "";
			t = "(";
		} else
			t = nextToken();
		if (!top && !t.equals("(")) {
			// Consumes the token's closing ")".
			nextToken();
			return label.equals("-NONE-") ? new EmptyNode(t) : new TokenNode(unescape(label), unescape(t));
		}
		ArrayList<Node> children = new ArrayList<Node>();
		for (; !t.equals(")"); t = nextToken())
			children.add(t.equals("(") ? parse(false) : new TokenNode(null, unescape(t)));
		return new NonterminalNode(label, children);
	}

	private static String unescape(String s) {
		return s.equals("-LRB-") ? "(" : s.equals("-RRB-") ? ")" : s;
	}

	/** "(", ")", a word, or null at the end of the input. */
	private String nextToken() throws IOException {
		// The pushed-back character comes first, so a word right before a bracket loses nothing.
		int c = next >= 0 ? next : reader.read();
		next = -1;
		while (c >= 0 && Character.isWhitespace(c))
			c = reader.read();
		if (c < 0)
			return null;
		if (c == '(' || c == ')')
			return String.valueOf((char) c);
		StringBuilder sb = new StringBuilder();
		while (c >= 0 && c != '(' && c != ')' && !Character.isWhitespace(c)) {
			sb.append((char) c);
			c = reader.read();
		}
		next = c;
		return sb.toString();
	}
}
