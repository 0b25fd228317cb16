package se.evsavia.cs.nlp.nlputils.ml_long;

import java.io.Serializable;

/**
 * Turns a FeatureList into a sparse vector.
 */
public abstract class FeatureListEncoder implements Serializable {

	/**
	 * Changing this value makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public abstract SparseVector encode(FeatureList fl);
}
