/*
 * Trains every model the tests need once per class, then runs the full system on the small test
 * corpora. train() trains each model in a child JVM, except the polarity classifier and the
 * package, which are made in this JVM with stdout silenced. It writes into one class-wide
 * temporary folder and keeps the paths in static fields that the tests only read. The tests read
 * the serialized package back and run LKTagger in its -run and -run08 modes. They also start
 * Server both listening and connecting out, and call bestSource and the reranking step directly
 * against the same models.
 */
package bririfen.fullsystem;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bririfen.io.LKReader;
import bririfen.io.MPQAAgent;
import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;
import bririfen.io.MPQAText;
import bririfen.locallink.LocalLinkClassifier;
import bririfen.polarity.BaselinePolarityClassifier;
import bririfen.sequences.Candidate;
import bririfen.sequences.RerankingFE;
import bririfen.sequences.SentenceData;
import lantenia.SubjectivityLexicon;
import se.evsavia.cs.nlp.depsrl.format.CoNLL2008Format;
import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.EncodedCandidateSet;
import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;
import se.evsavia.cs.nlp.opinions.SeqLabeler;
import se.evsavia.cs.nlp.opinions.TaggingModel;

/**
 * LKTagger, Server and MPQASentenceReranker with models made by the project's train modes on the
 * small corpora of src/test/resources.
 */
public class FullSystemTest {
	static final String R = "src/test/resources/", LEX = R + "lk/subjlex.tff", DOCS = R + "lk/corpus/20020203/";
	/**
	 * CoNLL 2008 file with syntax and semantics: reranker training input, stdin of -run08 and the
	 * source of the graph reranked directly.
	 */
	static final String SYNSEM = R + "sentclass/synsem.conll08";

	/**
	 * One folder for the whole class, so the models made in train() outlive each test; JUnit
	 * deletes it after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Paths filled in by train(): corpus root, tagger, polarity, link, reranker and sentence
	 * models, and the package; they are null until train() has run.
	 */
	static String corpus, tag, pol, link, rr, sent, pkg;

	/**
	 * Only builds a path inside the class folder; the trainer that is given the path creates the
	 * file.
	 */
	static String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/** Runs a main in a child JVM (they exit or close stdout) and returns its stdout. */
	static String java(File stdin, String main, String... args) throws Exception {
		// The child gets this JVM's class path, so it loads the same main classes and resolves the
		// relative resource paths from the same working directory.
		List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(Arrays.asList(args));
		// stderr is discarded, so only stdout comes back and no second pipe has to be drained.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
		if (stdin != null) pb.redirectInput(stdin);
		Process p = pb.start();
		// Reading stdout to its end before waiting keeps the pipe drained, so a child that prints
		// a lot cannot stall; readAllBytes returns once the child closes stdout or exits.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		// A nonzero exit fails the test with the child's stdout as the message.
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@BeforeClass
	public static void train() throws Exception {
		// The LK corpus, with the holder of d1's "said" made an implicit agent so that the
		// nonlocal classifier learns "I" beside "W".
		Path dir = tmp.newFolder("corpus", "20020203").toPath();
		// corpus is the parent of "20020203", the root that the readers take, with the same
		// date-folder layout as the resource corpus.
		corpus = dir.getParent().toString();
		for (String f : List.of("d1.tok.xml", "d2.tok.xml", "d2.ann.xml"))
			Files.copy(Path.of(DOCS + f), dir.resolve(f));
		// The first replace points the nested source at the end of the file to a new entity #54
		// instead of #50,#51; the second inserts #54 with an implicit agent before entity 52. If
		// either pattern fails to match, replace leaves the text as it was, and only the
		// implicit-holder assertions later notice.
		Files.writeString(dir.resolve("d1.ann.xml"), Files.readString(Path.of(DOCS + "d1.ann.xml"))
				.replace("ns=\"#50,#51\"/></e>\n</annotation>", "ns=\"#54\"/></e>\n</annotation>")
				.replace("<e id=\"52\"", "<e id=\"54\"><a mid=\"im\" imp=\"true\"/></e>\n  <e id=\"52\""));
		String docs = path("docs.txt"), conf = path("links.xml");
		// The list names the documents with the "database.mpqa.2.0/docs/" prefix that
		// MPQAText.source carries.
		Files.write(Path.of(docs), List.of("database.mpqa.2.0/docs/20020203/d1", "database.mpqa.2.0/docs/20020203/d2"));
		link = path("link.model");
		// The configuration template has a MODEL placeholder, replaced here by the path that the
		// link trainer writes to.
		Files.writeString(Path.of(conf), Files.readString(Path.of(R + "lk/links.xml")).replace("MODEL", link));
		java(null, "bririfen.locallink.LocalLinkClassifier", "-train", corpus, LEX, docs, conf);
		tag = path("tag.model");
		java(null, "se.evsavia.cs.nlp.opinions.SeqLabeler", "-train", R + "seqlabeler/train.txt",
				R + "seqlabeler/templates.txt", tag, "false", "1", "pa", "iter=10");
		rr = path("rr.model");
		// "3" is N: the Server test later expects the log line "Setting Nseq to saved: 3" from
		// this model.
		java(null, "bririfen.sequences.Reranker", "-train", "-compute", R + "sentclass/nbest.txt", SYNSEM, "3", "-1",
				"NONE", "true", "true", "true", "true", rr, "perceptron", "iter=10");
		sent = path("sent.model");
		String s = R + "sentclass/";
		// Cross-validation mode also writes the sentence model to sent, which serverArgs hands to
		// Server; cv.out only takes the fold results.
		java(null, "lantenia.BOWSubjSentClassifier", "-cv", s + "sentences.txt", "false", s + "testlist.txt", SYNSEM,
				s + "frames", s + "frames", "NONE", "NONE", s + "lexicon.tff", "2", "true", path("cv.out"), sent,
				"perceptron", "iter=10");
		pol = path("pol.model");
		pkg = path("package");
		// These two mains run in this JVM; System.out is swapped for a null stream and restored in
		// finally, even if a main throws.
		PrintStream out = System.out;
		System.setOut(new PrintStream(PrintStream.nullOutputStream()));
		try {
			BaselinePolarityClassifier.main(new String[] { "-train", corpus, LEX, docs, pol, "perceptron", "" });
			// -makePackage reads the lexicon and the tag, pol, link and rr models, so it must come
			// after all of them have been trained.
			LKTagger.main(new String[] { "-makePackage", LEX, tag, pol, link, rr, pkg });
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void makePackageHoldsLexiconTaggerLinksPolarityIntensityAndReranker() throws Exception {
		// Objects come back in the order in which they were written: lexicon, tagging model, link
		// classifier, two classifiers, reranking features, classifier.
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(pkg))) {
			assertTrue(ois.readObject() instanceof SubjectivityLexicon);
			assertTrue(ois.readObject() instanceof TaggingModel);
			// The cast also checks the type; a non-null nonlocalCl shows the link model carries a
			// nonlocal classifier.
			assertNotNull(((LocalLinkClassifier) ois.readObject()).nonlocalCl);
			assertTrue(ois.readObject() instanceof Classifier);
			assertTrue(ois.readObject() instanceof Classifier);
			assertTrue(ois.readObject() instanceof RerankingFE);
			assertTrue(ois.readObject() instanceof Classifier);
			// read() returning -1 shows that nothing follows the seventh object.
			assertEquals(-1, ois.read());
		}
	}

	/** An input folder of LK documents: the tokens file, and the other layers in one copy each. */
	static File inDir(String name, String doc, String... layers) throws Exception {
		// newFolder throws if the folder exists, so each test passes its own name (in1, in2, in3).
		File in = tmp.newFolder(name);
		Files.copy(Path.of(DOCS + doc + ".tok.xml"), in.toPath().resolve(doc + ".tok.xml"));
		for (String l : layers)
			Files.copy(Path.of(DOCS + doc + ".ann.xml"), in.toPath().resolve(doc + "." + l + ".xml"));
		return in;
	}

	@Test
	public void runTagsEachDocumentWithOneBestAndWithRerankedHolders() throws Exception {
		File in = inDir("in1", "d1", "pos"), out = tmp.newFolder("out1");
		// d2 is added by hand so that one run has two documents to tag.
		Files.copy(Path.of(DOCS + "d2.tok.xml"), in.toPath().resolve("d2.tok.xml"));
		Files.copy(Path.of(DOCS + "d2.ann.xml"), in.toPath().resolve("d2.pos.xml"));
		java(null, "bririfen.fullsystem.LKTagger", "-run", "false", pkg, "1", in.getPath(), out.getPath());
		// out.list() has no set order, so the names are sorted before comparing.
		assertEquals(List.of("d1.subjectivity.xml", "d2.subjectivity.xml"), List.of(out.list()).stream().sorted().toList());
		String d1 = Files.readString(out.toPath().resolve("d1.subjectivity.xml"));
		// With only the pos layer and K = 1, d1 gets its ds with polarity and intensity, and no ns
		// attribute appears anywhere.
		assertTrue(d1, d1.contains("<e id=\"3\" start=\"#2\" end=\"#2\"><ds pol=\"negative\" int=\"high\"/></e>"));
		assertFalse(d1, d1.contains("ns="));

		// K > 1 and holders read the dependency and predicate-argument layers too.
		in = inDir("in2", "d1", "pos", "depsyntax", "predargs");
		out = tmp.newFolder("out2");
		java(null, "bririfen.fullsystem.LKTagger", "-run", "true", pkg, "3", in.getPath(), out.getPath());
		d1 = Files.readString(out.toPath().resolve("d1.subjectivity.xml"));
		// (?s) lets .* cross line breaks; the regex requires an expression at token #8 whose
		// holder is ns="#2".
		assertTrue(d1, d1.matches("(?s).*<e id=\"\\d+\" start=\"#8\" end=\"#8\"><ds pol=\"\\w+\" int=\"\\w+\" ns=\"#2\"/></e>.*"));
	}

	@Test
	public void run08PrintsPolarityLabelsAndHolderColumns() throws Exception {
		// SYNSEM is fed as stdin, and stdout holds one block per sentence.
		String out = java(new File(SYNSEM), "bririfen.fullsystem.LKTagger", "-run08", pkg, "true", "2");
		// Blocks are separated by a blank line, so 8 pieces means 8 sentences.
		String[] sens = out.split("\n\n");
		assertEquals(8, sens.length);
		// The third sentence has a holder column beside the label: "We" is B, the holder of "fear"
		// (B-pos).
		assertEquals("We\tO\tB\nfear\tB-pos\t_\nthe\tO\t_\nnew\tO\t_\nlaw\tO\t_\n.\tO\t_", sens[2]);
		// The second sentence, which has no expression, is printed with the label column only.
		assertEquals("The\tO\nplan\tO\nwas\tO\nsigned\tO\nin\tO\n1984\tO\n.\tO", sens[1]);
	}

	/** A package without the reranker pair: K > 1 falls back to the one best. */
	@Test
	public void packageWithoutRerankerRunsWithKOne() throws Exception {
		// The first five objects are copied, which drops the last two: the reranking features and
		// their classifier.
		String noRr = path("package.norr");
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(pkg));
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(noRr))) {
			for (int i = 0; i < 5; i++)
				oos.writeObject(ois.readObject());
		}
		// Without the reranker, K = 2 must print exactly what K = 1 prints with the full package.
		assertEquals(java(new File(SYNSEM), "bririfen.fullsystem.LKTagger", "-run08", pkg, "true", "1"),
				java(new File(SYNSEM), "bririfen.fullsystem.LKTagger", "-run08", noRr, "true", "2"));
		File in = inDir("in3", "d1", "pos", "depsyntax", "predargs"), out = tmp.newFolder("out3");
		// -run with K = 3 still exits with 0 and writes the one document.
		java(null, "bririfen.fullsystem.LKTagger", "-run", "true", noRr, "3", in.getPath(), out.getPath());
		assertEquals(List.of("d1.subjectivity.xml"), List.of(out.list()));
	}

	static String ask(BufferedReader in, PrintWriter out, String line) throws Exception {
		// PrintWriter over a socket stream does not flush on println, so the explicit flush is
		// what sends the line.
		out.println(line);
		out.flush();
		// Blocks until the peer answers one line or the socket timeout throws.
		return in.readLine();
	}

	static String[] serverArgs(String host, int port) {
		// The parser command is this JDK's java launcher running stubs/Parser.java as a single
		// source file.
		String parser = System.getProperty("java.home") + "/bin/java " + new File("stubs/Parser.java").getAbsolutePath();
		// Positional arguments: "X", the lexicon, "0", "0", the five models, the parser command,
		// the host and the port.
		return new String[] { "X", LEX, "0", "0", tag, link, rr, sent, pol, parser, host, "" + port };
	}

	@Test
	public void serverAnswersTwoClientsAtOnceWithTheSavedK() throws Exception {
		int port;
		// Binding port 0 on loopback gets a free port, which is closed again so the server can
		// bind it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
				"bririfen.fullsystem.Server"));
		// With "LOCAL" the server listens and the test connects to it; the next test passes
		// "localhost" and listens itself.
		cmd.addAll(List.of(serverArgs("LOCAL", port)));
		File log = tmp.newFile("server.log");
		// stdout and stderr are merged into the log, which serves as the failure message and is
		// checked at the end.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		try {
			Socket a = null;
			// Polls every 200 ms for up to 60 s; a ConnectException only means the server is not
			// listening yet.
			for (long end = System.currentTimeMillis() + 60000; a == null; Thread.sleep(200)) {
				try {
					a = new Socket(InetAddress.getLoopbackAddress(), port);
				} catch (java.net.ConnectException e) {
					// Fails early with the log as the message if the server died or the deadline
					// passed.
					assertTrue(Files.readString(log.toPath()), p.isAlive() && System.currentTimeMillis() < end);
				}
			}
			// b connects while a is still open, so the server has to serve two connections at
			// once.
			try (Socket b = new Socket(InetAddress.getLoopbackAddress(), port)) {
				// The timeouts bound each readLine, so a silent server fails the test instead of
				// hanging it.
				a.setSoTimeout(60000);
				b.setSoTimeout(60000);
				BufferedReader ina = new BufferedReader(new InputStreamReader(a.getInputStream()));
				BufferedReader inb = new BufferedReader(new InputStreamReader(b.getInputStream()));
				PrintWriter outa = new PrintWriter(a.getOutputStream()), outb = new PrintWriter(b.getOutputStream());
				// Every answer starts with T or F and a space.
				assertTrue(ask(ina, outa, "Officials criticized the plan .").matches("[TF] .*"));
				// b is served while a stays open.
				assertTrue(ask(inb, outb, "Mary hates the awful plan .").matches("[TF] \\[ds 2,2 1,1 \\w+ \\w+\\]"));
				// An empty line gets an empty line back.
				assertEquals("", ask(inb, outb, ""));
				// The holder "i" marks an implicit holder, from the agent that train() added to
				// d1.
				assertTrue(ask(ina, outa, "They said the deal failed .").matches("[TF] \\[ds 2,2 i \\w+ \\w+\\]"));
			} finally {
				// a was opened outside the try-with-resources, so it is closed here.
				a.close();
			}
			String s = Files.readString(log.toPath());
			// The server reports N and the holder assignments taken from the saved reranker model:
			// 3 and 1.
			assertTrue(s, s.contains("Setting Nseq to saved: 3\nSetting Nsrcseq to saved: 1\n"));
		} finally {
			// The listening server does not stop by itself; destroy it, then wait for a bounded
			// time.
			p.destroy();
			p.waitFor(60, TimeUnit.SECONDS);
		}
	}

	@Test
	public void serverConnectsOutAndServesThatConnection() throws Exception {
		// The test listens here and the server connects out to it.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// accept() throws after 60 s if the server never connects.
			ss.setSoTimeout(60000);
			List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
					"bririfen.fullsystem.Server"));
			cmd.addAll(List.of(serverArgs("localhost", ss.getLocalPort())));
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			try (Socket s = ss.accept()) {
				s.setSoTimeout(60000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream());
				assertTrue(ask(in, out, "Mary hates the awful plan .").matches("[TF] \\[ds 2,2 1,1 \\w+ \\w+\\]"));
			}
			// After the socket is closed, the server has to exit on its own: reading its output to
			// the end and waitFor both depend on that.
			String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertTrue(log, log.contains("Forwarding to localhost:" + ss.getLocalPort() + ".\n")
					&& log.endsWith("Closed connection.\n"));
		}
	}

	/**
	 * Returns the first expression whose span starts at the given word; otherwise it fails with
	 * that word as the message.
	 */
	static MPQAExpression expr(MPQASentence sen, String word) {
		for (MPQAExpression e : sen.exprs)
			if (e.span.get(0).word.equals(word)) return e;
		throw new AssertionError(word);
	}

	@Test
	public void bestSourceGivesALocalAWriterOrAnImplicitHolder() throws Exception {
		LocalLinkClassifier llc = LocalLinkClassifier.loadModel(link);
		MPQAText d1 = new LKReader(corpus, LEX).next();
		MPQASentence s1 = d1.sentences.get(0), s2 = d1.sentences.get(1);
		ArrayList<DepNode> c1 = LocalLinkClassifier.findCandidates(s1), c2 = LocalLinkClassifier.findCandidates(s2);
		// "criticized" has a local holder: one instance whose span is node 1, "Officials".
		MPQAAgent ag = MPQASentenceReranker.bestSource(llc, expr(s1, "criticized"), c1, false);
		assertFalse(ag.isWriter || ag.isImplicit);
		assertEquals(1, ag.instances.size());
		assertEquals(List.of(s1.dg.nodes[1]), ag.instances.get(0).span);
		ag = MPQASentenceReranker.bestSource(llc, expr(s2, "Sadly"), c2, false);
		// The holder of "Sadly" is the writer, with no instances.
		assertTrue(ag.isWriter && !ag.isImplicit && ag.instances.isEmpty());
		// The last argument true yields null where the holder would be the writer.
		assertNull(MPQASentenceReranker.bestSource(llc, expr(s2, "Sadly"), c2, true));
		ag = MPQASentenceReranker.bestSource(llc, expr(s2, "said"), c2, false);
		// "said" gets the implicit agent that train() added to d1's annotation.
		assertTrue(ag.isImplicit && !ag.isWriter);
	}

	/** Picks candidate pick of the set (-1: the last one) and keeps the set. */
	static class Picker extends Classifier<EncodedCandidateSet, Integer> {
		int pick;
		/**
		 * The last set passed to classify, so the test can inspect the feature vectors it was
		 * given.
		 */
		EncodedCandidateSet seen;

		Picker(int pick) {
			this.pick = pick;
		}

		public Integer classify(EncodedCandidateSet x) {
			seen = x;
			// A negative pick selects the last index: with 4 candidates, -1 gives 3.
			return pick < 0 ? x.reps.length - 1 : pick;
		}

		public void computeScoresRestricted(EncodedCandidateSet x, List<Integer> range, double[] scores) {
		}

		public int nbest(int k, EncodedCandidateSet x, Integer[] ys, double[] scores, SparseVector[] reps) {
			return 0;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void kBestHolderAndPolarityAssignmentsEnterTheReranking() throws Exception {
		Triple<DepGraph, DepGraph, List<PAStructure>> g;
		try (BufferedReader br = Files.newBufferedReader(Path.of(SYNSEM))) {
			// Each call reads the next sentence, so g ends up as the third one; first is its graph
			// and third its predicate-argument structures.
			g = CoNLL2008Format.readNextGraph(br);
			g = CoNLL2008Format.readNextGraph(br);
			g = CoNLL2008Format.readNextGraph(br);
		}
		LocalLinkClassifier llc = LocalLinkClassifier.loadModel(link);
		SubjectivityLexicon lex = new SubjectivityLexicon(LEX);
		Classifier<SparseVector, Integer> polCl;
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(pol))) {
			polCl = (Classifier<SparseVector, Integer>) ois.readObject();
		}
		RerankingFE fe;
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(rr))) {
			fe = (RerankingFE) ois.readObject();
		}
		TaggingModel tm = SeqLabeler.loadModel(tag);
		// The first and the last of the candidate set: the best and the second best polarity and
		// holder assignments.
		Candidate[] picked = new Candidate[2];
		// Round 0 takes candidate 0 (the best assignment), and round 1 with Picker(-1) takes the
		// last one (the second best).
		for (int i = 0; i < 2; i++) {
			// kbest with 1 yields a single tag sequence, so every candidate in the set comes from
			// it.
			SentenceData sd = Server.kbest(tm, lex, g.first, (ArrayList<PAStructure>) g.third, 1);
			Picker cl = new Picker(-i);
			// 2 polarity and 2 holder assignments give 2 x 2 = 4 candidates for the picker to
			// choose from.
			picked[i] = MPQASentenceReranker.rerankSentenceUnscoredNew(sd, llc, polCl, null, null, lex, 2, 2, fe, cl);
			// 2 polarity x 2 holder assignments of the one candidate, each with its own features
			HashSet<String> reps = new HashSet<>();
			for (SparseVector sv : cl.seen.reps)
				reps.add(Arrays.toString(Arrays.copyOf(sv.keys, sv.index)) + Arrays.toString(Arrays.copyOf(sv.values, sv.index)));
			assertEquals(4, reps.size());
		}
		Candidate best = picked[0], second = picked[1];
		ArrayList<DepNode> cands = LocalLinkClassifier.findCandidates(best.mpqaSentence);
		// nPol and nSrc count the expressions where the second-best candidate differs from the
		// best.
		int nPol = 0, nSrc = 0;
		for (int j = 0; j < best.mpqaSentence.exprs.size(); j++) {
			MPQAExpression e = best.mpqaSentence.exprs.get(j), e2 = second.mpqaSentence.exprs.get(j);
			SparseVector x = BaselinePolarityClassifier.represent(e, null);
			// The best candidate's polarity matches the one-best decision of the polarity
			// classifier.
			assertEquals(BaselinePolarityClassifier.decodePol(polCl.classify(x)), e.polarity);
			// The best candidate's holder matches bestSource's pick and the first nested source
			// set on the expression.
			assertEquals(holder(MPQASentenceReranker.bestSource(llc, e, cands, false)), holder(best, j));
			assertEquals(holder(e.nestedSource == null ? null : e.nestedSource.get(0)), holder(best, j));
			nPol += e.polarity.equals(e2.polarity) ? 0 : 1;
			nSrc += holder(best, j).equals(holder(second, j)) ? 0 : 1;
		}
		// The second-best candidate differs in exactly one polarity and one holder, with lower
		// base scores for both.
		assertEquals(1, nPol);
		assertEquals(1, nSrc);
		assertTrue(second.basePolScore < best.basePolScore && second.baseSrcScore < best.baseSrcScore);
	}

	/**
	 * Codes a holder: "0" for none, "w" for the writer, "i" for implicit, or else the position of
	 * the first token of its first instance.
	 */
	static String holder(MPQAAgent ag) {
		return ag == null ? "0" : ag.isWriter ? "w" : ag.isImplicit ? "i" : "" + ag.instances.get(0).span.get(0).position;
	}

	/**
	 * Same coding from the candidate's per-expression arrays, where srcIndex is compared against
	 * token positions.
	 */
	static String holder(Candidate c, int j) {
		return c.isWriter[j] ? "w" : c.isImplicit[j] ? "i" : "" + c.srcIndex[j];
	}
}
