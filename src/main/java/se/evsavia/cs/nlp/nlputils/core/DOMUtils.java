package se.evsavia.cs.nlp.nlputils.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Static helper methods for reading and writing XML documents.
 */
public class DOMUtils {

	private DOMUtils() {
	}

	/**
	 * @param validate whether the parser validates the document
	 * @return the document, or null if it could not be parsed
	 */
	public static Document readDocument(InputStream in, boolean validate) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setValidating(validate);
			// Validation checks the document against its DTD.
			return f.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Parse and configuration errors give null; only I/O errors propagate.
			return null;
		}
	}

	/** Writes the document as indented UTF-8. */
	public static void writeDocument(Document doc, OutputStream out) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			// Transformer errors surface as IOException.
			throw new IOException(e);
		}
	}
}
