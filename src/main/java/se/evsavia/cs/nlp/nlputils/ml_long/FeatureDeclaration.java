package se.evsavia.cs.nlp.nlputils.ml_long;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The ordered names of the features of a FeatureList.
 */
public class FeatureDeclaration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String[] names;
	private HashMap<String, Integer> indices = new HashMap<String, Integer>();

	public FeatureDeclaration(String[] names) {
		// A copy, so the caller's array can change freely.
		this.names = names.clone();
		for (int i = 0; i < names.length; i++)
			indices.put(names[i], i);
	}

	/** the index of the feature name, -1 when it is not declared */
	public int getFeatureIndex(String name) {
		Integer i = indices.get(name);
		return i == null ? -1 : i;
	}

	/** the declared features whose names are in names, in this declaration's order */
	public FeatureDeclaration subset(Set<String> names) {
		ArrayList<String> l = new ArrayList<String>();
		for (String n : this.names)
			if (names.contains(n))
				l.add(n);
		return new FeatureDeclaration(l.toArray(new String[0]));
	}

	/** the number of features */
	public int size() {
		return names.length;
	}

	/** the name of feature i */
	String getName(int i) {
		return names[i];
	}

	@Override
	public String toString() {
		return String.join(",", names);
	}
}
