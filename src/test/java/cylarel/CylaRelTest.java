package cylarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CylaRelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String res(String name) throws Exception {
		// The resource is resolved through the classpath and turned into a plain path, because
		// main takes file names.
		return new File(CylaRelTest.class.getResource("/cylarel/" + name).toURI()).getPath();
	}

	/** main closes System.out, so it runs in a child JVM. */
	@Test
	public void mainWritesEventsAndSerializedGraphs() throws Exception {
		File out = new File(tmp.getRoot(), "out.txt");
		File log = new File(tmp.getRoot(), "log.txt");
		// The child JVM reuses this test's classpath. Stderr is merged into the log, so the checks
		// below see both streams.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "cylarel.CylaRel",
				res("synsem.conll08"), res("entities.iob"), res("discourse.txt"), res("pb"), res("nb"), out.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		// A nonzero exit fails before any output is checked.
		assertEquals(0, p.waitFor());
		String s = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);

		// copula with its subject, predicate and adjunct; the connective's event takes both clauses
		assertTrue(s, s.contains("COPULA(e2) null\nA0([John / "));
		assertTrue(s, s.contains("A1([happy]) \nAM-ADV(e3) \n"));
		assertTrue(s, s.contains("PDTB/Cause(e3) [because / ") && s.contains("DISC_ARG(e2) \nDISC_ARG(e1) \n"));
		assertTrue(s, s.contains("Breaking link: "));
		// coordination event as the argument of the verb; the preposition becomes the connective
		assertTrue(s, s.contains("CRD(e6) null\nCJ([sale]) \nCJ([profit]) \n"));
		assertTrue(s, s.contains("rise.01(e4) null\nA1(e6) \nAM-TMP(e5) AFTER\n"));
		assertTrue(s, s.contains("Number of discourse connectives: 1\n"));

		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		assertEquals("John is happy because Mary gave him a book .", lines.get(0));
		// Each sentence's text line is followed by its serialized graph lines.
		assertEquals("(#0: ROOT ( 1 ))", lines.get(1));
		assertTrue(lines.contains("Sales and profits rose after the decision by Acme ."));
		// VerbNet thetas of numbered roles: give.01 from PropBank, decision.01 from NomBank
		for (String theta : new String[] { "Agent", "Recipient", "Theme", "Experiencer" })
			assertEquals(theta, 1, lines.stream().filter(l -> l.matches("\\(#\\d+: " + theta + " \\( \\)\\)")).count());
		// node numbers run 0..n-1 in each sentence, also where two predicates share an argument
		assertTrue(lines.contains("Acme announced the purchase of Beta ."));
		// Any line that is not a node line starts a new sentence, so the expected node number goes
		// back to 0.
		int next = 0;
		for (String l : lines) {
			if (l.startsWith("(#"))
				assertEquals(l, "(#" + next++ + ":", l.substring(0, l.indexOf(':') + 1));
			else
				next = 0;
		}
	}
}
