/*
 * Checks how SeqCandidateReader turns an n-best candidate file into SentenceData lists of gold
 * spans and scored candidates, with optional synsem, tree and connective files adding parses,
 * predicates and connectives. Resource files come from the sentclass folder, and write() puts
 * inline candidate text into temporary files for the polarity reader and the malformed cases.
 * Rejected input must raise a RuntimeException whose message starts with an expected prefix.
 */
package bririfen.sequences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bririfen.io.MPQASentence;

public class SeqCandidateReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String DIR = "src/test/resources/sentclass/";

	/**
	 * Each call creates a new file under the rule's folder, so several inputs in one test never
	 * overwrite each other.
	 */
	String write(String text) throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	@Test
	public void readSentencesWithTreesAndConnectives() throws Exception {
		// N is 3; the later call with 2 returns two sentences, so the last argument bounds the
		// sentence count, and here -1 lets all four through.
		ArrayList<SentenceData> sds = SeqCandidateReader.readSentences(DIR + "nbest.txt", DIR + "synsem.conll08",
				DIR + "trees.txt", DIR + "discconns.txt", 3, -1);
		assertEquals(4, sds.size());
		SentenceData s1 = sds.get(0), s2 = sds.get(1);
		// Four candidates: the fourth is beyond N, the third repeats the first.
		assertEquals(2, s1.candidates.size());
		assertEquals(1.0, s1.candidates.get(1).stats.getF1(), 0);
		// Spans are end-exclusive token ranges over the shared parse: "ds,1,4" is hate the plan.
		MPQASentence c0 = s1.candidates.get(0).mpqaSentence;
		assertEquals(3, c0.exprs.get(0).span.size());
		assertEquals("hate", c0.exprs.get(0).span.get(0).word);
		// Gold and candidates share one DepGraph instance, so span tokens are the same node
		// objects; token 1, "hate", is nodes[2] because index 0 holds an extra node, as the six
		// nodes for five tokens below show.
		assertSame(s1.goldSpans.dg, c0.dg);
		assertSame(c0.dg.nodes[2], s1.goldSpans.exprs.get(0).span.get(0));
		// Tree, predicates and connectives are those of the synsem sentence with the same text.
		assertEquals(5, c0.pstree.getTokens().size());
		assertEquals("hate.01", c0.pas.get(0).lemma);
		assertEquals(0, c0.discConns.size());
		MPQASentence g2 = s2.goldSpans;
		assertEquals(0, g2.exprs.size());
		assertEquals("sign.01", g2.pas.get(0).lemma);
		assertEquals(2, g2.discConns.size());
		assertEquals("Temporal", g2.discConns.get(0).label);
		// The first connective covers the end-exclusive range [4,5), a single token.
		assertEquals(4, g2.discConns.get(0).tokenStart);
		assertEquals(5, g2.discConns.get(0).tokenEnd);

		// No synsem, tree or connective file: a bare graph from the text; at most two sentences.
		sds = SeqCandidateReader.readSentences(DIR + "nbest.txt", "NONE", "NONE", "NONE", 1, 2);
		assertEquals(2, sds.size());
		c0 = sds.get(0).candidates.get(0).mpqaSentence;
		assertEquals(1, sds.get(0).candidates.size());
		// Span token 2 of "ds,1,4" is token index 3, "plan".
		assertEquals(6, c0.dg.nodes.length);
		assertEquals("plan", c0.exprs.get(0).span.get(2).word);
		// Without tree or connective files these fields are null rather than empty.
		assertNull(c0.pstree);
		assertNull(c0.discConns);
	}

	@Test
	public void readSentencesPolReadsTwoScoresAndPolarities() throws Exception {
		// Per candidate, a line with two scores and a line of type,start,end,polarity spans; "---"
		// ends a sentence, and an empty span line gives a candidate with no expressions.
		String cands = write("They hate the plan .\n-1.0 -0.5\nds,1,2,-\n-1.2 -2.0\nds,1,2,+ es,0,1,0\n---\n"
				+ "Officials met on Friday .\n-0.1 -0.3\n\n---\n");
		// The last argument does not limit candidates here, and no gold spans are built.
		ArrayList<SentenceData> sds = SeqCandidateReader.readSentencesPol(cands, DIR + "synsem.conll08", 1);
		assertEquals(2, sds.size());
		SentenceData s = sds.get(0);
		assertNull(s.goldSpans);
		// N is ignored.
		assertEquals(2, s.candidates.size());
		Candidate c = s.candidates.get(1);
		// The two numbers of the score line "-1.2 -2.0" become baseScore and basePolScore.
		assertEquals(-1.2, c.baseScore, 0);
		assertEquals(-2.0, c.basePolScore, 0);
		// The polarity mark "+" maps to positive and "0" to neutral.
		assertEquals("positive", c.mpqaSentence.exprs.get(0).polarity);
		assertEquals("neutral", c.mpqaSentence.exprs.get(1).polarity);
		assertEquals("hate.01", c.mpqaSentence.pas.get(0).lemma);
		assertEquals(0, sds.get(1).candidates.get(0).mpqaSentence.exprs.size());
	}

	@Test
	public void malformedInputsAreRejected() throws Exception {
		String synsem = DIR + "synsem.conll08";
		// Rows: text absent from the synsem file, candidate index 1 where 0 is required, one score
		// on a polarity line, and the unknown polarity mark "x"; "pol" in the first column picks
		// readSentencesPol.
		String[][] cases = {
				// text, candidate file, expected message start
				{ "", "Nobody hates it .\n\n0\n-1.0\n0 0 0 0 0 0\n\n---\n", "No parse found for this sentence: |Nobody" },
				{ "", "They hate the plan .\n\n1\n-1.0\n0 0 0 0 0 0\n\n---\n", "wrong index, should be 0" },
				{ "pol", "They hate the plan .\n-1.0\nds,1,2\n---\n", "should see 2 scores, line = |-1.0|" },
				{ "pol", "They hate the plan .\n-1.0 -1.0\nds,1,2,x\n---\n", "!!!" } };
		for (String[] cs : cases) {
			try {
				if (cs[0].equals("pol")) SeqCandidateReader.readSentencesPol(write(cs[1]), synsem, 1);
				else SeqCandidateReader.readSentences(write(cs[1]), synsem, null, null, 3, -1);
				// fail throws an AssertionError, which the RuntimeException catch does not take,
				// so accepted input fails the test with the expected message.
				fail(cs[2]);
			} catch (RuntimeException ex) {
				assertTrue(ex.getMessage(), ex.getMessage().startsWith(cs[2]));
			}
		}
		try {
			// The polarity reader refuses "NONE" for synsem even when the candidate file is empty.
			SeqCandidateReader.readSentencesPol(write(""), "NONE", 1);
			fail();
		} catch (RuntimeException ex) {
			assertEquals("synsem file mandatory in this case", ex.getMessage());
		}
	}
}
