package bririfen.locallink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.core.Strings;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

/**
 * <p>
 * Feature extraction functions for dependency-parsed English sentences.
 * </p>
 */
public class EnglishFeatures implements Serializable
{
	//----------------------------------------
	
	private static final long serialVersionUID = 0;
	
	/**
	 * Not read by any code in this class.
	 */
	private static final boolean PP_ATTACH_PREP = false;	// should PPs attach with the prep or the head noun?
	
	private static final String IDENTICAL = "<IDENTICAL>";
	private static final String EMPTY = "<EMPTY>";
	private static final String NONE = "<NONE>";
	
	private static final String ACTIVE = "active";
	private static final String PASSIVE = "passive";
	
	private static final String LEFT = "left";
	private static final String RIGHT = "right";
	private static final String ON = "on";
	
	//----------------------------------------
	// dependency parse features
	//----------------------------------------
	
	/**
	 * Returns the relation label of the node together with the node itself. <br>
	 * If the node is the target, the label is IDENTICAL; if the node is an ancestor
	 * of the target, the label is "UP->" followed by the target's relation.
	 */
	public Pair<String, DepNode> getRelAndHead(DepNode node, DepNode target)
	{
		// Identity is checked first, because isSameOrAncestorOf would also hold for the node
		// itself.
		if (node==target)
			return new Pair<String, DepNode>(IDENTICAL, node);
		else if (node.isSameOrAncestorOf(target))
			return new Pair<String, DepNode>("UP->"+target.relations[0], node);
		else
			return new Pair<String, DepNode>(node.relations[0], node);
	}
	
	//-------------------------------------------
	// parse tree paths
	//-------------------------------------------
	
	/**  Given two input nodes (target and one to be labeled), find the common ancestor. */
	private DepNode findCommonAncestor(DepNode d1, DepNode d2)
	{
		HashSet<DepNode> s = new HashSet<DepNode>();
		while (true)
		{
			s.add(d1);
			// Position 0 is the root; the walk stops there, so the root always ends up in the set.
			if (d1.position==0)
				break;
			d1 = d1.parents[0];
		}
		
		while (d2!=null)
		{
			if (s.contains(d2))
				return d2;
			// This stops at the root too, so nodes from separate trees yield null and callers that
			// dereference the result would fail.
			if (d2.position==0)
				break;
			d2 = d2.parents[0];
		}
		
		return null;
	}
	
	/**
	 * Find short string path between two nodes, using POS tags of all words along the way.
	 */
	public String findDepPOSPath(DepNode d1, DepNode d2)
	{
		if (d1 == d2)
			return IDENTICAL;
		
		StringBuilder sb = new StringBuilder();
		
		// find the ancestor
		DepNode a = findCommonAncestor(d1, d2);
		// A path that meets only at the root is reported as NONE rather than running through the
		// artificial root.
		if (a.position == 0)
			return NONE;
		
		// find path from node 1 to common ancestor
		while (d1 != a)
		{
			sb.append(d1.pos + "_UP_");
			d1 = d1.parents[0];
		}
		sb.append(a.pos);
		
		// find path from node 2 to common ancestor, inserting each step right after the ancestor
		int ix = sb.length();
		while (d2 != a)
		{
			// Inserting at a fixed index reverses the upward walk, so the result reads down from
			// the ancestor; e.g. NN_UP_VB_DOWN_IN_DOWN_NN.
			sb.insert(ix, "_DOWN_" + d2.pos);
			d2 = d2.parents[0];
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the string of relations between nodes.
	 */
	private String findDepPathString(DepNode d1, DepNode d2)
	{
		if (d1 == d2)
			return null;
		
		StringBuilder sb = new StringBuilder();
		
		// find the ancestor
		DepNode a = findCommonAncestor(d1, d2);
		
		// find path from node 1 to common ancestor, but not the ancestor
		while (d1 != a)
		{
			// The ancestor's own label is excluded; only arc labels are recorded, e.g.
			// SBJ_UP_OBJ_DOWN.
			sb.append(d1.relations[0] +"_UP_");
			d1 = d1.parents[0];
		}
		
		// find path from node 2 to common ancestor, but not the ancestor
		int ix = sb.length();
		while (d2 != a)
		{
			// Each step from d2 ends in "_DOWN_", so the string always ends in an underscore
			// unless it is empty.
			sb.insert(ix, d2.relations[0] + "_DOWN_");
			d2 = d2.parents[0];
		}
		
		// remove the last character, which is an underscore (either from DOWN or UP)
		return sb.toString().substring(0, sb.length() - 1);
	}
	
	/**
	 * Find short string path between two nodes, using dependency labels of arcs along the way.
	 */
	public String findDepPath(DepNode d1, DepNode d2)
	{
		if (d1 == d2)
			return IDENTICAL;
		return findDepPathString(d1, d2);
	}

	/**
	 * Find short string path between two nodes, using dependency labels of arcs along the way.
	 * Options to remove COORD/CONJ, VC and OPRD on the path up.
	 */
	public String findGeneralPath(DepNode d1, DepNode d2, boolean removeCoord, boolean removeVC, boolean removeOPRD)
	{
		if (d1 == d2)
			return IDENTICAL;
		
		String p = findDepPathString(d1, d2);
		if (removeCoord)
			p = p.replaceAll("COORD_UP|CONJ_UP", "");
		if (removeVC)
			p = p.replaceAll("VC_UP", "");
		if (removeOPRD)
			p = p.replaceAll("OPRD_UP", "");
		
		// clean up multiple underscores and underscores in the boundaries
		p = p.replaceAll("_+", "_");
		p = p.replaceAll("(^_|_$)", "");
		
		// If every step was removed, EMPTY is returned instead of an empty string.
		if (p.equals(""))
			return EMPTY;
		return p;
	}
	
	/**
	 * Find short string path between two nodes, using dependency labels of arcs along the way.
	 * Simplified by removing VCs on the path up.
	 */
	public String findSimplifiedDepPath(DepNode d1, DepNode d2)
	{
		if (d1 == d2)
			return IDENTICAL;
		
		String p = findDepPathString(d1, d2);
		p = p.replaceAll("VC_UP", "");	// remove VC UP
		
		// clean up multiple underscores and underscores in the boundaries
		p = p.replaceAll("_+", "_");
		p = p.replaceAll("(^_|_$)", "");
		
		if (p.equals(""))
			return EMPTY;
		return p;
	}
	
	/**
	 * Find the shortest dependency path from the SU arguments of a p-a structure to the second node.
	 */
	public String findPathToSupports(PAStructure pa, DepNode d2)
	{
		// find support arguments
		HashSet<DepNode> supports = new HashSet<DepNode>();
		for (int i=0; i<pa.args.size(); i++)
			if (pa.argLabels.get(i).startsWith("SU"))
				supports.add(pa.args.get(i));
		
		// find minimum path to target node
		String best = null;
		int bestSteps = Integer.MAX_VALUE;
		// With no SU-labelled argument, EMPTY is returned.
		if (supports.isEmpty())
			return EMPTY;
		for (DepNode su: supports)
		{
			String path = findDepPath(su, d2);
			// The underscore count is used as a measure of path length; on a tie, the first path
			// found in HashSet order wins, so ties are not deterministic.
			int steps = Strings.count(path, '_');
			if (steps < bestSteps)
			{
				best = path;
				bestSteps = steps;
			}
		}
		
		return best;
	}
	
	/**
	 * Find the simplified path to the second node from the first verb found going up from it,
	 * stopping at the common ancestor with the predicate.
	 */
	public String findPathToVerb(DepNode npred, DepNode d2)
	{
		// the predicate must have a parent
		if (npred.parents[0] == null)
			return EMPTY;
		
		// return path from the first verb
		DepNode anc = findCommonAncestor(npred, d2);
		DepNode n = d2;
		// The climb stops at the common ancestor, so a verb above the predicate-argument meeting
		// point is never used.
		while (n.pos != null && !n.pos.startsWith("V") && n != anc)
			n = n.parents[0];
		if (n.pos != null && n.pos.startsWith("V"))
			return findSimplifiedDepPath(n, d2);
		return EMPTY;
	}
	
	/**
	 * Finds dependency children relation/head labels of a node.
	 */
	public void findDeps(DepNode target, boolean includeSubject, HashSet<String> deps)
	{
		deps.clear();
		// Only the first relation and parent of each node are considered throughout this class.
		for (DepNode c : target.children)
			if (!c.relations[0].matches("P|COORD|PRN|VMOD") && (includeSubject || !c.relations[0].equals("SBJ")))
				deps.add(getRelAndHead(c,target).left);
	}
	
	public String findDepSubCat(DepNode target)
	{
		// Only verbs get a subcategorisation frame; everything else returns EMPTY.
		if (!target.pos.startsWith("V"))
			return EMPTY;
		
		List<String> deps = new ArrayList<String>();
		// for all children, add relation values except for SBJ, punctuation, coordination, PRN, DEP and gaps
		for (DepNode c : target.children)
		{
			String rel = c.relations[0];
			// Matches the whole relation, so "(.*GAP.*)" drops any label containing GAP.
			if (!rel.matches(
					"(SBJ" +
					"|P" +
					"|COORD" +
					"|CONJ" +
					"|PRN" +
					"|DEP)" +
					"|(.*GAP.*)"))
				deps.add(getRelAndHead(c, target).left.toString());
		}
		
		if (deps.size() == 0)
			return EMPTY;
		return Strings.join(deps, "_");
	}

	//-------------------------------------------
	// other features
	//-------------------------------------------
	/**
	 * Adds up to wsize words preceding and succeeding the node, ignoring punctuation and some other POS tags.
	 */
	public void findWordContext(DepNode n, DepGraph dg, int wsize, HashSet<String> context, boolean replaceNumbers)
	{
		context.clear();
		
		// go back
		int count = 0;
		// Index 0 is the root and is skipped. Filtered tags do not count toward wsize, so the
		// window can reach far past wsize tokens.
		for (int i = n.position-1; i > 0 && count < wsize; i--)
			if (!dg.nodes[i].pos.matches("CC|HYPH|:|\\.|\\,|``|''|SYM|UH|W.*|POS|LS|DT|#|\\$|\\(|\\)"))
			{
				count++;
				if (replaceNumbers)
					context.add(dg.nodes[i].word.toLowerCase().replaceAll("[0-9]","0"));
				else
					context.add(dg.nodes[i].word.toLowerCase());
			}
		// go forward
		count = 0;
		for (int i = n.position+1; i < dg.nodes.length && count < wsize; i++)
			if (!dg.nodes[i].pos.matches("CC|HYPH|:|\\.|\\,|``|''|SYM|UH|W.*|POS|LS|DT|#|\\$|\\(|\\)"))
			{
				count++;
				if (replaceNumbers)
					context.add(dg.nodes[i].word.toLowerCase().replaceAll("[0-9]","0"));
				else
					context.add(dg.nodes[i].word.toLowerCase());
			}
	}
	
	/**
	 * Check if a node has a child with the given relation.
	 */
	public boolean hasChildRelation(DepNode n, String rel)
	{
		for (DepNode c : n.children)
			if (c.relations[0].equals(rel))
				return true;
		return false;
	}
	
	public boolean hasObjectChild(DepNode n)
	{
		return hasChildRelation(n, "OBJ");
	}
	
	public boolean hasSubjectChild(DepNode n)
	{
		return hasChildRelation(n, "SBJ");
	}
	
	public boolean hasSubjectInVC(DepNode n)
	{
		if (hasChildRelation(n, "SBJ"))
			return true;
		// A VC node inherits its subject through chained auxiliaries, checked recursively up the
		// tree.
		if (n.relations[0].equals("VC"))
			return hasSubjectInVC(n.parents[0]);
		return false;
	}
	
	public String oprdParentHasObject(DepNode n)
	{
		if (n.relations[0].equals("OPRD"))
			return hasObjectChild(n.parents[0]) ? "HAS_OBJ" : "NO_OBJ";
		if (n.relations[0].matches("IM|VC|COORD|CONJ"))
			return oprdParentHasObject(n.parents[0]);
		return NONE;
	}

	public String findVoice(DepNode tn)
	{
		if (!tn.pos.startsWith("V"))
			return NONE;
		
		// 'been' is treated as active
		if (tn.word.toLowerCase().equals("been"))
			return ACTIVE;
		
		if (!tn.pos.equals("VBN"))
			return ACTIVE;
		
		return findPassiveInParents(tn.parents[0]);
	}
	
	private String findPassiveInParents(DepNode n)
	{
		// Reaching the root, or a missing parent, without deciding counts as passive.
		if (n == null || n.position == 0)
			return PASSIVE;
		
		String word = n.word.toLowerCase();
		String pos = n.pos;
		
		if (pos.startsWith("NN"))
			return PASSIVE;
		
		if (word.matches("am|are|is|was|were|be|been|being"))
			return PASSIVE;
		// A perfect "have" auxiliary makes the participle active, as in "has taken".
		if (word.matches("ha(ve|s|d|ving)"))
			return ACTIVE;
		if (pos.matches("VBZ|VBD|VBP|MD"))
			return PASSIVE;
		
		return findPassiveInParents(n.parents[0]);
	}
	
	
	//-------------------------------------------
	// part-of-speech helpers
	//-------------------------------------------
	/** Returns true if the node is a verb */
	public boolean isVerb(DepNode n)
	{
		return n.pos != null && n.pos.startsWith("V");
	}
	
	/**
	 * Gets the first two characters of the part-of-speech tag of the node.
	 */
	public String getCoarsePos(DepNode n)
	{
		// A tag shorter than two characters, such as "." or ",", is returned whole.
		return n.pos.length() < 2 ? n.pos : n.pos.substring(0, 2);
	}
	
	
	//-------------------------------------------
	// DEPENDENCY SPECIFIC HELPER FUNCTIONS
	//-------------------------------------------
	/**
	 * Searches in the child dependencies to find a set of children to a certain node. This is specialized
	 * for finding one with position less than the node in question
	 */
	public DepNode getLeftmostChild(DepNode node)
	{
		ArrayList<DepNode> l = new ArrayList<DepNode>();
		for (DepNode c : node.children)
			if (c.position < node.position)
				l.add(c);
		int min = Integer.MAX_VALUE;
		DepNode minNode = null;
		for (DepNode d : l)
			if (d.position < min)
			{
				min = d.position;
				minNode = d;
			}
		return minNode;
	}
	/**
	 * Searches in the child dependencies to find a set of children to a certain node. This is specialized
	 * for finding one with position greater than the node in question
	 */
	public DepNode getRightmostChild(DepNode node)
	{
		ArrayList<DepNode> l = new ArrayList<DepNode>();
		for (DepNode c : node.children)
			if (c.position > node.position)
				l.add(c);
		int max = -1;
		DepNode maxNode = null;
		for (DepNode d : l)
			if (d.position > max)
			{
				max = d.position;
				maxNode = d;
			}
		return maxNode;
	}
	
	public String getRelativePosition(DepNode node, DepNode target)
	{
		if (node.position < target.position)
			return LEFT;
		else if (node.position == target.position)
			return ON;
		else
			return RIGHT;
	}
	/**
	 * Returns highest value: closest word to the left in dep.
	 */
	public DepNode getLeftSibling(DepNode node)
	{
		// Assumes the node has a parent, so calling this on the root throws NullPointerException.
		DepNode p = node.parents[0];
		int max = -1;
		DepNode maxn = null;
		for (DepNode n : p.children)
			if (n.position < node.position && n.position > max)
			{
				max = n.position;
				maxn = n;
			}
		return maxn;
	}
	public DepNode getRightSibling(DepNode node)
	{
		DepNode p = node.parents[0];
		int min = Integer.MAX_VALUE;
		DepNode minn = null;
		for (DepNode n : p.children)
			if (n.position > node.position && n.position < min)
			{
				min = n.position;
				minn = n;
			}
		return minn;
	}
	
	public int getDistance(DepNode from, DepNode to)
	{
		if (from == to)
			return 0;

		// find the ancestor
		DepNode a = findCommonAncestor(from, to);

		// find steps from the start node to the ancestor
		int out = 0;
		DepNode n = from;
		while (n != a)
		{
			out++;
			n = n.parents[0];
		}

		// find steps from the end node to the ancestor
		n = to;
		while (n != a)
		{
			out++;
			n = n.parents[0];
		}

		return out;
	}

	
	//--------------------------------------------------------------------
	// ALGORITHMS
	//--------------------------------------------------------------------
	
	public DepNode getClosestInSpan(DepNode from, ArrayList<DepNode> span)
	{
		int size = span.size();
		if (size == 0)
			throw new IllegalArgumentException("span is empty");
		else if (size == 1)
			return span.get(0);
		else
		{
			int minDist = Integer.MAX_VALUE;
			DepNode minNode = null;
			for (DepNode n: span)
			{
				int dist = getDistance(from, n);
				// Strict less-than keeps the first of equally close nodes.
				if (dist < minDist)
				{
					minDist = dist;
					minNode = n;
				}
			}
			return minNode;
		}
	}

	/**
	 * Find the highest node of the span in the tree or graph. If it is not unique,
	 * return the first one.
	 */
	public DepNode getHighest(ArrayList<DepNode> span)
	{
		int size = span.size();
		if (size == 0)
			throw new IllegalArgumentException("span is empty");
		else if (size == 1)
			return span.get(0);
		else
		{
			HashSet<DepNode> removed = new HashSet<DepNode>();
			// Quadratic in the span size; every node below another span node is marked as removed.
			for (DepNode n1 : span)
				for (DepNode n2 : span)
					if (n1 != n2)
						if (n1.isSameOrAncestorOf(n2))
							removed.add(n2);

			for (DepNode n : span)
				if (!removed.contains(n))
					return n;

			throw new RuntimeException("no highest node found");
		}
	}
}
