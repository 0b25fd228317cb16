package se.evsavia.cs.nlp.nlputils.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Span counts for precision, recall and F1: exact (nCorrect), partial (the coverage sums
 * propGuessed and propFound) and overlap (nOverlap). A precision with no guesses, or a recall with
 * nothing in gold, counts as 1, so a sentence with neither gets F1 1.
 */
public class PRFStats implements Serializable {
	private static final long serialVersionUID = 0;

	/** Number of resamplings in the significance tests. */
	private static final int NSAMPLES = 1000;

	public double nCorrect;
	public double nGuesses;
	public double nInGold;
	public double propGuessed;
	public double propFound;
	public double nOverlap;

	/**
	 * n counts add() calls, not spans; samples stays null unless keepSamples, and both
	 * significance tests need it.
	 */
	private int n;
	private ArrayList<PRFStats> samples;

	public PRFStats() {
	}

	/**
	 * With keepSamples, each added PRFStats is kept for the significance tests.
	 */
	public PRFStats(boolean keepSamples) {
		if (keepSamples)
			samples = new ArrayList<PRFStats>();
	}

	/**
	 * Reads nCorrect, nGuesses, nInGold, propGuessed, propFound and nOverlap in this order.
	 */
	public PRFStats(String[] ss) {
		// ss needs at least six entries, and entries past the sixth are ignored; a bad number
		// throws NumberFormatException.
		nCorrect = Double.parseDouble(ss[0]);
		nGuesses = Double.parseDouble(ss[1]);
		nInGold = Double.parseDouble(ss[2]);
		propGuessed = Double.parseDouble(ss[3]);
		propFound = Double.parseDouble(ss[4]);
		nOverlap = Double.parseDouble(ss[5]);
	}

	public void add(PRFStats s) {
		nCorrect += s.nCorrect;
		nGuesses += s.nGuesses;
		nInGold += s.nInGold;
		propGuessed += s.propGuessed;
		propFound += s.propFound;
		nOverlap += s.nOverlap;
		n++;
		if (samples != null)
			samples.add(s);
	}

	/** The number of add() calls. */
	public int size() {
		return n;
	}

	@Override
	public PRFStats clone() {
		// add(this) copies the six sums but sets n to 1, so n is copied after it; out has no
		// samples list yet, so this is not kept as a sample.
		PRFStats out = new PRFStats();
		out.add(this);
		out.n = n;
		if (samples != null)
			out.samples = new ArrayList<PRFStats>(samples);
		return out;
	}

	private static double precision(double correct, double guesses) {
		// No guesses, or for recall nothing in gold, counts as 1, as the class comment says.
		return guesses == 0 ? 1 : correct / guesses;
	}

	private static double f1(double p, double r) {
		// Example: p = 0.5 and r = 1 give 2 * 0.5 / 1.5 = 0.667.
		return p + r == 0 ? 0 : 2 * p * r / (p + r);
	}

	public double getF1() {
		// Recall reuses precision() with nInGold as the divisor.
		return f1(precision(nCorrect, nGuesses), precision(nCorrect, nInGold));
	}

	public double getPartialF1() {
		// Partial P sums propGuessed over guesses; partial R sums propFound over gold spans.
		return f1(precision(propGuessed, nGuesses), precision(propFound, nInGold));
	}

	public double getOverlapF1() {
		return f1(precision(nOverlap, nGuesses), precision(nOverlap, nInGold));
	}

	private double[] getF1s() {
		return new double[] { getF1(), getPartialF1(), getOverlapF1() };
	}

	private static final String[] NAMES = { "Exact", "Partial", "Overlap" };

	/** Prints P, R and F1 for exact, partial and overlap matching. */
	public void print() {
		double[][] pr = { { precision(nCorrect, nGuesses), precision(nCorrect, nInGold) },
				{ precision(propGuessed, nGuesses), precision(propFound, nInGold) },
				{ precision(nOverlap, nGuesses), precision(nOverlap, nInGold) } };
		for (int i = 0; i < 3; i++)
			System.out.format("%s: P = %f, R = %f, F1 = %f\n", NAMES[i], pr[i][0], pr[i][1],
					f1(pr[i][0], pr[i][1]));
	}

	/** Prints the six counts in the order PRFStats(String[]) reads them. */
	public void printRaw() {
		System.out.println(nCorrect + " " + nGuesses + " " + nInGold + " " + propGuessed + " "
				+ propFound + " " + nOverlap);
	}

	/**
	 * Prints a bootstrap confidence interval at the level conf (such as "0.95") for the three F1s
	 * of the samples kept in stats.
	 */
	public static void testSignificance1(PRFStats stats, String conf) {
		double level = Double.parseDouble(conf);
		// Seed 0 makes the interval the same on every run.
		Random rand = new Random(0);
		// With no kept samples every resample is empty and every F1 is 1; samples null throws
		// NullPointerException.
		int ns = stats.samples.size();
		double[][] f1s = new double[3][NSAMPLES];
		for (int b = 0; b < NSAMPLES; b++) {
			PRFStats r = new PRFStats();
			// ns draws with replacement, so a resample has as many items as the original.
			for (int i = 0; i < ns; i++)
				r.add(stats.samples.get(rand.nextInt(ns)));
			double[] f = r.getF1s();
			for (int j = 0; j < 3; j++)
				f1s[j][b] = f[j];
		}
		// Example: level 0.95 gives lo = (int) (0.025 * 1000) = 25 and hi = 975.
		int lo = (int) ((1 - level) / 2 * NSAMPLES);
		// Level 1 would give index 1000, past the end; the min clamps it to 999.
		int hi = Math.min((int) ((1 + level) / 2 * NSAMPLES), NSAMPLES - 1);
		// The printed F1 is that of the full data, not a resample mean.
		double[] f = stats.getF1s();
		for (int j = 0; j < 3; j++) {
			// Each row is sorted separately, so lo and hi index its order statistics.
			Arrays.sort(f1s[j]);
			System.out.format("%s F1 = %f, %s confidence interval: [%f, %f]\n", NAMES[j], f[j], conf,
					f1s[j][lo], f1s[j][hi]);
		}
	}

	/**
	 * A paired approximate randomization test of a against b (samples kept by both, item i of a
	 * paired with item i of b): each pair is swapped with probability 1/2 and the F1 difference
	 * recomputed. Prints each F1 difference with its p-value and whether it is significant at
	 * the level conf; twoSided compares absolute differences.
	 */
	public static void testSignificance2(PRFStats a, PRFStats b, String conf, boolean twoSided) {
		double level = Double.parseDouble(conf);
		Random rand = new Random(0);
		double[] fa = a.getF1s();
		double[] fb = b.getF1s();
		double[] d = new double[3];
		for (int j = 0; j < 3; j++)
			d[j] = twoSided ? Math.abs(fa[j] - fb[j]) : fa[j] - fb[j];
		int[] count = new int[3];
		for (int s = 0; s < NSAMPLES; s++) {
			PRFStats x = new PRFStats();
			PRFStats y = new PRFStats();
			// Pairs by index: b needs at least a.samples.size() samples, and any extra ones in b
			// are ignored.
			for (int i = 0; i < a.samples.size(); i++) {
				boolean swap = rand.nextBoolean();
				x.add(swap ? b.samples.get(i) : a.samples.get(i));
				y.add(swap ? a.samples.get(i) : b.samples.get(i));
			}
			double[] fx = x.getF1s();
			double[] fy = y.getF1s();
			for (int j = 0; j < 3; j++) {
				double dd = twoSided ? Math.abs(fx[j] - fy[j]) : fx[j] - fy[j];
				// >= counts a tie as at least as extreme as the observed difference.
				if (dd >= d[j])
					count[j]++;
			}
		}
		for (int j = 0; j < 3; j++) {
			// The +1 on both sides counts the observed split as one permutation, so p is never 0;
			// with 1000 samples it is at least 1/1001.
			double p = (count[j] + 1.0) / (NSAMPLES + 1);
			System.out.format("%s F1 difference = %f, p = %f, %s at level %s\n", NAMES[j],
					fa[j] - fb[j], p, p < 1 - level ? "significant" : "not significant", conf);
		}
	}
}
