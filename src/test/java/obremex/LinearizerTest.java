/*
 * Tests Linearizer in two ways: main reads one CoNLL-X sentence from standard input and prints its
 * bracketed tree, and linearizeDiff compares two parses of one sentence. In the bracket form each
 * node holds its relation, its POS, its dependents around its lowercased word, and features as f:
 * leaves. graph() builds four-token parses of "The cat sat ." from head and label pairs, which the
 * diff test varies.
 */
package obremex;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;

import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.depgraph.CoNLLFormat;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;

public class LinearizerTest {

	@Test
	public void mainLinearizesCoNLLXSentence() throws Exception {
		// The standard streams are swapped for the call and restored in finally, so later tests
		// get the real ones even if main throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn(getClass().getResourceAsStream("/obremex/sentence.conllx"));
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			Linearizer.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertEquals("(S0 (ROOT (VBD (SBJ (NN (NMOD (DT (the)))(cat)(f:sg)))(sat)(f:past)(f:fin)"
				+ "(P (-LRB- (-lrb-)))(P (. (.))))))", buf.toString("UTF-8").trim());
	}

	private static DepGraph graph(String heads) throws Exception {
		String[] w = { "The", "cat", "sat", "." };
		String[] p = { "DT", "NN", "VBD", "." };
		// heads holds pairs: h[2i] is the head index of token i+1, with 0 for the root, and
		// h[2i+1] its relation.
		String[] h = heads.split(" ");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++)
			sb.append((i + 1) + "\t" + w[i] + "\t_\t_\t" + p[i] + "\t_\t" + h[2 * i] + "\t" + h[2 * i + 1] + "\t_\t_\n");
		return CoNLLFormat.readNextGraph(new BufferedReader(new StringReader(sb.toString())));
	}

	/** Differing nodes with their heads and children, each side written in its tree's preorder. */
	@Test
	public void linearizeDiffWritesChangedAttachmentsInPreorder() throws Exception {
		// g2 moves "The" from cat to sat and relabels cat from SBJ to OBJ, so these nodes and
		// their head differ while the period does not.
		DepGraph g1 = graph("2 NMOD 3 SBJ 0 ROOT 3 P");
		DepGraph g2 = graph("3 NMOD 3 OBJ 0 ROOT 3 P");
		Pair<String, String> d = Linearizer.linearizeDiff(g1, g2, true);
		// On both sides "sat" is written with the differing nodes under it, and the unchanged
		// period is left out.
		assertEquals("(S0 (ROOT (VBD (SBJ (NN (NMOD (DT (the)))(cat)))(sat))))", d.left);
		assertEquals("(S0 (ROOT (VBD (NMOD (DT (the)))(OBJ (NN (cat)))(sat))))", d.right);

		// Identical parses give EMPTY on both sides.
		d = Linearizer.linearizeDiff(g1, graph("2 NMOD 3 SBJ 0 ROOT 3 P"), true);
		assertEquals("(S0 EMPTY)", d.left);
		assertEquals("(S0 EMPTY)", d.right);
	}
}
