/*
 * Serializable subjectivity expression with its type, polarity, intensity, nested-source chain,
 * token span and sentence. Its comparisons treat a span as the closed interval from its first
 * node's position to its last node's position, so they assume span nodes are in position order and
 * ignore gaps.
 */
package bririfen.io;

import java.io.Serializable;
import java.util.ArrayList;

import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public class MPQAExpression implements Serializable
{
	private static final long serialVersionUID = 0L;
	public String type;
	public String polarity;
	public String intensity;
	public String exprIntensity;
	public ArrayList<MPQAAgent> nestedSource; 
	public ArrayList<DepNode> span;
	public MPQASentence containingSentence;

	/**
	 * The bounds are inclusive, so [2,5] and [5,7] overlap.
	 */
	public boolean overlaps(MPQAExpression other)
	{
		int start = span.get(0).position;
		int end = span.get(span.size()-1).position;
		int ostart = other.span.get(0).position;
		int oend = other.span.get(other.span.size()-1).position;

		if(start >= ostart && start <= oend)
			return true;
		if(ostart >= start && ostart<=end)
			return true;
		return false;
	}

	/**
	 * Intersection length divided by this span's length. For example, this [2,5] and other [4,9]
	 * intersect at 4..5, giving 2/4 = 0.5.
	 */
	public double getSpanCoverage(MPQAExpression other)
	{
		int start = span.get(0).position;
		int end = span.get(span.size()-1).position;
		int ostart = other.span.get(0).position;
		int oend = other.span.get(other.span.size()-1).position;
		int maxstart = Math.max(start, ostart);
		int minend = Math.min(end, oend);
		if(maxstart > minend)
			return 0.0;
		int intersectionLength = minend-maxstart+1;
		int length = end-start+1;
		return intersectionLength/(double)length;
	}

	@Override
	public String toString()
	{
		int start = span.get(0).position;
		// The printed end is exclusive, so positions 3..5 print as "(type 3,6".
		int end = span.get(span.size()-1).position+1;

		StringBuilder out = new StringBuilder("("+type+" "+start +","+end);
		if(polarity!=null)
			out.append(" p="+polarity);
		if(intensity!=null)
			out.append(" i="+intensity);
		out.append(")");
		return out.toString();
	}

	/**
	 * Compares type, first position, size and last position, but not interior nodes, polarity or
	 * intensity.
	 */
	public boolean equalsAnnotation(MPQAExpression e2)
	{
		if(!type.equals(e2.type))	return false;
		if(span==null)
			return e2.span==null;
		if(e2.span==null) return false;
		if(span.get(0).position != e2.span.get(0).position) return false;
		int l = span.size();
		if(e2.span.size()!=l) return false;
		if(span.get(l-1).position != e2.span.get(l-1).position) return false;
		return true;
	}
	
	@Override
	public MPQAExpression clone()
	{
		MPQAExpression out = new MPQAExpression();
		out.type = type;
		out.exprIntensity = exprIntensity;
		out.intensity = intensity;
		out.polarity = polarity;
		// The span list is copied but shares its DepNode objects, while the containing sentence is
		// left unset.
		out.span = (ArrayList<DepNode>) span.clone();
		out.nestedSource=null;
		return out;
	}



}
