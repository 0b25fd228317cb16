package se.evsavia.cs.nlp.nlputils.ml_long;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The values of the features of a declaration: a String, a set of Strings, or null when unset.
 * Index -1 (a name the declaration lacks) is ignored.
 */
public class FeatureList implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public FeatureDeclaration decl;
	private Object[] values;

	public FeatureList(FeatureDeclaration decl) {
		this.decl = decl;
		values = new Object[decl.size()];
	}

	public void setFeature(int i, String value) {
		// Ignoring negative indices lets callers pass getFeatureIndex results unchecked.
		if (i >= 0)
			values[i] = value;
	}

	/** stores a copy of the set */
	public void setFeature(int i, Set<String> value) {
		if (i >= 0)
			values[i] = new HashSet<String>(value);
	}

	/** the value of feature i: a String, a HashSet of Strings, or null */
	public Object getFeature(int i) {
		// i must be in 0..size-1; a set value is returned as stored, not copied.
		return values[i];
	}

	/** the value of the named feature, null when unset or not declared */
	public Object getFeature(String name) {
		int i = decl.getFeatureIndex(name);
		return i < 0 ? null : values[i];
	}

	/** a copy sharing the declaration but no sets */
	@Override
	public FeatureList clone() {
		FeatureList fl = new FeatureList(decl);
		for (int i = 0; i < values.length; i++)
			fl.values[i] = values[i] instanceof Set ? new HashSet<String>((HashSet<String>)values[i]) : values[i];
		return fl;
	}
}
