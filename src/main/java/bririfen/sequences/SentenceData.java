/*
 * Holds one sentence's text, its gold opinion annotation and its scored candidate annotations;
 * simplifyStats drops labels from the gold and every candidate, then rescores each candidate
 * against the gold.
 */
package bririfen.sequences;

import java.io.Serializable;
import java.util.ArrayList;

import bririfen.io.MPQASentence;

public class SentenceData implements Serializable {
	
	private static final long serialVersionUID = 0L;
	public String text;
	public MPQASentence goldSpans;
	public ArrayList<Candidate> candidates = new ArrayList<Candidate>();
	
	public void simplifyStats() {
		goldSpans.convertToUnlabeledOpinion();
		for(Candidate c : candidates) {
			c.mpqaSentence.convertToUnlabeledOpinion();
			c.stats = goldSpans.compareExpressions(c.mpqaSentence);
		}
	}
	
	public void copyParse(MPQASentence sen) {
	}
}
