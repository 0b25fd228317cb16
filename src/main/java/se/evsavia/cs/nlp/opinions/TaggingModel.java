package se.evsavia.cs.nlp.opinions;

import java.io.Serializable;
import java.util.ArrayList;

import se.evsavia.cs.nlp.nlputils.ml_long.Classifier;
import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;

/**
 * A trained sequence labeler with the encoders of its input columns and labels.
 */
public class TaggingModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public Classifier<Sentence, Labeling> cl;
	/** label code -> label */
	public ArrayList<String> labelDecoder;
	public SymbolEncoder inEncoder;
	public SymbolEncoder outEncoder;

	/** def is the definition cl was trained with; cl keeps it. */
	public TaggingModel(Classifier<Sentence, Labeling> cl, SymbolEncoder labelEncoder, SymbolEncoder wordEncoder, SeqLabelingDefinition def) {
		this.cl = cl;
		// The encoder's own list, so labels encoded after this still decode.
		this.labelDecoder = labelEncoder.inverse();
		this.inEncoder = wordEncoder;
		this.outEncoder = labelEncoder;
	}
}
