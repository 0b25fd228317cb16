/*
 * Output graph node made up of its position index, a text label and successor edges. toString
 * prints the successors by index only.
 */
package cylarel;

import java.util.ArrayList;

public class SerializedNode 
{
	public int index;
	public String content;
	public ArrayList<SerializedNode> successors = new ArrayList<SerializedNode>();
	
	public String toString()
	{
		String out = "(#" + index + ": " + content + " (" ;
		for (SerializedNode succ : successors)
			out += " " + succ.index;
		out += " ))";
		return out;
	}
}
