/*
 * Represents a labelled stretch of text with character offsets, optional token offsets and an
 * optional property map. Comparison methods treat offsets as half-open ranges and usually require
 * equal labels. The three nested comparators give a sort order by position, by nesting or by
 * length. The token-based methods only make sense after tokenStart and tokenEnd are set, and
 * trimming reads token strings from an AnnotatedText.
 */
package se.evsavia.cs.nlp.nlputils.annotations;

import java.util.Comparator;
import java.util.HashMap;

import se.evsavia.cs.nlp.nlputils.core.Ax;

public class Span {
	
	public String label;				// the label
	public String id;					// a unique identifier

	public int start;					// starting character position
	/**
	 * Exclusive: length() is end - start, and a span [3,3] is empty and overlaps nothing.
	 */
	public int end;						// ending character position
	public Span() {
	}
	
	public Span(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	public Span(int start, int end, String label) {
		this(start, end);
		this.label = label;
	}
	
	/**
	 * -1 means no token range has been set; trimPunctuationTokens refuses to run while either
	 * value is -1, and toString prints the token range once either is set.
	 */
	public int tokenStart = -1;		// starting token position
	public int tokenEnd = -1;		// ending token position
	
	/**
	 * Stays null until the first setProperty call; hasProperty and getProperty treat null as an
	 * empty map.
	 */
	public HashMap<String, Object> properties;
	
	/**
	 * Exact match of both offsets and label; token offsets are ignored, and this span's label must
	 * be non-null.
	 */
	public boolean matches(Span other) {
		return start == other.start && end == other.end
			&& label.equals(other.label);
	}

	public int length() {
		// Clamped so an inverted span such as [7,4] reports 0, not -3.
		return Math.max(end - start, 0);
	}
	
	public int lengthTokens() {
		return Math.max(tokenEnd - tokenStart, 0);
	}

	/**
	 * True only when one of this span's own endpoints falls inside other; e.g. this=[0,10],
	 * other=[2,5] gives false because neither 0 nor 10 lies in [2,5).
	 */
	public boolean matchesPartially(Span other) {
		if (!label.equals(other.label)) 
			return false;
		
		if (start >= other.start && start < other.end)
			return true;
		
		if (end > other.start && end <= other.end)
			return true;
		
		return false;
	}

	/**
	 * Same label and a non-empty overlap are required; e.g. [2,8] and [5,12] give min(8,12) -
	 * max(2,5) = 3.
	 */
	public int intersectionLength(Span other) {
		if (!label.equals(other.label)) 
			return 0;
		if (start >= end)
			return 0;
		if (other.start >= other.end)
			return 0;
		
		if (!overlaps(other))
			return 0;
		
		int maxstart = Math.max(start, other.start);
		int minend = Math.min(end, other.end);
		return Math.max(minend - maxstart, 0);
	}

	public int intersectionLengthTokens(Span other) {
		if (!label.equals(other.label))
			return 0;
		if (tokenStart >= tokenEnd)
			return 0;
		if (other.tokenStart >= other.tokenEnd)
			return 0;
		
		if (!overlapsTokensUnlabeled(other))
			return 0;
		
		int maxstart = Math.max(tokenStart, other.tokenStart);
		int minend = Math.min(tokenEnd, other.tokenEnd);
		return Math.max(minend - maxstart, 0);
	}
	
	public boolean overlapsTokens(Span other) {
		if (!label.equals(other.label))
			return false;
		
		return overlapsTokensUnlabeled(other);
	}

	/**
	 * Same half-open overlap test as overlaps(), applied to token offsets and ignoring labels;
	 * tokens [0,2] and [2,4] do not overlap.
	 */
	public boolean overlapsTokensUnlabeled(Span other) {
		if (tokenStart >= tokenEnd 
				|| other.tokenStart >= other.tokenEnd)
			return false;
		
		if (tokenStart >= other.tokenStart && tokenStart < other.tokenEnd)
			return true;
		
		if (other.tokenStart >= tokenStart && other.tokenStart < tokenEnd)
			return true;
		
		return false;
	}
	
	/**
	 * Shrinks this span in place to its overlap with other; e.g. [2,8] with [5,12] becomes [5,8].
	 * Disjoint or empty other collapses it to the empty span [start,start].
	 */
	public void doIntersect(Span other) {
		if (!label.equals(other.label))
			throw new IllegalArgumentException("Labels must match");
				
		if (start >= end)
			return;
		if (other.start >= other.end)
			end = start;
		
		if (overlaps(other)) {
			int maxstart = Math.max(start, other.start);
			int minend = Math.min(end, other.end);
			
			start = maxstart;
			end = minend;
		}
		else
			end = start;
	}

	public boolean overlaps(Span other) {
		if (start >= end 
				|| other.start >= other.end)
			return false;
		
		if (start >= other.start && start < other.end)
			return true;
		
		if (other.start >= start && other.start < end)
			return true;
		
		return false;
	}

	private static boolean isPunc(String t) {
		if (t.length()==0)
			return false;
		
		// Every character must be punctuation, so "--" qualifies but "a." does not; the empty
		// string returns false.
		for (int i=t.length()-1; i >= 0; i--) {
			if (!Ax.isPunc(t.charAt(i)))
				return false;
		}
		
		return true;
	}

	public void trimPunctuationTokens(AnnotatedText text) {
		if (tokenStart==-1 || tokenEnd==-1)
			throw new RuntimeException("not tokenized");
		
		// Front and back are trimmed in turn, each loop stopping at tokenStart == tokenEnd, so an
		// all-punctuation span ends empty instead of inverted.
		while (tokenStart < tokenEnd && isPunc(text.tokens[tokenStart]))
			tokenStart++;
		
		while (tokenStart < tokenEnd && isPunc(text.tokens[tokenEnd-1]))
			tokenEnd--;
	}
	
	@Override
	public String toString() {
		String s = "(";
		if (id != null)
			s += "[" + id + "] ";
		
		s += label + ", chars=[" + start + ", " + end +"]";

		if (properties != null)
			s += ", properties: " + properties;

		
		if (tokenStart > -1 || tokenEnd > -1)
			s += ", tokens=[" + tokenStart + ", " + tokenEnd +"]";
		
		s += ")";
		
		return s;
	}

	public static class ByLeftOrder implements Comparator<Span> {
		
		private ByLeftOrder() {
		}
		
		private static ByLeftOrder instance = new ByLeftOrder();
		
		public static ByLeftOrder instance() {
			return instance;
		}
		
		@Override
		public int compare(Span left, Span right) {
			// Order is start, then tokenStart, then end, then tokenEnd, so spans sharing a start
			// put the shorter one first.
			int c = left.start - right.start;
			if (c != 0) return c;
			
			int c2 = left.tokenStart - right.tokenStart;
			if (c2 != 0) return c2;
			
			int c3 = left.end - right.end;
			if (c3 != 0) return c3;
			
			return left.tokenEnd - right.tokenEnd;
		}
	};

	public static class NestingOrder implements Comparator<Span> {
		
		private NestingOrder() {
		}
		
		private static NestingOrder instance = new NestingOrder();
		
		public static NestingOrder instance() {
			return instance;
		}
		
		@Override
		public int compare(Span left, Span right) {
			// Equal ranges compare as 0 whatever their labels; disjoint spans sort by position,
			// and a containing span sorts before the span it contains.
			if (left.start == right.start && left.end == right.end)
				return 0;

			if (left.end <= right.start)
				return -1;

			if (right.end <= left.start)
				return 1;

			if (left.start <= right.start && left.end >= right.end)
				return -1;			

			if (left.start >= right.start && left.end <= right.end)
				return 1;			

			// Partially overlapping spans such as [0,5] and [3,8] cannot be ordered this way and
			// raise an exception, so this comparator may only sort sets of nested or disjoint
			// spans.
			throw new RuntimeException("Not nestable!");
		}
	}

	public static class LengthOrder implements Comparator<Span> {
		
		private LengthOrder() {
		}
		
		private static LengthOrder instance = new LengthOrder();
		
		public static LengthOrder instance() {
			return instance;
		}
		
		@Override
		public int compare(Span left, Span right) {
			int l1 = left.end - left.start;
			int l2 = right.end - right.start;
			
			// Longer spans sort first; equal lengths fall back to ascending start.
			if (l1 < l2)
				return 1;
			
			if (l1 > l2)
				return -1;
			
			return Double.compare(left.start, right.start);
		}
	};

	public void setProperty(String property, Object value) {
		if (properties == null) {
			// Capacity 1, since a span usually carries few properties.
			properties = new HashMap<String, Object>(1);
		}
		
		properties.put(property, value);
	}
	
	public boolean hasProperty(String property) {
		if (properties == null)
			return false;
		
		return properties.containsKey(property);
	}
	
	public Object getProperty(String property) {
		if (properties == null)
			return null;
		
		return properties.get(property);
	}
}
