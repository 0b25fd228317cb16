package se.evsavia.cs.nlp.nlputils.ml_long;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import se.evsavia.cs.nlp.nlputils.core.Pair;

/**
 * One key per feature value (per element of a set value), and one per value pair of each
 * configured feature pair; keys are hashes of the feature names and values.
 */
public class PairingFeatureListEncoder extends FeatureListEncoder {

	private static final long serialVersionUID = 1L;

	private FeatureDeclaration decl;
	/** the index pairs of the configured feature pairs both declared */
	private ArrayList<int[]> pairs = new ArrayList<int[]>();

	/** pairs may be null (no pairs) */
	public PairingFeatureListEncoder(FeatureDeclaration decl, Set<Pair<String, String>> pairs) {
		this.decl = decl;
		if (pairs != null)
			for (Pair<String, String> p : pairs) {
				int a = decl.getFeatureIndex(p.left), b = decl.getFeatureIndex(p.right);
				// Pairs naming an undeclared feature are dropped.
				if (a >= 0 && b >= 0)
					this.pairs.add(new int[] {a, b});
			}
	}

	@Override
	public SparseVector encode(FeatureList fl) {
		SparseVector sv = new SparseVector();
		for (int i = 0; i < decl.size(); i++)
			for (String v : values(fl, i))
				sv.put(hash(decl.getName(i) + "=" + v), 1);
		for (int[] p : pairs)
			for (String va : values(fl, p[0]))
				for (String vb : values(fl, p[1]))
					sv.put(hash(decl.getName(p[0]) + "=" + va + "&" + decl.getName(p[1]) + "=" + vb), 1);
		return sv;
	}

	/** the values of feature i: none, one String or the elements of a set */
	private static Iterable<String> values(FeatureList fl, int i) {
		Object o = fl.getFeature(i);
		if (o == null)
			return Collections.emptyList();
		if (o instanceof String)
			return Collections.singletonList((String)o);
		// Any other value is taken to be a set; FeatureList stores only Strings and sets.
		return (Set<String>)o;
	}

	/** 64-bit FNV-1a hash of s */
	private static long hash(String s) {
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < s.length(); i++) {
			// Hashes 16-bit chars, not bytes.
			h ^= s.charAt(i);
			h *= 0x100000001b3L;
		}
		return h;
	}
}
