/*
 * Builds semantic nodes for the second sentence of the cylarel synsem file with CylaRel.processPAs
 * and checks each TKLinearizer string form: one bracket per event, two flat trees and a deep tree.
 * Sorting by token position first makes the expected strings independent of hash order. The deep
 * form nests an event that is another event's argument under that role, with the preposition
 * appended to the label, and prints events that no listed event takes as an argument as roots.
 */
package cylarel;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

import se.evsavia.cs.nlp.depsrl.format.CoNLL2008Format;
import se.evsavia.cs.nlp.depsrl.format.LexicalDB;
import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;

public class TKLinearizerTest {

	/** "Sales and profits rose after the decision by Acme ." : decision.01 is nested under rise.01. */
	@Test
	public void representationsOfProcessedPAs() throws Exception {
		BufferedReader br = new BufferedReader(
				new InputStreamReader(getClass().getResourceAsStream("/cylarel/synsem.conll08"), "UTF-8"));
		// Skips the first sentence; only the second has one event nested in another.
		CoNLL2008Format.readNextGraph(br);
		Triple<DepGraph, DepGraph, List<PAStructure>> g = CoNLL2008Format.readNextGraph(br);
		// The PropBank folder serves verb senses and the NomBank folder noun senses such as
		// decision.01.
		ArrayList<SemNode> nodes = CylaRel.processPAs(g.third, g.first,
				new LexicalDB(CylaRelTest.res("pb")), new LexicalDB(CylaRelTest.res("nb")));
		// processPAs returns the nodes in hash order
		nodes.sort(Comparator.comparingInt(n -> n.n.position));

		assertEquals(Arrays.asList("(rise.01 (A1 sale)(AM-TMP decision.01))", "(decision.01 (A0 Acme))"),
				TKLinearizer.linearize1(nodes));
		assertEquals("(PAS_flat (rise (A1 sale)(AM-TMP decision))(decision (A0 acme)))",
				TKLinearizer.flatTreeRepresentation(nodes));
		assertEquals("(PAS_flat2 (P (A1 sale)(PR rise)(AM-TMP decision))(P (PR decision)(A0 acme)))",
				TKLinearizer.flatTreeRepresentation2(nodes));
		// AM-TMP-AFTER: the nested event's role label carries its preposition "after".
		assertEquals("(PAs (P (rise.01)(A1 (sale))(AM-TMP-AFTER (P (decision.01)(A0 (acme))))))",
				TKLinearizer.deepTreeRepresentation(new ArrayList<>(nodes)));
		// no events gives an empty tree; an event whose argument is not in the list is still a root
		assertEquals("(PAs )", TKLinearizer.deepTreeRepresentation(new ArrayList<SemNode>()));
		// skip(1) takes the second event in position order, decision.01, which follows rise.01.
		SemNode decision = nodes.stream().filter(n -> n instanceof EventSemNode).skip(1).findFirst().get();
		assertEquals("(PAs (P (decision.01)(A0 (acme))))",
				TKLinearizer.deepTreeRepresentation(new ArrayList<>(Arrays.asList(decision))));
	}
}
