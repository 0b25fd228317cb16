/*
 * Stores one label code per token, taken from the last column of each row and encoded with the
 * given SymbolEncoder. Every row must have the same column count as the first, and that count must
 * be at least two.
 */
package se.evsavia.cs.nlp.opinions;

import java.util.ArrayList;

import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;

public class Labeling
{
	public int[] labels;		// [pos]
	
	static SymbolEncoder DEBUG_LABEL_ENC;
	
	Labeling(int[] labels)
	{
		this.labels = labels;
	}
	
	public Labeling(ArrayList<String[]> sen, SymbolEncoder enc)
	{
		if(sen.size() == 0)
			throw new IllegalArgumentException("empty");
		
		int n = sen.get(0).length - 1;
		if(n <= 0)
			throw new RuntimeException("no columns");
		labels = new int[sen.size()];
		for(int i = 0; i < sen.size(); i++)
		{
			String[] ss = sen.get(i);
			if(ss.length != n + 1)
				throw new IllegalArgumentException("illegal columns");
			labels[i] = enc.encode(ss[n]);
		}
		// The encoder is static, so toString on any Labeling decodes with the encoder passed to
		// the most recently constructed one.
		DEBUG_LABEL_ENC = enc;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(int i = 0; i < labels.length; i++)
		{
			if(i > 0)
				sb.append(", ");
			sb.append(DEBUG_LABEL_ENC.decode(labels[i]));
		}
		sb.append("]");
		return sb.toString();
	}
	
}
