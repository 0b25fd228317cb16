/*
 * Reads the cylarel synsem file with CoNLL2008Format.readNextGraph, first through a BufferedReader
 * and then through a Scanner, and checks that both see the same three sentences and then null.
 * Each call returns a triple: the main dependency graph, a second graph built from the SPLIT_* and
 * PPOSS columns, and the predicate-argument structures. Those hold the predicate node and parallel
 * argument and label lists.
 */
package se.evsavia.cs.nlp.depsrl.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;

public class CoNLL2008FormatTest {

	private static final String FILE = "/cylarel/synsem.conll08";

	@Test
	public void readsGraphsAndPredicateArgumentStructures() throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(FILE), "UTF-8"));
		Triple<DepGraph, DepGraph, List<PAStructure>> g = CoNLL2008Format.readNextGraph(br);
		DepGraph dg = g.first;
		// Ten tokens plus the node at index 0, so token n is nodes[n]: nodes[6] is "gave".
		assertEquals(11, dg.nodes.length);
		// FORM, LEMMA, PPOS, HEAD and DEPREL in the first graph; SPLIT_* and PPOSS in the second
		assertEquals("gave give VBD", dg.nodes[6].word + " " + dg.nodes[6].lemma + " " + dg.nodes[6].pos);
		// The head of "gave" is token 4, "because".
		assertSame(dg.nodes[4], dg.nodes[6].parents[0]);
		assertEquals("SUB", dg.nodes[6].relations[0]);
		assertEquals("VBN", g.second.nodes[6].pos);
		assertEquals("SUB", g.second.nodes[6].relations[0]);
		PAStructure pa = g.third.get(0);
		assertEquals(1, g.third.size());
		assertEquals("give.01", pa.lemma);
		assertSame(dg.nodes[6], pa.pred);
		// Arguments keep column order with parallel labels: token 5 is A0, token 7 A2 and token 9
		// A1.
		assertEquals(Arrays.asList(dg.nodes[5], dg.nodes[7], dg.nodes[9]), pa.args);
		assertEquals(Arrays.asList("A0", "A2", "A1"), pa.argLabels);

		// two predicate columns: one structure each, in token order
		g = CoNLL2008Format.readNextGraph(br);
		dg = g.first;
		assertEquals(2, g.third.size());
		assertEquals("rise.01", g.third.get(0).lemma);
		// rise.01 takes token 1 as A1 and token 5, the preposition, as AM-TMP.
		assertEquals(Arrays.asList(dg.nodes[1], dg.nodes[5]), g.third.get(0).args);
		assertEquals(Arrays.asList("A1", "AM-TMP"), g.third.get(0).argLabels);
		// getFirstArgByLabel returns the A0 node of the second structure, token 8.
		assertSame(dg.nodes[8], g.third.get(1).getFirstArgByLabel("A0"));
		assertEquals(2, CoNLL2008Format.readNextGraph(br).third.size());
		// After the last sentence the reader returns null, not an empty triple.
		assertNull(CoNLL2008Format.readNextGraph(br));

		Scanner sc = new Scanner(getClass().getResourceAsStream(FILE), "UTF-8");
		assertEquals(1, CoNLL2008Format.readNextGraph(sc).third.size());
		assertEquals(2, CoNLL2008Format.readNextGraph(sc).third.size());
		assertEquals(2, CoNLL2008Format.readNextGraph(sc).third.size());
		assertNull(CoNLL2008Format.readNextGraph(sc));
	}
}
