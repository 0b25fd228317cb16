/*
 * Tests how PennTreeParser reads bracketed trees one after another from a reader, and what the
 * resulting PhraseStructureTree keeps: token positions, spans, empty elements, head choices, deep
 * clones and Java serialization. Every parse passes the one ModifiedYamadaHeadFinder held in HF,
 * so its six head setters act as state shared by all tests; the @After method turns them all off
 * again. Head choices are observed through sub, which parses a tree afresh and reports the label
 * and span of the highest node a word heads.
 */
package se.evsavia.cs.nlp.nlputils.pstree;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.pstree.english.ModifiedYamadaHeadFinder;

public class PennTreeParserTest {

	/**
	 * Setter calls on this object change every later parse in the class until reset runs.
	 */
	private static final ModifiedYamadaHeadFinder HF = ModifiedYamadaHeadFinder.instance();

	// a trace subject, a function tag and escaped brackets
	private static final String TRACE = "(S (NP-SBJ-1 (DT The) (NN plan)) (VP (VBD was) (VP (VBN dropped)"
			+ " (NP (-NONE- *-1)))) (PRN (-LRB- -LRB-) (NN sic) (-RRB- -RRB-)) (. .))";

	/**
	 * Runs after each test; eachSetterChangesItsHead leaves all six options on, and without this
	 * the all-off expectations of a later test would fail.
	 */
	@After
	public void reset() {
		setAll(false);
	}

	private static void setAll(boolean b) {
		HF.setConjAsHead(b);
		HF.setIMAsHead(b);
		HF.setPosAsHead(b);
		HF.setPrepAsHead(b);
		HF.setSubAsHead(b);
		HF.setWhAsHead(b);
	}

	/**
	 * A new parser per call reads only the first tree in s and uses HF's current settings.
	 */
	private static PhraseStructureTree parse(String s) throws Exception {
		return new PennTreeParser(new BufferedReader(new StringReader(s)), HF).parseTree();
	}

	/**
	 * Returns the first token with that word and skips empty elements; the AssertionError names
	 * the missing word so the test fails with it.
	 */
	private static TokenNode token(PhraseStructureTree t, String word) {
		for (TerminalNode n : t.getTokens())
			if (n instanceof TokenNode && ((TokenNode) n).getWord().equals(word))
				return (TokenNode) n;
		throw new AssertionError(word);
	}

	/** Label and span of the highest node headed by the word. */
	private static String sub(String tree, String word) throws Exception {
		// Spans print as "(start, end)" with an exclusive end, so "NP(0, 3)" for "plan and goal"
		// covers tokens 0, 1 and 2.
		Node n = token(parse(tree), word).getSubtree();
		return n.getLabel() + n.span();
	}

	@Test
	public void readsTreesInARowIncludingFailedOnes() throws Exception {
		// The first tree spans two lines and a blank line separates it from the next; the parser
		// must still yield three trees and then null at the end of input.
		String in = "(S (NP (DT The) (NN plan))\n   (VP (VBD failed)) (. .))\n\n(S0 FAILED)\n" + TRACE + "\n";
		PennTreeParser p = new PennTreeParser(new BufferedReader(new StringReader(in)), HF);
		PhraseStructureTree t1 = p.parseTree(), t2 = p.parseTree(), t3 = p.parseTree();
		assertNull(p.parseTree());

		assertEquals("(S (NP (DT The) (NN plan)) (VP (VBD failed)) (. .))", t1.toStrippedBracketing());
		assertEquals(4, t1.getTokens().size());
		// Seven nodes means the three phrases plus the four tokens: the POS tag is held on the
		// token node, not on a node of its own.
		assertEquals(7, t1.getNodes().size());
		assertSame(t1.getTopNode(), t1.getNodes().get(0));

		// the failed tree: a phrase S0 whose only child is the bare word FAILED (TKEncodings' test)
		NonterminalNode top = (NonterminalNode) t2.getTopNode();
		assertEquals("S0", top.getLabel());
		assertEquals(1, top.getChildren().size());
		// An index past the last child gives null, not an exception.
		assertEquals("FAILED", top.getChild(0).getLabel());
		assertNull(top.getChild(1));
		assertEquals("(S0 FAILED)", t2.toStrippedBracketing());

		// empty elements left out, function tags cut, brackets read as "(" ")" and written back escaped
		assertEquals("(S (NP (DT The) (NN plan)) (VP (VBD was) (VP (VBN dropped)))"
				+ " (PRN (-LRB- -LRB-) (NN sic) (-RRB- -RRB-)) (. .))", t3.toStrippedBracketing());
		// The escaped bracket is found under the word "(", and its POS is "(" too.
		TokenNode lrb = token(t3, "(");
		assertEquals("(", lrb.getPos());
		// The stripped bracketing drops the trace, but the tabbed output still shows it, one tab
		// per level of depth.
		assertTrue(t3.tabbedOutput().contains("\n\t\t\tVBN dropped\n\t\t\tNP\n\t\t\t\t-NONE- *-1\n"));
	}

	@Test
	public void positionsSpansAndEmptyElements() throws Exception {
		PhraseStructureTree t = parse(TRACE);
		List<TerminalNode> ts = t.getTokens();
		assertEquals(9, ts.size());
		assertTrue(ts.get(4) instanceof EmptyNode);
		assertEquals("*-1", ts.get(4).getLabel());
		// positions count tokens only: the one after the empty element keeps counting from 4
		assertEquals(3, ((TokenNode) ts.get(3)).getPosition());
		assertEquals(4, ((TokenNode) ts.get(5)).getPosition());
		assertEquals(7, ((TokenNode) ts.get(8)).getPosition());

		// Eight tokens and an exclusive end give (0, 8); the empty element takes the zero-width
		// span (4, 4) at the position of the token after it.
		assertEquals(new Pair<Integer, Integer>(0, 8), t.getTopNode().span());
		assertEquals(new Pair<Integer, Integer>(4, 4), ts.get(4).span());
		NonterminalNode trace = ts.get(4).getParent();
		assertEquals(new Pair<Integer, Integer>(4, 4), trace.span());
		NonterminalNode vp = trace.getParent();
		assertEquals("VP", vp.getLabel());
		assertEquals(new Pair<Integer, Integer>(3, 4), vp.span());
		assertEquals(new Pair<Integer, Integer>(2, 4), vp.getParent().span());
		// ts.get(5) is the "(" token; its PRN parent covers "( sic )", positions 4 to 6.
		assertEquals(new Pair<Integer, Integer>(4, 7), ts.get(5).getParent().span());
		assertNull(t.getTopNode().getParent());
	}

	@Test
	public void eachSetterChangesItsHead() throws Exception {
		String conj = "(S (NP (NN plan) (CC and) (NN goal)) (VP (VBD failed)))";
		String im = "(S (NP (PRP He)) (VP (VBD tried) (S (VP (TO to) (VP (VB leave))))))";
		String pos = "(S (NP (NP (NNP John) (POS 's)) (NN plan)) (VP (VBD failed)))";
		String prep = "(S (NP (NN plan)) (VP (VBD failed) (PP (IN in) (NP (NN May)))))";
		String subord = "(S (NP (PRP He)) (VP (VBD said) (SBAR (IN that) (S (NP (PRP it)) (VP (VBD failed))))))";
		String wh = "(S (NP (NP (DT the) (NN plan)) (SBAR (WHNP (WDT which)) (S (VP (VBD failed))))) (VP (VBD was) (ADJP (JJ bad))))";

		// all off: content words head
		assertEquals("NP(0, 3)", sub(conj, "goal"));
		// A token that heads nothing above it is its own subtree, so the label printed is the word
		// itself.
		assertEquals("and(1, 2)", sub(conj, "and"));
		assertEquals("S(2, 4)", sub(im, "leave"));
		assertEquals("to(2, 3)", sub(im, "to"));
		assertEquals("NP(0, 2)", sub(pos, "John"));
		assertEquals("PP(2, 4)", sub(prep, "May"));
		assertEquals("SBAR(2, 5)", sub(subord, "failed"));
		assertEquals("WHNP(2, 3)", sub(wh, "which"));
		assertEquals("SBAR(2, 4)", sub(wh, "failed"));
		assertEquals("S(0, 6)", sub(wh, "was"));
		// punctuation never heads while something else is there (FRAG takes its rightmost child)
		assertEquals("FRAG(0, 3)", sub("(FRAG (NP (DT No) (NN way)) (. !))", "way"));

		// The setters accumulate: each stays on while the next is tested, so later expectations
		// hold with several options on at once.
		HF.setConjAsHead(true);
		assertEquals("NP(0, 3)", sub(conj, "and"));
		assertEquals("goal(2, 3)", sub(conj, "goal"));
		HF.setIMAsHead(true);
		assertEquals("S(2, 4)", sub(im, "to"));
		assertEquals("VP(3, 4)", sub(im, "leave"));
		HF.setPosAsHead(true);
		assertEquals("NP(0, 2)", sub(pos, "'s"));
		assertEquals("John(0, 1)", sub(pos, "John"));
		HF.setPrepAsHead(true);
		assertEquals("PP(2, 4)", sub(prep, "in"));
		assertEquals("NP(3, 4)", sub(prep, "May"));
		HF.setSubAsHead(true);
		assertEquals("SBAR(2, 5)", sub(subord, "that"));
		assertEquals("S(3, 5)", sub(subord, "failed"));
		// the wh setter alone decides the wh-phrase; the subordinator setter does not
		assertEquals("WHNP(2, 3)", sub(wh, "which"));
		HF.setWhAsHead(true);
		assertEquals("SBAR(2, 4)", sub(wh, "which"));
		assertEquals("S(3, 4)", sub(wh, "failed"));
		// with every setter on, the possessive NP still does not head the NP above it
		assertEquals("NP(0, 3)", sub(pos, "plan"));
	}

	@Test
	public void cloneIsDeepAndTreesSerialize() throws Exception {
		PhraseStructureTree t = parse(TRACE);
		String before = t.toStrippedBracketing();
		PhraseStructureTree c = (PhraseStructureTree) t.clone();
		assertEquals(before, c.toStrippedBracketing());

		// what TKEncodings does to a clone: lowercase words, mark POS tags and labels
		TokenNode the = (TokenNode) c.getTokens().get(0);
		the.setWord("the");
		the.setPos(the.getPos() + "#DSE");
		NonterminalNode np = the.getParent();
		np.setLabel(np.getLabel() + "#DSE");
		// The clone's node list holds the same objects that were just changed, so its links stay
		// inside the clone.
		assertSame(np, c.getNodes().get(1));
		assertSame(c.getTopNode(), np.getParent());
		// Only the opening 34 characters are compared, enough to cover the changed NP and DT.
		assertEquals("(S (NP#DSE (DT#DSE the) (NN plan))", c.toStrippedBracketing().substring(0, 34));
		assertEquals(before, t.toStrippedBracketing());
		// heads survive the copy: "was" heads the VP and, through it, S
		assertSame(c.getTopNode(), token(c, "was").getSubtree());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A Java serialization round trip must keep both the bracketing and the head links.
		new ObjectOutputStream(bytes).writeObject(t);
		PhraseStructureTree r = (PhraseStructureTree) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(before, r.toStrippedBracketing());
		assertSame(r.getTopNode(), token(r, "was").getSubtree());
	}
}
