package se.evsavia.cs.nlp.nlputils.annotations;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * Round trips between inline XML and a text with one layer of character-offset spans.
 */
public class RawXMLAnnotationTest {

	@Test
	public void readsAndWritesNestedSpans() throws Exception {
		String xml = "<doc id=\"d1\">The <e pol=\"a&amp;b\">bad</e><br/> plan</doc>";
		AnnotatedText t = RawXMLAnnotation.instance().createLayers(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		// Tags leave no characters behind, so the empty br element becomes a zero-width span at
		// offset 7.
		assertEquals("The bad plan", t.text);
		// end-tag order, character offsets into the text, ids in start-tag order
		assertEquals("[([s1] e, chars=[4, 7], properties: {pol=a&b}), ([s2] br, chars=[7, 7]), "
				+ "([s0] doc, chars=[0, 12], properties: {id=d1})]", t.layers.get(0).toString());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RawXMLAnnotation.instance().printLayers(out, t.text, t.layers);
		// The output starts with an XML declaration and ends with a newline. The same spans print
		// back as the original markup, with br still self-closing.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n", out.toString("UTF-8"));

		// without a span over the whole text a "text" root is added
		AnnotationLayer l = new AnnotationLayer();
		l.add(new Span(4, 7, "e"));
		// Resetting reuses the buffer, so only the new output is compared.
		out.reset();
		RawXMLAnnotation.instance().printLayers(out, t.text, Arrays.asList(l));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<text>The <e>bad</e> plan</text>\n",
				out.toString("UTF-8"));

		// &, < and > in the text are escaped, so the output reads back to the same text and spans
		xml = "<doc>AT&amp;T shares <s>fell &lt;5%</s> on Monday.</doc>";
		t = RawXMLAnnotation.instance().createLayers(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		out.reset();
		RawXMLAnnotation.instance().printLayers(out, t.text, t.layers);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n", out.toString("UTF-8"));
		AnnotatedText back = RawXMLAnnotation.instance().createLayers(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("AT&T shares fell <5% on Monday.", back.text);
		// Comparing toString checks labels, offsets, ids and properties in one assertion.
		assertEquals(t.layers.get(0).toString(), back.layers.get(0).toString());
	}

	@Test
	public void zeroWidthSpanAtTheEndAndEmptyText() throws Exception {
		// the empty element at the end stays inside the root; an empty text still gets a root
		String xml = "<doc>The plan<br/></doc>";
		AnnotatedText t = RawXMLAnnotation.instance().createLayers(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RawXMLAnnotation.instance().printLayers(out, t.text, t.layers);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n", out.toString("UTF-8"));

		out.reset();
		RawXMLAnnotation.instance().printLayers(out, "", Arrays.asList(new AnnotationLayer()));
		// With no text and no spans the root is self-closing.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<text/>\n", out.toString("UTF-8"));
	}
}
