/*
 * Loads rolesets from PropBank and NomBank frame folders in the test resources and checks lookup
 * by sense id, null for unknown senses, and an IOException for a missing folder.
 */
package se.evsavia.cs.nlp.depsrl.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class LexicalDBTest {

	private static String dir(String d) throws Exception {
		return new File(LexicalDBTest.class.getResource("/cylarel/" + d).toURI()).getPath();
	}

	/** The PropBank file names a DTD that is not there; it is read all the same. */
	@Test
	public void knownAndUnknownSenses() throws Exception {
		LexicalDB pb = new LexicalDB(dir("pb"));
		// Roles keep file order, so index 2 is role 2.
		Roleset rs = pb.getRoleset("give.01");
		assertEquals(3, rs.roles.size());
		Role r = rs.roles.get(2);
		assertEquals("2 entity given to Recipient", r.id + " " + r.descr + " " + r.vntheta);
		assertNull(pb.getRoleset("give.02"));
		// Each database knows only its own folder; decision.01 exists only in nb.
		assertNull(pb.getRoleset("decision.01"));

		Role r1 = new LexicalDB(dir("nb")).getRoleset("decision.01").roles.get(1);
		assertEquals("1 thing decided", r1.id + " " + r1.descr);
		// The NomBank role has no VerbNet theta.
		assertNull(r1.vntheta);
	}

	@Test(expected = IOException.class)
	public void missingFolder() throws Exception {
		new LexicalDB(dir("pb") + "/none");
	}
}
