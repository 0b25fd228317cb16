/*
 * Encodes every column except the last of each row into an int matrix indexed [pos][feat], leaving
 * the last column to Labeling. Rows must match the first row's column count, which must be at
 * least two.
 */
package se.evsavia.cs.nlp.opinions;

import java.util.ArrayList;
import java.util.Arrays;

import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;

public class Sentence
{
	public int[][] features;	// [pos][feat]
	
	static SymbolEncoder DEBUG_WORD_ENC;
	
	public Sentence(ArrayList<String[]> sen, SymbolEncoder enc)
	{
		if(sen.size() == 0)
			throw new IllegalArgumentException("empty");
		
		int n = sen.get(0).length - 1;
		if(n <= 0)
			throw new RuntimeException("no columns");
		features = new int[sen.size()][n];
		for(int i = 0; i < sen.size(); i++)
		{
			String[] ss = sen.get(i);
			if(ss.length != n + 1)
			{
				for(String[] xx : sen)
					System.err.println(Arrays.toString(xx));
				throw new IllegalArgumentException("illegal columns");
			}
			for(int j = 0; j < n; j++)
				features[i][j] = enc.encode(ss[j]);
		}
		// The encoder is static and shared, so the last constructed Sentence decides how all
		// instances are decoded.
		DEBUG_WORD_ENC = enc;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(int i = 0; i < features.length; i++)
		{
			if(i > 0)
				sb.append(", ");
			// Only column 0 is printed, as its code followed by its decoded string.
			sb.append(features[i][0]);
			sb.append(":");
			sb.append(DEBUG_WORD_ENC.decode(features[i][0]));
		}
		sb.append("]");
		return sb.toString();
	}
	
}
