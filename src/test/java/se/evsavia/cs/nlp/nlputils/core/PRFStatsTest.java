package se.evsavia.cs.nlp.nlputils.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PRFStatsTest {

	@Test
	public void f1sFromCountsAndEmptySides() {
		// the order of a SeqLabeler -kbest stats line: correct, guessed, in gold, soft, soft, overlap
		PRFStats s = new PRFStats("1.0 4.0 2.0 3.0 1.5 2.0".split(" "));
		// Adding sums the counts field by field, so in gold becomes 2 + 2 = 4, the denominator of
		// each recall below.
		s.add(new PRFStats("0 0 2 0 0 0".split(" ")));
		assertEquals(1, s.size());
		assertEquals(2 * 0.25 * 0.25 / 0.5, s.getF1(), 1e-9); // P 1/4, R 1/4
		assertEquals(2 * 0.75 * 0.375 / 1.125, s.getPartialF1(), 1e-9); // P 3/4, R 1.5/4
		assertEquals(0.5, s.getOverlapF1(), 1e-9); // P 2/4, R 2/4

		// nothing guessed and nothing in gold is perfect; guessing without gold scores 0
		PRFStats empty = new PRFStats();
		assertEquals(1.0, empty.getF1(), 0);
		assertEquals(1.0, empty.getPartialF1(), 0);
		// One guess with nothing in gold gives precision 0/1.
		empty.nGuesses = 1;
		assertEquals(0.0, empty.getOverlapF1(), 0);
	}
}
