package se.evsavia.cs.nlp.nlputils.annotations;

import java.util.ArrayList;
import java.util.Iterator;

import se.evsavia.cs.nlp.nlputils.core.PRFStats;

/**
 * A list of spans, for example the expressions of one annotation column.
 */
public class AnnotationLayer implements Iterable<Span> {

	public ArrayList<Span> spans = new ArrayList<Span>();

	public void add(Span s) {
		spans.add(s);
	}

	@Override
	public Iterator<Span> iterator() {
		return spans.iterator();
	}

	/**
	 * Compares the token ranges of this layer (gold) with those of other (guess); only spans of
	 * the same label match. Returns token-level correct, guessed and in gold, then spans exactly
	 * matched, guessed and in gold, the soft shares of the guesses covered by gold and of the gold
	 * spans covered by guesses (summed over all matching pairs), and the gold spans overlapped by
	 * some guess.
	 */
	public double[] compareApprox(AnnotationLayer other) {
		// Indexes: 0 shared tokens, 1 guessed tokens, 2 gold tokens, 3 exact spans, 4 guesses, 5
		// gold spans, 6 and 7 soft shares, 8 overlapped gold spans.
		double[] out = new double[9];
		for (Span s2 : other.spans)
			out[1] += s2.lengthTokens();
		out[4] = other.spans.size();
		out[5] = spans.size();
		for (Span s1 : spans) {
			out[2] += s1.lengthTokens();
			boolean exact = false;
			boolean overlap = false;
			for (Span s2 : other.spans) {
				int n = s1.intersectionLengthTokens(s2);
				if (n > 0) {
					out[0] += n;
					// Gold of 4 tokens and a guess of 2 sharing 2 tokens add 1 here and 0.5 below.
					// The n > 0 test keeps both lengths above 0.
					out[6] += n / (double) s2.lengthTokens();
					out[7] += n / (double) s1.lengthTokens();
					overlap = true;
					if (s1.tokenStart == s2.tokenStart && s1.tokenEnd == s2.tokenEnd)
						exact = true;
				}
			}
			// Counted once per gold span, however many guesses match it.
			if (exact)
				out[3]++;
			if (overlap)
				out[8]++;
		}
		return out;
	}

	public PRFStats compareApproxPRF(AnnotationLayer other) {
		double[] c = compareApprox(other);
		PRFStats out = new PRFStats();
		// Only the span counts are used; the token counts c[0..2] are dropped.
		out.nCorrect = c[3];
		out.nGuesses = c[4];
		out.nInGold = c[5];
		out.propGuessed = c[6];
		out.propFound = c[7];
		out.nOverlap = c[8];
		return out;
	}

	/**
	 * Trims punctuation tokens off both ends of every span and drops the spans left empty.
	 */
	public void trimPunctuationTokens(AnnotatedText text) {
		// Removal goes through the iterator, since removing from the list during a for-each loop
		// would throw ConcurrentModificationException.
		Iterator<Span> it = spans.iterator();
		while (it.hasNext()) {
			Span s = it.next();
			s.trimPunctuationTokens(text);
			if (s.lengthTokens() == 0)
				it.remove();
		}
	}

	@Override
	public String toString() {
		return spans.toString();
	}
}
