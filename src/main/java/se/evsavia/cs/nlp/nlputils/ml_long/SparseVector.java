package se.evsavia.cs.nlp.nlputils.ml_long;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A sparse vector: parallel arrays of keys and values, of which the first index entries are live.
 */
public class SparseVector implements Serializable {

	private static final long serialVersionUID = 1L;

	public long[] keys = new long[1];
	public double[] values = new double[1];
	public int index;

	/** appends an entry; keys may repeat until sortIndices merges them */
	public void put(long key, double value) {
		if (index == keys.length) {
			// Doubling keeps appends cheap on average; max(1, ...) covers the zero-length arrays
			// that trim leaves on an empty vector.
			int n = Math.max(1, 2 * keys.length);
			keys = Arrays.copyOf(keys, n);
			values = Arrays.copyOf(values, n);
		}
		keys[index] = key;
		values[index] = value;
		index++;
	}

	/** sorts the entries by key and sums the values of equal keys */
	public void sortIndices() {
		Integer[] perm = new Integer[index];
		for (int i = 0; i < index; i++)
			perm[i] = i;
		// A permutation is sorted so keys and values move together; the object sort is stable, so
		// equal keys are summed in insertion order.
		Arrays.sort(perm, new Comparator<Integer>() {
			@Override
			public int compare(Integer i, Integer j) {
				return Long.compare(keys[i], keys[j]);
			}
		});
		// Never zero length, like a new vector's arrays.
		long[] ks = new long[Math.max(1, index)];
		double[] vs = new double[ks.length];
		int n = 0;
		for (int i = 0; i < index; i++) {
			int p = perm[i];
			// Equal keys are adjacent now: keys 5, 2, 5 with values 1, 3, 4 become keys 2, 5 with
			// values 3, 5.
			if (n > 0 && ks[n - 1] == keys[p]) {
				vs[n - 1] += values[p];
			} else {
				ks[n] = keys[p];
				vs[n] = values[p];
				n++;
			}
		}
		keys = ks;
		values = vs;
		index = n;
	}

	/**
	 * Leaves a - b in out, sorted by key with equal keys merged. a and b are sorted first (in
	 * place); entries that cancel out are dropped.
	 */
	public static void sortedSubtract(SparseVector out, SparseVector a, SparseVector b) {
		a.sortIndices();
		b.sortIndices();
		// out must not be a or b, because clearing it would empty that input.
		out.clear();
		int i = 0, j = 0;
		while (i < a.index || j < b.index) {
			// A key only in a is copied as is; a key only in b is negated.
			if (j == b.index || (i < a.index && a.keys[i] < b.keys[j])) {
				out.put(a.keys[i], a.values[i]);
				i++;
			} else if (i == a.index || b.keys[j] < a.keys[i]) {
				out.put(b.keys[j], -b.values[j]);
				j++;
			} else {
				double v = a.values[i] - b.values[j];
				// Only exact cancellations are dropped; an entry already 0 in one input is kept.
				if (v != 0)
					out.put(a.keys[i], v);
				i++;
				j++;
			}
		}
	}

	/** shrinks the arrays to the live entries */
	public void trim() {
		keys = Arrays.copyOf(keys, index);
		values = Arrays.copyOf(values, index);
	}

	/** a deep copy */
	public SparseVector copy() {
		SparseVector sv = new SparseVector();
		sv.keys = keys.clone();
		sv.values = values.clone();
		sv.index = index;
		return sv;
	}

	/** removes all entries */
	public void clear() {
		index = 0;
	}

	/** the squared Euclidean norm (entries assumed merged) */
	double squaredNorm() {
		double s = 0;
		// Repeated keys would each be squared alone: key 3 twice with value 1 gives 2, not 4.
		for (int i = 0; i < index; i++)
			s += values[i] * values[i];
		return s;
	}
}
