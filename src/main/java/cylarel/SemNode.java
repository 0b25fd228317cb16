/*
 * Common base for token, entity and event nodes: each yields a word, serializes itself, and may
 * hold its dependency node.
 */
package cylarel;

import java.util.ArrayList;

import se.evsavia.cs.nlp.nlputils.core.IntObjPair;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public abstract class SemNode
{
	public abstract String getWord();
	public abstract IntObjPair<SerializedNode> serializeNode(int index, ArrayList<SerializedNode> result);
	public DepNode n;
}
