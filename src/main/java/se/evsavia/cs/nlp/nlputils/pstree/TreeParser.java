package se.evsavia.cs.nlp.nlputils.pstree;

import java.io.IOException;

/**
 * Reads phrase structure trees one at a time.
 */
public interface TreeParser {

	/** The next tree of the input, or null at its end. */
	PhraseStructureTree parseTree() throws IOException;
}
