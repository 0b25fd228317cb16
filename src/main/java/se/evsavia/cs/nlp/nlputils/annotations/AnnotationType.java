package se.evsavia.cs.nlp.nlputils.annotations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A format that annotated texts are read from and written to.
 */
public abstract class AnnotationType {

	/**
	 * Reads from a stream; the String overload reads the same format from a string.
	 */
	public abstract AnnotatedText createLayers(InputStream in) throws IOException;

	public abstract AnnotatedText createLayers(String s) throws IOException;

	/**
	 * Writes text with the spans of the layers l.
	 */
	public abstract void printLayers(OutputStream out, String text, List<AnnotationLayer> l)
			throws IOException;
}
