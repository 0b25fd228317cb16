/*
 * Splits a comma-separated list of templates, after dropping # comments, into FeatureTemplates.
 * Each template gets the id (index + 1) << offset, so ids never collide with the packed fields
 * below. Templates are grouped by their label look-back range, and extraction for a given range
 * uses only the templates of exactly that range.
 */
package se.evsavia.cs.nlp.opinions;

import java.io.Serializable;
import java.util.ArrayList;

import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;

public class FeatureTemplateSet implements Serializable
{
	private static final long serialVersionUID = 0L;
	
	private FeatureTemplate[][] templates; // index is the range
	private long idOffset;
	
	public FeatureTemplateSet(String s, int offset)
	{
		// Without DOTALL, "." stops at a newline, so each # comment is removed only up to the end
		// of its own line.
		s = s.replaceAll("#.*", " ");
		s = s.trim();
		
		if(s.endsWith(","))
			s = s.substring(0, s.length() - 1);
		
		s = s.trim();
		String[] ts;
		if(s.equals(""))
			ts = new String[0];
		else
			ts = s.split(",");
		
		idOffset = offset;
		// The ids 1..n must fit in the 64 - offset bits above the fields; offset 40, for example,
		// allows fewer than 2^24 templates.
		if(ts.length >= (1L << (64 - idOffset)))
			throw new IllegalArgumentException("Too many feature templates");
		ArrayList<ArrayList<FeatureTemplate>> l = new ArrayList<ArrayList<FeatureTemplate>>();
		for(int i = 0; i < ts.length; i++)
		{
			FeatureTemplate t = new FeatureTemplate(ts[i], offset);
			t.id = ((long)(i + 1)) << idOffset;
			
			int r = t.getRange();
			// Empty groups are padded in, so templates[r] exists for every range up to the largest
			// one.
			if(r >= l.size())
				for(int j = l.size(); j <= r; j++)
					l.add(new ArrayList<FeatureTemplate>());
			l.get(r).add(t);
		}
		
		templates = new FeatureTemplate[l.size()][];
		for(int i = 0; i < templates.length; i++)
			templates[i] = l.get(i).toArray(new FeatureTemplate[0]);
	}
	
	public void extractFeatures(SparseVector sv, int[][] ifs, int[] ofs, int index, int range)
	{
		// A range beyond the largest template range adds nothing to sv.
		if(range >= templates.length)
			return;
		
		for(FeatureTemplate t : templates[range])
			sv.put(t.encodeFeature(ifs, ofs, index), 1.0);
	}
	
	public String svToString(SparseVector sv)
	{
		StringBuilder out = new StringBuilder();
		
		for(int i = 0; i < sv.index; i++)
		{
			out.append(featureToString(sv.keys[i]));
			out.append(":" + sv.values[i]);
			if(i < sv.index - 1)
				out.append(" ");
		}
		
		return out.toString();
	}
	
	public String featureToString(long l)
	{
		System.out.println("templates.length = " + templates.length);
		// Keeps only the bits at and above idOffset, clearing the packed fields, to recover the
		// template id.
		long mask = (-1L) << idOffset;
		long id = l & mask;
		for(int i = 0; i < templates.length; i++)
		{
			System.out.println("templates[" + i + "].length = " + templates[i].length);
			for(FeatureTemplate t : templates[i])
			{
				System.out.println("testing id " + t.id);
				if(t.id == id)
					return t.featureToString(l);
			}
		}
		throw new IllegalArgumentException("feature id " + id + " not found");
	}
	
	/**
	 * One more than the largest template range, since groups are indexed 0..max.
	 */
	public int getMaximumRange()
	{
		return templates.length;
	}
}
