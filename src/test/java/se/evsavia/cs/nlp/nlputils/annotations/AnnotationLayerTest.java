/*
 * Checks AnnotationLayer span comparison under exact, partial and overlap matching, and the
 * trimming of punctuation tokens from spans. layer() builds a layer from label, start and end
 * triples with end-exclusive token ranges.
 */
package se.evsavia.cs.nlp.nlputils.annotations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.evsavia.cs.nlp.nlputils.core.PRFStats;

public class AnnotationLayerTest {

	private static AnnotationLayer layer(Object... labelStartEnd) {
		AnnotationLayer l = new AnnotationLayer();
		for (int i = 0; i < labelStartEnd.length; i += 3) {
			Span s = new Span();
			s.label = (String) labelStartEnd[i];
			s.tokenStart = (Integer) labelStartEnd[i + 1];
			s.tokenEnd = (Integer) labelStartEnd[i + 2];
			l.add(s);
		}
		return l;
	}

	@Test
	public void compareApproxCountsEqualOverlappingAndDisjointSpans() {
		AnnotationLayer gold = layer("A", 0, 2, "B", 3, 5, "A", 6, 7);
		// equal, overlapping [4,5), disjoint, and the range of gold A [6,7) with another label
		AnnotationLayer guess = layer("A", 0, 2, "B", 4, 6, "A", 8, 9, "B", 6, 7);

		// One exact match of 4 guesses and 3 gold; B [4,6) shares one of two tokens with B [3,5),
		// adding 0.5 partial credit on each side; overlap counts 2, and the same range with label
		// B earns nothing.
		assertArrayEquals(new double[] { 3, 6, 5, 1, 4, 3, 1 + 0.5, 1 + 0.5, 2 }, gold.compareApprox(guess), 1e-9);

		PRFStats s = gold.compareApproxPRF(guess);
		assertEquals(2 / 7.0, s.getF1(), 1e-9); // P 1/4, R 1/3
		assertEquals(3 / 7.0, s.getPartialF1(), 1e-9); // P 1.5/4, R 1.5/3
		assertEquals(4 / 7.0, s.getOverlapF1(), 1e-9); // P 2/4, R 2/3

		// trimming "." and "!" makes [0,3) equal to [0,2) and drops the all-punctuation span
		AnnotatedText text = new AnnotatedText();
		text.tokens = new String[] { "bad", "plan", ".", "!" };
		AnnotationLayer trimmed = layer("A", 0, 3, "A", 2, 4);
		// Trimming [0,3) leaves [0,2); [2,4) holds only punctuation and is removed.
		trimmed.trimPunctuationTokens(text);
		assertEquals(1, trimmed.spans.size());
		assertEquals(1.0, layer("A", 0, 2).compareApproxPRF(trimmed).getF1(), 0);
	}
}
