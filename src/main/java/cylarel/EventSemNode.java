/*
 * Predicate node holding a lemma, an id, argument links and an optional attached entity.
 * serializeNode writes a head node and its parts into the shared result list and threads the
 * running index through the entity's serializer. Lemmas starting with "PDTB" are handled
 * differently from ordinary predicates.
 */
package cylarel;

import java.util.ArrayList;
import java.util.Collections;

import se.evsavia.cs.nlp.nlputils.core.IntObjPair;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public class EventSemNode extends SemNode {

	public String lemma;
	public ArrayList<ArgLink> args = new ArrayList<ArgLink>();
	public String id;
	
	/**
	 * When set, it supplies the words serialized under this event in place of the event's own
	 * dependency node.
	 */
	EntitySemNode entity;
	
	EventSemNode(DepNode n, String lemma, String id)
	{
		super();
		this.n = n;
		this.lemma = lemma;
		this.id = id;
	}
	
	void addArgLink(ArgLink link)
	{
		this.args.add(link);
	}
	
	public String toString()
	{
		String out = "[(" + id + ") " + lemma;
		if (this.entity != null)
			out = out + "/" + entity;
		out = out + ": " + args + "]"; 
		return out;
	}
	
	public void sortArgs() 
	{
		Collections.sort(this.args, ArgLink.BY_RID);
	}
	
	public String getWord() {
		return this.lemma;
	}

    public IntObjPair<SerializedNode> serializeNode(int index, ArrayList<SerializedNode> result)
    {
    	ArrayList<SerializedNode> out = new ArrayList<SerializedNode>();
    	SerializedNode sn = new SerializedNode();
    	sn.index = index++;
    	result.add(sn);
    	out.add(sn);
    	
    	// substring(5) drops the four-letter prefix plus one separator character, so
    	// "PDTB_Contrast" becomes "Contrast". Its children are the entity's dependency words only,
    	// and nothing is added when there is no entity.
    	if (lemma.startsWith("PDTB"))
    	{
    		sn.content = lemma.substring(5);
    		if (this.entity != null)
    		{
        		for (DepNode n : this.entity.nodes)
        		{
        			SerializedNode sn2 = new SerializedNode();
        			sn2.index = index++;
        			sn2.content = CylaRel.getNormalizedForm(n);
        			sn.successors.add(sn2);
        			out.add(sn2);
        			result.add(sn2);
        		}
    		}
    		
    	}
    	else
    	{
	    	// The head is always "PRED", with the lemma as its first child, followed by either the
	    	// entity's parts or the normalized form of this event's own dependency node.
	    	sn.content = "PRED";
	    	
	    	SerializedNode sn2 = new SerializedNode();
	    	sn2.index = index++;
	    	sn2.content = lemma;
	    	sn.successors.add(sn2);
	    	result.add(sn2);
	    	out.add(sn2);
	    	
	    	if (entity != null)
	    	{
	    		// The returned index must replace the local one, or later nodes would reuse
	    		// indices the entity already took.
	    		IntObjPair<ArrayList<SerializedNode>> p = entity.serializeNodeMultiple(index, result);
	    		index = p.left;
	    		out.addAll(p.right);
	    		sn.successors.addAll(p.right);
	    	}
	    	else
	    	{
	    		SerializedNode sn3 = new SerializedNode();
				sn3.index = index++;
				sn3.content = CylaRel.getNormalizedForm(this.n);
				sn.successors.add(sn3);
				out.add(sn3);
				result.add(sn3);
	    	}
	
    	}
    	return new IntObjPair<SerializedNode>(index, sn);
    }
	
}
