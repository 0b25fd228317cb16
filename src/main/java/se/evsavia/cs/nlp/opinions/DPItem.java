/*
 * Links a label to its predecessor with a running score; sorting orders items by descending score.
 */
package se.evsavia.cs.nlp.opinions;

class DPItem implements Comparable<DPItem>
{
	DPItem prev;
	int label;
	double totalScore;
	
	public int compareTo(DPItem o)
	{
		return -Double.compare(totalScore, o.totalScore);
	}
	
	public boolean equals(Object o)
	{
		DPItem oi = (DPItem)o;
		return prev == oi.prev && label == oi.label;
	}
}
