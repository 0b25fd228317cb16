/*
 * Trains the link classifier in a child JVM on two documents, with a configuration whose MODEL
 * placeholder becomes the model path, then tests it and matches the printed report against exact
 * counts. Also checks that Configuration rejects a task list that mixes TRAIN with another task,
 * and a classifier given outside training; each case must throw an IOException with the expected
 * message.
 */
package bririfen.locallink;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalLinkClassifierTest {
	static final String LK = "src/test/resources/lk/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the classifier's main in a child JVM (it may call System.exit). */
	private static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
				"bririfen.locallink.LocalLinkClassifier"));
		cmd.addAll(List.of(args));
		// stderr is merged into stdout, so a failure message shows everything the child printed.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	/** p and r count the guesses and gold labels outside the null class ("F", "0"). */
	@Test
	public void trainsAndTestsLocalAndNonlocalLinks() throws Exception {
		File list = tmp.newFile("docs.txt"), conf = tmp.newFile("links.xml");
		Files.write(list.toPath(), List.of("database.mpqa.2.0/docs/20020203/d1", "database.mpqa.2.0/docs/20020203/d2"));
		String model = new File(tmp.getRoot(), "link.model").getPath();
		// MODEL in the template is replaced by the path where training writes the model.
		Files.writeString(conf.toPath(), Files.readString(Paths.get(LK + "links.xml")).replace("MODEL", model));
		String out = run("-train", LK + "corpus", LK + "subjlex.tff", list.getPath(), conf.getPath());
		// The run must report full local link coverage and must have written the model file.
		assertTrue(out, out.contains("Local link coverage: 5 / 5") && new File(model).exists());
		out = run("-test", LK + "corpus", LK + "subjlex.tff", list.getPath(), model);
		// (?s) lets .* span lines; each section gives accuracy, then p, r and f1 over the non-null
		// labels.
		assertTrue(out, out.matches("(?s).*Local links: \\*+\n\n11/11 = 1.0\n\np = 5/5 = 1.0\nr = 5/5 = 1.0\nf1 = 1.0\nT: p = 1.0.*"));
		assertTrue(out, out.matches("(?s).*Nonlocal links: \\*+\n\n6/6 = 1.0\n\np = 1/1 = 1.0\nr = 1/1 = 1.0\nf1 = 1.0\nW: p = 1.0.*"));
	}

	@Test
	public void configurationRefusesTrainWithOtherTasksAndClassifiersOutsideTrain() {
		assertEquals("Should not add more tasks than TRAIN",
				refusal("<tasks>TRAIN, GOLD_TARGETS</tasks>"));
		assertEquals("Should not specify classifiers in testing mode!",
				refusal("<tasks>GOLD_TARGETS</tasks><classifier funcs=\"LOCAL\" method=\"perceptron\"/>"));
	}

	private static String refusal(String body) {
		// A minimal configuration: a model element followed by the body under test.
		String xml = "<configuration><model>m</model>" + body + "</configuration>";
		return assertThrows(IOException.class,
				() -> new Configuration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))).getMessage();
	}
}
