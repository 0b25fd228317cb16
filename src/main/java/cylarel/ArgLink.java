/*
 * Represents a labelled edge from an event to its argument node, with a role id, a description,
 * and optional vn and connective strings. serializeLink appends the edge's nodes to a shared
 * result list, numbering them from a running index that it returns together with the head node.
 */
package cylarel;

import java.util.ArrayList;
import java.util.Comparator;

import se.evsavia.cs.nlp.nlputils.core.IntObjPair;

public class ArgLink 
{
	public String rid;
	public String desc;
	public String vn;
	public String conn;
	public SemNode arg;
	
	ArgLink(String rid, String desc, String vn, String conn, SemNode arg)
	{
		this.rid = rid;
		this.desc = desc;
		this.vn = vn;
		this.conn = conn;
		this.arg = arg;
	}
	
	public String toString()
	{
		// An event argument prints only its id rather than its full toString, so printing never
		// recurses into that event's own arguments.
		String astr = arg instanceof EventSemNode?((EventSemNode) arg).id : arg.toString();   
		return "<" + this.rid + ": " + astr + ">";
	}
	
    static final Comparator<ArgLink> BY_RID = new Comparator<ArgLink>() {
        public int compare(ArgLink l1, ArgLink l2) {
            return l1.rid.compareTo(l2.rid);
        }
    };
    
    /**
     * The rid node is the head, and vn and connective nodes become its successors. For example,
     * index 5 with vn set and conn "_with_" gives rid at 5, vn at 6 and conn at 7, and returns 8.
     */
    public IntObjPair<SerializedNode> serializeLink(int index, ArrayList<SerializedNode> result)
    {
    	SerializedNode sn = new SerializedNode();
    	sn.index = index++;
    	sn.content = rid;
    	result.add(sn);
    	if (this.vn != null)
    	{
    		SerializedNode sn2 = new SerializedNode();
        	sn2.index = index++;
        	sn2.content = vn;
        	sn.successors.add(sn2);
        	result.add(sn2);
    	}
    	
    	// The underscore-stripped copy only decides whether a connective node is emitted: "__"
    	// becomes empty and adds nothing. The stored content is conn with only whitespace trimmed.
    	String cn = conn;
    	if (cn != null)
    	{
    		cn = cn.replaceFirst("^_*", "");
    		cn = cn.replaceFirst("_*$", "");
    	}
    	if (cn != null && !cn.trim().isEmpty())
    	{
    		SerializedNode sn2 = new SerializedNode();
        	sn2.index = index++;
        	sn2.content = conn.trim();
        	sn.successors.add(sn2);
        	result.add(sn2);
    	}
    	return new IntObjPair<SerializedNode>(index, sn);
    }
}
