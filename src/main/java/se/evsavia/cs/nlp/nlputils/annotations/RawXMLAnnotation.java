/*
 * Converts between XML markup and standoff spans over plain text. Reading uses a SAX handler that
 * joins all character data into one string and records each element as a Span with character
 * offsets into it, returned as a single layer. Writing merges the spans of several layers, sorts
 * them with Span.NestingOrder, and walks the text once, closing and opening tags at span
 * boundaries. The walk keeps open spans on a stack, so it assumes spans nest.
 */
package se.evsavia.cs.nlp.nlputils.annotations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RawXMLAnnotation extends AnnotationType {
	private RawXMLAnnotation() {
	}

	private static final RawXMLAnnotation instance = new RawXMLAnnotation();

	public static RawXMLAnnotation instance() {
		return instance;
	}

	/**
	 * index counts characters seen so far, so a span's start and end are offsets into text, end
	 * exclusive. Open elements wait on stack, and finished receives each span at its end tag, so
	 * inner elements come before their parents.
	 */
	private final class XMLCallback extends DefaultHandler implements
			ContentHandler {
		private int index = 0;
		private int count = 0;
		private LinkedList<Span> stack = new LinkedList<Span>();
		ArrayList<Span> finished = new ArrayList<Span>();
		StringBuffer text = new StringBuffer();

		@Override
		public void startElement(String namespace, String localname,
				String type, Attributes attributes) {
			Span s = new Span();
			s.label = type;
			s.start = index;
			// Ids run s0, s1, ... in start-tag order and are unique within one parse.
			s.id = "s" + count;
			count++;

			int n = attributes.getLength();
			if (n > 0) {
				// properties stays null for elements without attributes, which printLayers checks;
				// keys are qualified names.
				s.properties = new HashMap<String,Object>();

				for (int i = 0; i < n; i++) {
					s.properties.put(attributes.getQName(i),
							attributes.getValue(i));
				}
			}

			stack.add(s);
		}

		@Override
		public void endElement(String namespace, String localname, String type) {
			Span s = stack.removeLast();

			if (!s.label.equals(type))
				throw new RuntimeException("Bad type!");

			s.end = index;

			finished.add(s);
		}

		@Override
		public void characters(char[] ch, int start, int len) {
			text.append(new String(ch, start, len));
			index += len;
		}

	}

	private XMLReader makeXMLReader() throws SAXException,
			ParserConfigurationException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// do not resolve external entities
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = saxParserFactory.newSAXParser();
		XMLReader parser = saxParser.getXMLReader();
		return parser;
	}

	/**
	 * IOExceptions pass through unchanged; any other parse failure is printed and rethrown as an
	 * IOException.
	 */
	@Override
	public AnnotatedText createLayers(InputStream in) throws IOException {
		try {
			XMLReader reader = makeXMLReader();

			XMLCallback c = new XMLCallback();
			reader.setContentHandler(c);

			reader.parse(new InputSource(in));

			AnnotationLayer l = new AnnotationLayer();
			l.spans = c.finished;

			ArrayList<AnnotationLayer> out = new ArrayList<AnnotationLayer>();
			out.add(l);

			AnnotatedText t = new AnnotatedText();
			t.layers = out;
			t.text = c.text.toString();

			return t;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Couldn't parse!");
		}
	}

	@Override
	public AnnotatedText createLayers(String s) {
		throw new RuntimeException("NEVER use raw strings for XML!!!");
	}

	@Override
	public void printLayers(OutputStream out, String text,
			List<AnnotationLayer> l) throws IOException {
		ArrayList<Span> spans = new ArrayList<Span>();
		for (AnnotationLayer layer : l) {
			if (layer != null) {
				spans.addAll(layer.spans);
			}
		}

		Collections.sort(spans, Span.NestingOrder.instance());

		Span first = spans.isEmpty() ? null : spans.get(0);
		// If the first span does not cover the whole text, a "text" root is added so the output
		// has one root element. For text "abc" with a single span [0,1), <text> wraps everything.
		if (first == null || first.start != 0
				|| first.end != text.length()) {
			// add dummy top-level segmentation
			Span dummy = new Span();
			dummy.start = 0;
			dummy.end = text.length();
			dummy.label = "text";

			spans.add(0, dummy);
		}

		PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));

		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		ArrayList<Span> stack = new ArrayList<Span>();

		int position = 0;

		int nextSpan = 0;

		// Each pass closes spans ending at position and opens those starting there. It then prints
		// text up to nextPos, the nearer of the innermost open span's end and the next unopened
		// span's start. For "ab cd" with A [0,5) and B [3,5): 0 opens A and prints "ab ", 3 opens
		// B and prints "cd", 5 closes B then A, giving <A>ab <B>cd</B></A>.
		while (position <= text.length()) {
			int nextPos = position;
			// Spans that start at the end of the text are opened before the spans around them close.
			boolean endOpens = position == text.length() && nextSpan < spans.size()
					&& spans.get(nextSpan).start == position;

			while (!stack.isEmpty()) {
				Span top = stack.get(stack.size() - 1);

				if (position == top.end && !endOpens) {
					pw.print("</" + top.label + ">");
					stack.remove(stack.size() - 1);
				} else {
					break;
				}
			}

			if (position != text.length() || endOpens) {
				if (!stack.isEmpty()) {
					nextPos = stack.get(stack.size() - 1).end;
				}

				while (nextSpan < spans.size()) {
					Span next = spans.get(nextSpan);
					if (position == next.start) {
						pw.print("<" + next.label);

						if (next.properties != null) {
							for (Map.Entry<String,Object> e : next.properties
									.entrySet()) {
								pw.print(" " + e.getKey() + "=");

								// &, " and < are escaped in attribute values; &, < and > in
								// body text.
								String v = e.getValue()
										.toString().replace("&", "&amp;")
										.replace("\"", "&quot;").replace("<", "&lt;");

								pw.print("\"" + v + "\"");
							}
						}

						// A span whose start equals its end is written as an empty element and
						// never pushed, so it needs no closing pass.
						if (position == next.end) {
							pw.print("/>");
						} else {
							pw.print(">");
							stack.add(next);
							nextPos = next.end;
						}

						nextSpan++;
					} else {
						if (nextPos > next.start) {
							nextPos = next.start;
						}

						break;
					}
				}

				pw.print(text.substring(position, nextPos).replace("&", "&amp;")
						.replace("<", "&lt;").replace(">", "&gt;"));

				position = nextPos;
			} else {
				if (!stack.isEmpty())
					throw new RuntimeException("Stack is not empty!");

				break;
			}
		}

		// Flushes but does not close the writer, so the caller's stream stays open.
		pw.println();

		pw.flush();
	}
}
