/*
 * Builds sentences by hand as graphs whose node i sits at position i, adds expressions over ranges
 * of positions, and checks the MPQASentence methods that prune duplicate or overlapping
 * expressions and that compare a gold sentence with a guess.
 */
package bririfen.io;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.evsavia.cs.nlp.nlputils.core.PRFStats;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public class MPQASentenceTest {
	private static MPQASentence sentence(int n) {
		MPQASentence s = new MPQASentence();
		s.dg = new DepGraph(n);
		// i runs to n inclusive, filling the root node 0 and tokens 1..n.
		for (int i = 0; i <= n; i++) {
			s.dg.nodes[i] = new DepNode();
			s.dg.nodes[i].position = i;
		}
		return s;
	}

	/** Adds an expression of the type over positions from..to. */
	private static MPQAExpression expr(MPQASentence s, String type, int from, int to) {
		MPQAExpression e = new MPQAExpression();
		e.type = type;
		e.span = new ArrayList<>();
		for (int i = from; i <= to; i++)
			e.span.add(s.dg.nodes[i]);
		e.containingSentence = s;
		s.exprs.add(e);
		return e;
	}

	@Test
	public void pruningKeepsOneOfIdenticalOrEqualSizeOverlappingExpressions() {
		MPQASentence s = sentence(8);
		MPQAExpression a = expr(s, "ds", 1, 2);
		expr(s, "ds", 1, 2);
		MPQAExpression es = expr(s, "es", 1, 2);
		// The second ds with the same span and type is dropped; the es over the same span stays
		// because its type differs.
		s.pruneIdentical();
		assertEquals(List.of(a, es), s.exprs);

		s = sentence(8);
		a = expr(s, "ds", 1, 2);
		expr(s, "es", 2, 3);
		MPQAExpression longer = expr(s, "es", 5, 7);
		expr(s, "ds", 6, 6);
		// ds 1-2 and es 2-3 are the same size, so the first is kept; es 5-7 is longer than ds 6-6,
		// so the longer one is kept.
		s.pruneOverlapping();
		assertEquals(List.of(a, longer), s.exprs);
	}

	/** The first gold es does not overlap the guess, so the guess stays for the second one. */
	@Test
	public void uniqueMatchingClaimsOnlyAnOverlappingGuess() {
		MPQASentence gold = sentence(8), guess = sentence(8);
		expr(gold, "es", 1, 2);
		expr(gold, "es", 5, 6);
		expr(guess, "es", 5, 6);
		PRFStats st = gold.compareExpressionsUnique(guess);
		assertEquals(1.0, st.propFound, 0.0);
		assertEquals(1.0, st.propGuessed, 0.0);
	}

	@Test
	public void linksSkipAnEmptyNestedSource() {
		MPQASentence gold = sentence(4), guess = sentence(4);
		MPQAAgent w = new MPQAAgent();
		w.isWriter = true;
		expr(gold, "ds", 1, 1).nestedSource = new ArrayList<>();
		expr(gold, "ds", 3, 3).nestedSource = new ArrayList<>(List.of(w));
		expr(guess, "ds", 1, 1).nestedSource = new ArrayList<>(List.of(w));
		expr(guess, "ds", 3, 3).nestedSource = new ArrayList<>();
		// The gold ds with an empty nested source is not counted, so nInGold is 1; the guess at 3
		// has no holder, so nCorrect is 0.
		PRFStats st = gold.compareLinksOld(guess);
		assertEquals(1.0, st.nInGold, 0.0);
		assertEquals(0.0, st.nCorrect, 0.0);
	}
}
