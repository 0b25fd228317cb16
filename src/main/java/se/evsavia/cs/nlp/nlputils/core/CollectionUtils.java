package se.evsavia.cs.nlp.nlputils.core;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Static helper methods for collections and arrays.
 */
public class CollectionUtils {

	private CollectionUtils() {
	}

	/** @return true if the collection holds some element of the set */
	public static <T> boolean containsSome(Set<T> set, Collection<T> c) {
		for (T t: c)
			if (set.contains(t))
				return true;
		return false;
	}

	/**
	 * Splits a list for cross-validation: every nFolds-th element, starting at fold, goes
	 * to the test list, the others to the training list.
	 */
	public static <T> void cvSplit(List<T> full, List<T> train, List<T> test, int nFolds, int fold) {
		// fold must be in [0, nFolds). With nFolds 5 and fold 2, indexes 2, 7, 12 go to test.
		// train and test are appended to, not cleared.
		for (int i = 0; i < full.size(); i++)
			(i % nFolds == fold ? test : train).add(full.get(i));
	}

	/** @return the maximum of a[0..length) */
	public static double max(double[] a, int length) {
		return a[maxIndex(a, length)];
	}

	/** @return the index of the maximum of a[0..length) */
	public static int maxIndex(double[] a, int length) {
		// Ties keep the first index. NaN never wins unless at index 0. length 0 gives 0, so max
		// then reads a[0].
		int best = 0;
		for (int i = 1; i < length; i++)
			if (a[i] > a[best])
				best = i;
		return best;
	}

	/** @return the index of the minimum of a[0..length) */
	public static int minIndex(double[] a, int length) {
		int best = 0;
		for (int i = 1; i < length; i++)
			if (a[i] < a[best])
				best = i;
		return best;
	}
}
