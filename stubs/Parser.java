/*
 * A plain stand-in for the outside dependency parser that bririfen.fullsystem.Server starts (its
 * parserCmd argument); it is no parser. Run as `java stubs/Parser.java`. Each line read from stdin
 * is split at whitespace into tokens and answered with one CoNLL 2008 sentence: lemma = lowercased
 * word, a POS tag from a few word-shape rules, every token attached to the first verb-like token
 * (or to the first token), which hangs from the root; no predicates. Output is flushed after every
 * sentence.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class Parser {
	public static void main(String[] argv) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		PrintWriter out = new PrintWriter(System.out);
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().isEmpty() ? new String[0] : line.trim().split("\\s+");
			String[] tags = new String[words.length];
			int head = 0;
			for (int i = 0; i < words.length; i++) {
				tags[i] = tag(words[i], i);
				if (tags[i].startsWith("VB") && !tags[head].startsWith("VB")) head = i;
			}
			for (int i = 0; i < words.length; i++) {
				String w = words[i], l = w.toLowerCase();
				String h = i == head ? "0\tROOT" : (head + 1) + "\tDEP";
				out.println((i + 1) + "\t" + w + "\t" + l + "\t" + tags[i] + "\t" + tags[i] + "\t" + w + "\t" + l
						+ "\t" + tags[i] + "\t" + h + "\t_");
			}
			out.println();
			out.flush();
		}
	}

	private static String tag(String w, int i) {
		String l = w.toLowerCase();
		if (l.matches("[.!?]+")) return ".";
		if (l.equals(",")) return ",";
		if (!l.matches(".*[a-z0-9].*")) return ":";
		if (l.matches("[0-9.,]+")) return "CD";
		if (l.matches("the|a|an|this|that")) return "DT";
		if (l.matches("i|you|he|she|it|we|they")) return "PRP";
		if (l.matches("of|in|on|at|for|with|by|from|about")) return "IN";
		if (l.matches("is|has|says|does")) return "VBZ";
		if (l.matches("am|are|have|do")) return "VBP";
		if (l.matches("was|were|had|said|did")) return "VBD";
		if (l.endsWith("ing")) return "VBG";
		if (l.endsWith("ed")) return "VBD";
		if (l.endsWith("ly")) return "RB";
		if (i > 0 && Character.isUpperCase(w.charAt(0))) return "NNP";
		if (l.endsWith("s") && l.length() > 3) return "NNS";
		return "NN";
	}
}
