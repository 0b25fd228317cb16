package se.evsavia.cs.nlp.depsrl.format;

import java.io.Serializable;
import java.util.ArrayList;

import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

/**
 * A predicate and its arguments; argLabels.get(i) labels args.get(i).
 */
public class PAStructure implements Serializable {

	private static final long serialVersionUID = 1L;

	public DepNode pred;
	/** Predicate sense, e.g. say.01. */
	public String lemma;
	public String predPos;
	/**
	 * args and argLabels always grow together and stay the same length.
	 */
	public ArrayList<DepNode> args = new ArrayList<DepNode>();
	public ArrayList<String> argLabels = new ArrayList<String>();

	/** @return the first argument labelled label, or null */
	public DepNode getFirstArgByLabel(String label) {
		// Scans in list order, which is token order for structures read by CoNLL2008Format.
		for (int i = 0; i < args.size(); i++)
			if (argLabels.get(i).equals(label))
				return args.get(i);
		return null;
	}
}
