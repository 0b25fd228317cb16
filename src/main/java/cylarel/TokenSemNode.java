/*
 * Leaf node for one word and its dependency node. It serializes to a single node labelled with the
 * word and advances the index by exactly one.
 */
package cylarel;

import java.util.ArrayList;

import se.evsavia.cs.nlp.nlputils.core.IntObjPair;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public class TokenSemNode extends SemNode {

	public String word;
	
	TokenSemNode(DepNode n, String s)
	{
		super();
		this.n = n;
		this.word = s;
	}
	
	public String toString()
	{
		return "[" + word + "]";
	}

	public String getWord() {
		return word;
	}
	
	public IntObjPair<SerializedNode> serializeNode(int index, ArrayList<SerializedNode> result)
	{
		SerializedNode sn = new SerializedNode();
		sn.index = index;
		sn.content = word;
		result.add(sn);
		return new IntObjPair<SerializedNode>(index + 1, sn);
	}
}
