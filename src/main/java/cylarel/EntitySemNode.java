/*
 * Entity node built from dependency nodes and labelled annotation spans. It can serialize in two
 * ways: as a flat list of parts to be attached by a caller, or as a head "E" whose successors are
 * those parts. Both write annotation labels first, then normalized dependency words, into the
 * shared result list.
 */
package cylarel;

import java.util.ArrayList;

import se.evsavia.cs.nlp.nlputils.annotations.Span;
import se.evsavia.cs.nlp.nlputils.core.IntObjPair;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public class EntitySemNode extends SemNode
{
	public String word;
	public ArrayList<DepNode> nodes = new ArrayList<DepNode>();
	public ArrayList<Span> annotations = new ArrayList<Span>();

	EntitySemNode()
	{
		super();
	}
	
	public String toString()
	{
		return "[" + CylaRel.getNormalizedForm(nodes) + " / " + annotations + "]";
	}

	public String getWord() {
		return word;
	}
	
	/**
	 * Returns the created nodes without a head, so the caller can make them successors of its own
	 * node. EventSemNode uses this under its PRED head.
	 */
	public IntObjPair<ArrayList<SerializedNode>> serializeNodeMultiple(int index, ArrayList<SerializedNode> result)
	{
		ArrayList<SerializedNode> out = new ArrayList<SerializedNode>(); 
		for (Span s : annotations)
		{
			SerializedNode sn = new SerializedNode();
			sn.index = index++;
			sn.content = s.label;
			out.add(sn);
			result.add(sn);
		}
		for (DepNode n : nodes)
		{
			SerializedNode sn = new SerializedNode();
			sn.index = index++;
			sn.content = CylaRel.getNormalizedForm(n);
			out.add(sn);
			result.add(sn);
		}
		return new IntObjPair<ArrayList<SerializedNode>>(index, out);
	}
	
    /**
     * With index 0, two annotations and one dependency node, this gives E at 0, labels at 1 and 2,
     * and the word at 3, and returns 4.
     */
    public IntObjPair<SerializedNode> serializeNode(int index, ArrayList<SerializedNode> result)
    {
    	SerializedNode mainNode = new SerializedNode();
    	mainNode.content = "E";
    	mainNode.index = index++;
    	result.add(mainNode);
    	for (Span s : annotations)
    	{
    		SerializedNode sn = new SerializedNode();
    		sn.index = index++;
    		sn.content = s.label;
    		mainNode.successors.add(sn);
    		result.add(sn);
    	}
    	for (DepNode n : nodes)
    	{
    		SerializedNode sn = new SerializedNode();
    		sn.index = index++;
    		sn.content = CylaRel.getNormalizedForm(n);
    		mainNode.successors.add(sn);
    		result.add(sn);
    	}
    	return new IntObjPair<SerializedNode>(index, mainNode);
    }

}
