package se.evsavia.cs.nlp.opinions;

import java.util.ArrayList;
import java.util.PriorityQueue;

/**
 * Exact k-best decoding of first- and second-order label sequences over DPItem chains. Each state
 * (first order: the label; second order: the previous and the current label) keeps its k best
 * items, picked from a heap of all extensions of its predecessors' items.
 */
public class Viterbi {

	/** heap pops */
	static long countPops;
	/** pops of an item equal to one already kept */
	static long countRedundantPops;

	/**
	 * local[i][c][p][pp] is the score at position i of label index c after the label indices p
	 * and pp (index labels.length stands for <OUTSIDE>; first order uses pp = 0 only). Fills ys
	 * with the k best label code sequences and scores with their totals, best first; returns how
	 * many were found.
	 */
	static int nbest(double[][][][] local, int[] labels, boolean secondOrder, int k, int[][] ys, double[] scores) {
		int n = local.length;
		int nl = labels.length;
		// First order keeps one state per label; second order keeps one per pair of previous and
		// current label.
		int nPrev = secondOrder ? nl + 1 : 1;
		DPItem start = new DPItem();
		start.label = FeatureTemplate.OUTSIDE_LABEL;
		// lists[p * nl + c]: the k best items ending in label index p, c (p = 0 in first order)
		ArrayList<DPItem>[] lists = null;
		for (int i = 0; i < n; i++) {
			@SuppressWarnings("unchecked")
			ArrayList<DPItem>[] next = new ArrayList[nPrev * nl];
			PriorityQueue<DPItem> heap = new PriorityQueue<DPItem>();
			for (int c = 0; c < nl; c++) {
				for (int p = 0; p <= nl; p++) {
					if ((p == nl) != (i == 0))
						continue;
					for (int pp = 0; pp < local[i][c][p].length; pp++) {
						if (secondOrder && (pp == nl) != (i <= 1))
							continue;
						ArrayList<DPItem> prevItems;
						if (i == 0) {
							prevItems = new ArrayList<DPItem>();
							prevItems.add(start);
						} else {
							// In second order, the state ending in pp, p at i - 1 is stored at pp
							// * nl + p.
							prevItems = lists[secondOrder ? pp * nl + p : p];
						}
						for (DPItem prev : prevItems) {
							DPItem it = new DPItem();
							it.prev = prev;
							it.label = labels[c];
							it.totalScore = prev.totalScore + local[i][c][p][pp];
							// Every predecessor item is extended; pop keeps only the k best.
							heap.add(it);
						}
					}
					if (secondOrder)
						next[p * nl + c] = pop(heap, k);
				}
				if (!secondOrder)
					next[c] = pop(heap, k);
			}
			lists = next;
		}
		PriorityQueue<DPItem> heap = new PriorityQueue<DPItem>();
		// In second order, slots with an <OUTSIDE> previous label are filled only at position 0,
		// so later lists hold nulls.
		for (ArrayList<DPItem> l : lists)
			if (l != null)
				heap.addAll(l);
		// ys and scores need room for k entries.
		ArrayList<DPItem> best = pop(heap, k);
		for (int j = 0; j < best.size(); j++) {
			DPItem it = best.get(j);
			scores[j] = it.totalScore;
			ys[j] = new int[n];
			// n steps back reach the start item, whose label is not copied.
			for (int i = n - 1; i >= 0; i--) {
				ys[j][i] = it.label;
				it = it.prev;
			}
		}
		return best.size();
	}

	/** pops up to k distinct items off the heap, best first, and empties it */
	private static ArrayList<DPItem> pop(PriorityQueue<DPItem> heap, int k) {
		ArrayList<DPItem> kept = new ArrayList<DPItem>();
		while (kept.size() < k && !heap.isEmpty()) {
			DPItem it = heap.poll();
			countPops++;
			// A duplicate is counted and dropped, so fewer than k items can come back.
			if (kept.contains(it))
				countRedundantPops++;
			else
				kept.add(it);
		}
		heap.clear();
		return kept;
	}
}
