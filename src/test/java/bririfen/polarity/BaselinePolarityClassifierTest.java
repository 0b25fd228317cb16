/*
 * Trains and tests the baseline polarity and intensity classifier in this JVM, capturing
 * System.out in a byte buffer. The test step runs twice, with the document list written with and
 * without the "database.mpqa.2.0/docs/" prefix, and both runs must print the same text.
 */
package bririfen.polarity;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaselinePolarityClassifierTest {
	static final String LK = "src/test/resources/lk/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trainsAndTestsPolarityAndIntensity() throws Exception {
		File list = tmp.newFile("docs.txt");
		Files.write(list.toPath(), List.of("database.mpqa.2.0/docs/20020203/d1", "database.mpqa.2.0/docs/20020203/d2"));
		String model = new File(tmp.getRoot(), "pol.model").getPath();
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once.
		System.setOut(new PrintStream(bos, true));
		try {
			BaselinePolarityClassifier.main(new String[] {"-train", LK + "corpus", LK + "subjlex.tff", list.getPath(), model, "perceptron", ""});
			// Clears the training output, so the buffer holds only test output.
			bos.reset();
			BaselinePolarityClassifier.main(new String[] {"-test", LK + "corpus", LK + "subjlex.tff", list.getPath(), model});
			// The list may also name the texts without "database.mpqa.2.0/docs/", as for -train.
			Files.write(list.toPath(), List.of("20020203/d1", "20020203/d2"));
			String full = bos.toString();
			// The second run starts from an empty buffer, so the comparison covers that run alone.
			bos.reset();
			BaselinePolarityClassifier.main(new String[] {"-test", LK + "corpus", LK + "subjlex.tff", list.getPath(), model});
			assertEquals(full, bos.toString());
		} finally {
			System.setOut(old);
		}
		String out = bos.toString();
		// The buffer now holds the second run, whose polarity section has accuracy 1.00000.
		assertTrue(out, out.startsWith("..\nPolarity:\nAcc: 1.00000\nAcc Pol/Nonpol: 1.00000\n"));
		assertTrue(out, out.matches("(?s).*\nIntensity:\nAcc: [01]\\.\\d+\n"));
	}
}
