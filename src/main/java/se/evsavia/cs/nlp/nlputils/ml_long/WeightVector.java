package se.evsavia.cs.nlp.nlputils.ml_long;

import java.io.Serializable;

import se.evsavia.cs.nlp.nlputils.core.BigDoubleArray;
import se.evsavia.cs.nlp.nlputils.core.BigLongArray;

/**
 * The weights of a linear model: an open-addressing hash table from long keys to doubles. Key 0
 * marks an empty slot, so the weight of key 0 is kept apart.
 */
public class WeightVector implements Serializable {

	private static final long serialVersionUID = 1L;

	private BigLongArray keys;
	private BigDoubleArray values;
	private int size;
	private double zeroValue;

	public WeightVector() {
		this(1024);
	}

	private WeightVector(int capacity) {
		keys = new BigLongArray(capacity);
		values = new BigDoubleArray(capacity);
	}

	/** the slot holding key, or the empty slot where it would go */
	private int slot(long key) {
		// Masking works only because the length is a power of two: 1024, doubled by grow.
		int mask = keys.length() - 1;
		long h = key * 0x9E3779B97F4A7C15L;
		// Folding the high half into the low one lets the mask see high key bits.
		int i = (int)(h ^ (h >>> 32)) & mask;
		// Ends because the table is never more than half full, so an empty slot exists.
		while (true) {
			long k = keys.get(i);
			if (k == key || k == 0)
				return i;
			i = (i + 1) & mask;
		}
	}

	/** the weight of key, 0 when it has none */
	public double get(long key) {
		// 0 marks empty slots, so key 0 cannot live in the table.
		if (key == 0)
			return zeroValue;
		int i = slot(key);
		return keys.get(i) == key ? values.get(i) : 0;
	}

	/** adds value to the weight of key */
	public void add(long key, double value) {
		if (key == 0) {
			zeroValue += value;
			return;
		}
		int i = slot(key);
		if (keys.get(i) == key) {
			values.modify(i, value);
			return;
		}
		// Load stays at most one half: with 1024 slots, the table grows when the 513th key
		// arrives.
		if (2 * (size + 1) > keys.length()) {
			grow();
			// The slot must be found again in the doubled table.
			i = slot(key);
		}
		keys.set(i, key);
		values.set(i, value);
		size++;
	}

	private void grow() {
		// Reinserting through add rehashes every key; size is left alone because the key count
		// does not change.
		WeightVector w = new WeightVector(2 * keys.length());
		for (int i = 0; i < keys.length(); i++)
			if (keys.get(i) != 0)
				w.add(keys.get(i), values.get(i));
		keys = w.keys;
		values = w.values;
	}

	/** the sum of get(key) * value over the entries of sv */
	public double dot(SparseVector sv) {
		double s = 0;
		for (int i = 0; i < sv.index; i++)
			s += get(sv.keys[i]) * sv.values[i];
		return s;
	}

	/** adds scale * sv */
	void add(SparseVector sv, double scale) {
		for (int i = 0; i < sv.index; i++)
			add(sv.keys[i], scale * sv.values[i]);
	}

	/** adds scale * w */
	void add(WeightVector w, double scale) {
		// zeroValue is carried separately because the table walk skips key 0.
		add(0, scale * w.zeroValue);
		for (int i = 0; i < w.keys.length(); i++)
			if (w.keys.get(i) != 0)
				add(w.keys.get(i), scale * w.values.get(i));
	}
}
