package se.evsavia.cs.nlp.nlputils.ml_long;

import java.io.Serializable;

/**
 * Fills a FeatureList with the features of an object.
 */
public abstract class FeatureExtractor<T> implements Serializable {

	/**
	 * Changing this value makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public abstract void extractFeatures(T t, FeatureList fl);
}
