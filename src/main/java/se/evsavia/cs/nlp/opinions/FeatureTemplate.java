/*
 * Parses a whitespace-separated template of parts such as I[col][off]:width or O[off]:width into
 * bit fields. It then packs the referenced input feature values and earlier labels into one long
 * key, ORed with an id. Fields are laid out from bit 0 in template order, each as wide as its
 * width. The total must stay below maxOffset, the bit position where FeatureTemplateSet places the
 * id.
 */
package se.evsavia.cs.nlp.opinions;

import java.io.Serializable;

public class FeatureTemplate implements Serializable
{
	static final long serialVersionUID = 0L;
	static final int OUTSIDE_LABEL = 1;
	
	public long id; // set from the outside
	private int[][] fs;
	private long[] offs;
	private String templateString;
	
	public FeatureTemplate(String s, int maxOffset)
	{
		s = s.trim();
		if(s.length() == 0)
			throw new IllegalArgumentException("empty string");
		this.templateString = s;
		
		String[] ts = s.split("\\s+");
		fs = new int[ts.length][];
		for(int i = 0; i < fs.length; i++)
			fs[i] = parsePart(ts[i]);
		
		offs = new long[ts.length];
		long offset = 0;
		for(int i = 0; i < fs.length; i++)
		{
			offs[i] = offset;
			// Offsets are running sums of widths; "I[0][0]:10 O[-1]:4" gives offs {0, 10} and a
			// total of 14.
			offset += fs[i][2];
		}
		
		// Equality is rejected too, so every field ends strictly below the id bits.
		if(offset >= maxOffset)
			throw new IllegalArgumentException("too wide");
	}
	
	private int[] parsePart(String s)
	{
		s = s.trim();
		
		String[] ss = s.split(":");
		if(ss.length != 2)
			throw new IllegalArgumentException("Illegal feature " + s);
		int width = Integer.parseInt(ss[1]);
		String s1 = ss[0];
		
		if(s1.length() < 2)
			throw new IllegalArgumentException("Illegal feature " + s);
		if(s1.charAt(1) != '[')
			throw new IllegalArgumentException("Illegal feature " + s);
		if(s1.charAt(s1.length() - 1) != ']')
			throw new IllegalArgumentException("Illegal feature " + s);
		
		int[] out = new int[4]; // which input feature (0 is label); offset; bit width; mask
		out[2] = width;
		// Largest value a field can hold, e.g. width 4 gives mask 15.
		out[3] = (1 << width) - 1;
		String s2 = s1.substring(2, s1.length() - 1);
		if(s1.charAt(0) == 'I')
		{
			String[] ts = s2.split("\\]\\[");
			if(ts.length != 2)
				throw new IllegalArgumentException("Illegal feature " + s);
			// The column is shifted by one so that slot 0 can mean "output label" for O parts.
			out[0] = Integer.parseInt(ts[0]) + 1;
			out[1] = Integer.parseInt(ts[1]);
		}
		else if(s1.charAt(0) == 'O')
		{
			out[1] = Integer.parseInt(s2);
			// Output parts may only look at the current or earlier labels, never later ones.
			if(out[1] > 0)
				throw new IllegalArgumentException("Illegal feature " + s);
		}
		else
			throw new IllegalArgumentException("Illegal feature " + s);
		
		return out;
	}
	
	public int getRange()
	{
		int range = 0;
		for(int i = 0; i < fs.length; i++)
			if(fs[i][0] == 0)
			{
				// The range is one more than the farthest look-back among output parts, so O[-2]
				// gives 3; a template with only input parts has range 0.
				int r = -fs[i][1] + 1;
				if(r > range)
					range = r;
			}
		return range;
	}
	
	public long encodeFeature(int[][] ifs, int[] ofs, int index)
	{
		long out = id;
		
		for(int i = 0; i < fs.length; i++)
		{
			if(fs[i][0] == 0)
			{
				// ofs is indexed by look-back distance: ofs[0] is the current label and ofs[1] the
				// previous one.
				int row = -fs[i][1];
				
				int f = ofs[row];
				if(f < 0 || f > fs[i][3])
					throw new RuntimeException("feature value too large #1 (" + templateString + ")");
				// Plain OR relies on the fields and the id occupying disjoint bits.
				out |= ((long)f) << offs[i];
			}
			else
			{
				int col = fs[i][0] - 1;
				int row = index + fs[i][1];
				int f;
				if(row >= 0 && row < ifs.length)
				{
					f = ifs[row][col];
					if(f < 0 || f > fs[i][3])
					{
						for(int j1 = 0; j1 < ifs.length; j1++)
						{
							for(int j2 = 0; j2 < ifs[j1].length; j2++)
								System.out.print(ifs[j1][j2] + "\t");
							System.out.println();
						}
					
						throw new RuntimeException("feature value too large #2 (" + templateString + ")");
					}
				}
				else
					f = 1; // position outside the sentence
				out |= ((long)f) << offs[i];
			}
			
		}
		
		return out;
	}

	public String featureToString(long l)
	{
		return null;
	}
	
}
