/*
 * Runs MPQASeqExtractor's main in this JVM with stdout captured, passing a document list that
 * names three documents. It prints the source of each document it writes and writes one
 * tab-separated line per token, with the IOB tag last.
 */
package bririfen.sequences;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MPQASeqExtractorTest {
	static final String LK = "src/test/resources/lk/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The document 20020203/20.46.36-9539 is left out although it is listed. */
	@Test
	public void writesIOBSequencesOfListedDocuments() throws Exception {
		File list = tmp.newFile("docs.txt"), out = new File(tmp.getRoot(), "seq.txt");
		// The third name is listed but is not written.
		Files.write(list.toPath(), List.of("20020203/d1", "20020203/d2", "20020203/20.46.36-9539"));
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			MPQASeqExtractor.main(new String[] {LK + "corpus", LK + "subjlex.tff", list.getPath(), out.getPath()});
		} finally {
			System.setOut(old);
		}
		// Only d1 and d2 are reported, in list order.
		assertEquals("database.mpqa.2.0/docs/20020203/d1\ndatabase.mpqa.2.0/docs/20020203/d2\n", bos.toString());
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(29, lines.size());
		// word, POS, lemma, clue, _, _, label: no holder columns, so the label is last
		assertEquals(List.of("Officials\tNNS\tofficial\t_\t_\t_\tO",
				"criticized\tVBD\tcriticize\t*strongsubj/-\t_\t_\tB-ds",
				"the\tDT\tthe\t_\t_\t_\tO"), lines.subList(0, 3));
		assertEquals("Sadly\tRB\tsadly\t*strongsubj/-\t_\t_\tB-es", lines.get(6));
		assertEquals("reform\tNN\treform\t_\t_\t_\tI-ds", lines.get(17));
		assertEquals("said\tVBD\tsay\t_\t_\t_\tB-os", lines.get(26));
	}
}
