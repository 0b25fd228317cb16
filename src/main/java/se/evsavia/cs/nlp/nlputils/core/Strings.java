package se.evsavia.cs.nlp.nlputils.core;

import java.util.Collection;

/**
 * Static helper methods for strings.
 */
public class Strings {

	private Strings() {
	}

	/** @return the number of occurrences of c in s */
	public static int count(String s, char c) {
		int n = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == c)
				n++;
		return n;
	}

	/** @return s with the XML entities &amp;lt; &amp;gt; &amp;quot; &amp;apos; and &amp;amp; decoded */
	public static String decodeXML(String s) {
		// &amp; is decoded last so "&amp;lt;" becomes "&lt;" and not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/** @return the strings separated by sep */
	public static String join(Collection<String> c, String sep) {
		// Null elements come out as "null".
		return String.join(sep, c);
	}
}
