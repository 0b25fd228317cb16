package se.evsavia.cs.nlp.nlputils.depgraph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DepGraphTest {

	/** As LKTagger and LKReader build graphs: nodes first, then parents, then collectChildren. */
	@Test
	public void collectChildrenAfterParentsAreSet() {
		// Index 0 is the root, so a graph of 4 words has nodes 0 to 4.
		DepGraph dg = new DepGraph(4);
		dg.nodes[0] = new DepNode();
		for (int i = 1; i <= 4; i++) {
			dg.nodes[i] = new DepNode();
			dg.nodes[i].position = i;
			dg.nodes[i].word = "w" + i;
		}
		DepNode[] n = dg.nodes;
		// heads set in an order unlike the positions, one head after its dependent
		n[4].parents = new DepNode[] { n[2] };
		n[4].relations = new String[] { "OBJ" };
		n[2].addChild(n[1], "SBJ");
		n[0].addChild(n[2], "ROOT");
		n[2].addChild(n[3], "OBJ");
		dg.collectChildren();

		assertArrayEquals(new DepNode[] { n[2] }, n[0].children);
		// Children come in position order, not in the order the links were made.
		assertArrayEquals(new DepNode[] { n[1], n[3], n[4] }, n[2].children);
		assertEquals(0, n[4].children.length);
		assertEquals(0, n[0].parents.length);
		assertEquals(3, dg.getMaxBranching());
		assertEquals(2, n[2].getChildrenByRels("OBJ").size());
		// Of the two OBJ children, the first by position is returned.
		assertSame(n[3], n[2].getFirstChildByRel("OBJ"));
		assertTrue(n[0].isSameOrAncestorOf(n[4]));
		assertFalse(n[1].isSameOrAncestorOf(n[4]));

		// the clone is deep: its nodes are linked among themselves and changes stay in it
		DepGraph c = (DepGraph) dg.clone();
		c.nodes[4].word = "x";
		assertEquals("w4", n[4].word);
		assertSame(c.nodes[2], c.nodes[4].parents[0]);
		assertSame(c.nodes[4], c.nodes[2].children[2]);
		assertEquals("OBJ", c.nodes[4].relations[0]);
	}
}
