/*
 * One mention of an agent, holding its token span, nested-source chain and containing sentence.
 * Both comparisons treat spans as sets of nodes, so order and gaps do not matter.
 */
package bririfen.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import se.evsavia.cs.nlp.nlputils.core.CollectionUtils;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public class MPQAAgentInstance implements Serializable
{
	private static final long serialVersionUID = 0L;
	public MPQAAgent agent;
	public String mpqaNbr;
	public ArrayList<DepNode> span;
	public ArrayList<MPQAAgent> nestedSource; 
	public MPQASentence containingSentence;

	public boolean overlaps(MPQAAgentInstance other)
	{
		HashSet<DepNode> s = new HashSet<DepNode>(span);
		return CollectionUtils.containsSome(s, other.span);
	}


	/**
	 * Counts the other span's nodes found in this span, divided by this span's size. For example,
	 * a 4-node span sharing 3 nodes with the other gives 0.75.
	 */
	public double getSpanCoverage(MPQAAgentInstance other)
	{
		HashSet<DepNode> s = new HashSet<DepNode>(span);
		int count=0;
		for(DepNode n: other.span)
			if(s.contains(n))
				count++;
		return count/(double)span.size();
	}




}
