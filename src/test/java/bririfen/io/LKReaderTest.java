/*
 * Reads the small LK corpus with LKReader and checks what each MPQAText holds: dependency graphs,
 * predicate-argument structures, expressions with type, polarity and intensity, agents with
 * instances across sentences, and lexicon clues. Texts are pulled with hasNext and next until the
 * reader is done. Two more cases change the input: an annotation file whose argument layer is
 * stripped, and a reader limited to a list of documents, where a name missing from the corpus
 * yields no text.
 */
package bririfen.io;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public class LKReaderTest {
	static final String LK = "src/test/resources/lk/";

	/**
	 * A fresh folder for each test, used only by the test that rewrites d1.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The whole corpus in name order: the layers of d*.ann.xml refer to tokens of d*.tok.xml through
	 * scope, the SENTENCES layer to tokens of its own file; d2 has no SRL layers.
	 */
	@Test
	public void readsTextsWithGraphsPAsExpressionsAgentsAndClues() throws Exception {
		LKReader r = new LKReader(LK + "corpus", LK + "subjlex.tff");
		ArrayList<MPQAText> texts = new ArrayList<>();
		while (r.hasNext())
			texts.add(r.next());
		// After the last text, next() returns null rather than throwing.
		assertNull(r.next());
		assertEquals(3, texts.size());
		// Texts come in name order, so "20.46.36-9539" sorts before d1 and d2.
		assertEquals("database.mpqa.2.0/docs/20020203/20.46.36-9539", texts.get(0).source);
		MPQAText d1 = texts.get(1), d2 = texts.get(2);
		assertEquals("database.mpqa.2.0/docs/20020203/d1", d1.source);

		MPQASentence s1 = d1.sentences.get(0), s2 = d1.sentences.get(1);
		// Node 0 is the root (the parent of "criticized" with ROOT), so 6 nodes means five tokens.
		assertEquals(6, s1.dg.nodes.length);
		assertEquals(8, s2.dg.nodes.length);
		DepNode crit = s1.dg.nodes[2], off = s1.dg.nodes[1];
		assertEquals("criticized VBD criticize", crit.word + " " + crit.pos + " " + crit.lemma);
		assertSame(s1.dg.nodes[0], crit.parents[0]);
		assertEquals("ROOT", crit.relations[0]);
		assertSame(crit, off.parents[0]);
		assertEquals("SBJ", off.relations[0]);
		// Clues are keyed by token position: "criticized" at 2 has one, "Officials" at 1 has none.
		assertEquals("*strongsubj/-", s1.slClues.get(2));
		assertNull(s1.slClues.get(1));

		PAStructure pa = s1.pas.get(0);
		assertEquals("criticize.01", pa.lemma);
		assertSame(crit, pa.pred);
		// Arguments keep their order, matched index by index with argLabels.
		assertEquals(List.of(off, s1.dg.nodes[4]), pa.args);
		assertEquals(List.of("A0", "A1"), pa.argLabels);
		assertEquals(2, s2.pas.size());

		MPQAExpression ds = s1.exprs.get(0);
		assertEquals("ds negative high", ds.type + " " + ds.polarity + " " + ds.intensity);
		assertEquals(List.of(crit), ds.span);
		assertSame(s1, ds.containingSentence);
		// The nested source lists the writer first and then the agent it nests.
		assertTrue(ds.nestedSource.get(0).isWriter);
		// the agent "off" has its instances in both sentences ("they" by the nested source "#50, #51")
		MPQAAgent offAgent = ds.nestedSource.get(1);
		assertEquals("off", offAgent.mpqaID);
		assertEquals(2, d1.agents.size());
		assertEquals(2, offAgent.instances.size());
		assertEquals("3", offAgent.instances.get(0).mpqaNbr);
		assertEquals(List.of(off), offAgent.instances.get(0).span);
		assertSame(s2, offAgent.instances.get(1).containingSentence);
		assertEquals(List.of(s2.dg.nodes[2]), offAgent.instances.get(1).span);
		assertEquals("es ds", s2.exprs.get(0).type + " " + s2.exprs.get(1).type);

		MPQASentence t1 = d2.sentences.get(0), t2 = d2.sentences.get(1);
		assertTrue(t1.pas.isEmpty() && t2.pas.isEmpty());
		assertEquals(3, t1.exprs.get(0).span.size());
		// the unknown source "#99" of the agent "It" becomes a new agent, which the es then names
		MPQAExpression es = t2.exprs.get(0);
		assertEquals("es positive low", es.type + " " + es.polarity + " " + es.intensity);
		MPQAAgent unknown = es.nestedSource.get(1);
		// An agent created for an unknown source has no mpqaID but is still added to the text's
		// agents.
		assertNull(unknown.mpqaID);
		assertTrue(d2.agents.contains(unknown));
		assertEquals(List.of(t2.dg.nodes[1]), unknown.instances.get(0).span);
		assertEquals("os", t2.exprs.get(1).type);
	}

	/** d1 without its SRL-PB-args layer: the predicates are read, with no arguments. */
	@Test
	public void readsPredicatesWithoutAnArgumentLayer() throws Exception {
		Path from = Path.of(LK + "corpus/20020203"), to = tmp.getRoot().toPath();
		Files.copy(from.resolve("d1.tok.xml"), to.resolve("d1.tok.xml"));
		Files.writeString(to.resolve("d1.ann.xml"), Files.readString(from.resolve("d1.ann.xml"))
				.replaceAll("(?s)<annotation [^>]*SRL-PB-args.*?</annotation>", ""));
		MPQAText d1 = new LKReader(tmp.getRoot().getPath(), LK + "subjlex.tff").next();
		PAStructure pa = d1.sentences.get(0).pas.get(0);
		assertEquals("criticize.01", pa.lemma);
		assertTrue(pa.args.isEmpty());
		assertEquals(2, d1.sentences.get(1).pas.size());
	}

	@Test
	public void readsOnlySelectedDocuments() throws Exception {
		// d9 is not in the corpus, so only d2 is returned.
		LKReader r = new LKReader(LK + "corpus", LK + "subjlex.tff", List.of("20020203/d2", "20020203/d9"));
		assertEquals("database.mpqa.2.0/docs/20020203/d2", r.next().source);
		assertFalse(r.hasNext());
	}
}
