package se.evsavia.cs.nlp.nlputils.annotations;

import java.util.List;

/**
 * A text with its tokens and layers of spans. Callers fill the fields.
 */
public class AnnotatedText {

	public String text;
	public String[] tokens;
	/**
	 * null until a caller sets it.
	 */
	public List<AnnotationLayer> layers;
}
