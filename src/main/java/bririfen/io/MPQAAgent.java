/*
 * Serializable agent holding its id, writer and implicit flags, and the instances attached to it.
 */
package bririfen.io;

import java.io.Serializable;
import java.util.ArrayList;

public class MPQAAgent implements Serializable
{
	private static final long serialVersionUID = 0L;
	public boolean isWriter;
	public boolean isImplicit;
	public String mpqaID;
	public ArrayList<MPQAAgentInstance> instances = new ArrayList<MPQAAgentInstance>();
}
