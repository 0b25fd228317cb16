/*
 * Renders a list of semantic nodes as bracketed strings in four formats: one string per event, two
 * flat trees and a nested tree. Token nodes are skipped at the top level, and every other node in
 * the list is cast to EventSemNode. The calls have side effects on their inputs: sortArgs reorders
 * event arguments by role id, flatTreeRepresentation2 strips a "#mark" from lemmas in place, and
 * deepTreeRepresentation removes nodes from the passed list. Parentheses in words become
 * -LRB-/-RRB- so they cannot break the bracket structure.
 */
package cylarel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class TKLinearizer
{
	/**
	 * For event "give.01" with args A0 "John Smith" and A1 "book(s)", this gives "(give.01 (A0
	 * John_Smith)(A1 book-LRB-s-RRB-))". The lemma and case are kept as they are.
	 */
	public static ArrayList<String> linearize1(ArrayList<SemNode> nodes)
	{
		ArrayList<String> out = new ArrayList<String>();
		
		for (SemNode n : nodes)
		{
			if (n instanceof TokenSemNode) continue;

			EventSemNode en = (EventSemNode) n;
			en.sortArgs();
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("(" + en.lemma + " ");
			
			for (ArgLink al : en.args)
			{
				String w = al.arg.getWord();
				w = w.replaceAll("\\(", "-LRB-");
				w = w.replaceAll("\\)", "-RRB-");
				w = w.replaceAll("\\s+", "_");
				sb.append("("  + al.rid + " " + w + ")");
			}
			
			sb.append(")");
			
			out.add(sb.toString());
		}
		
		return out;
	}
	
	public static String flatTreeRepresentation(ArrayList<SemNode> nodes)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("(PAS_flat ");
		
		for (SemNode n : nodes)
		{
			if (n instanceof TokenSemNode) continue;

			EventSemNode en = (EventSemNode) n;			
			en.sortArgs();
			
			// Events without arguments leave no trace in this output.
			if (en.args.size() == 0)
				continue;
			
			// Only the first dot followed by digits is removed, so "give.01" becomes "give".
			String l = en.lemma.replaceFirst("\\.[0-9]+"	, "");
			sb.append("(" + l  + " ");
			
			for (ArgLink al : en.args)
			{
				String w = al.arg.getWord();
				w = w.toLowerCase();
				w = w.replaceFirst("\\.[0-9]+"	, "");
				w = w.replaceAll("\\(", "-LRB-");
				w = w.replaceAll("\\)", "-RRB-");
				w = w.replaceAll("\\s+", "_");
				sb.append("(" + al.rid + " " + w + ")");
			}
			
			sb.append(")");
		}
	
		sb.append(")");
		
		String out = sb.toString();
		// When no event contributes, the trailing space is dropped, giving "(PAS_flat)".
		if (out.equals("(PAS_flat )"))
			return "(PAS_flat)";
		return sb.toString();
	}

	public static String flatTreeRepresentation2(ArrayList<SemNode> nodes)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("(PAS_flat2 ");
		
		for (SemNode n : nodes)
		{
			if (n instanceof TokenSemNode) continue;

			EventSemNode en = (EventSemNode) n;			
			// Arguments are not sorted here, so each side of the predicate keeps the event's
			// current argument order.
			if (en.args.size() == 0)
				continue;

			sb.append("(P ");
			// An argument is printed before the predicate only when its position is strictly
			// smaller, so one at the same position goes after it.
			int predPosition = en.n.position;
			
			// arguments before the predicate, then the predicate, then the rest
			for (ArgLink al : en.args)
			{
				if (al.arg.n.position >= predPosition) continue;
				String w = al.arg.getWord();
				w = w.toLowerCase();
				w = w.replaceFirst("\\.[0-9]+"	, "");
				w = w.replaceAll("\\(", "-LRB-");
				w = w.replaceAll("\\)", "-RRB-");
				w = w.replaceAll("\\s+", "_");
				// Everything from the first '#' onward is dropped from argument words.
				w = w.replaceAll("#.*", "");	
				sb.append("(" + al.rid + " " + w + ")");
			}
			
			String mark = null;
			// With lemma "run.02#neg" the output is "(PR#neg run)". en.lemma is overwritten
			// without the mark, so a later call on the same node emits no mark.
			int ix = en.lemma.lastIndexOf("#");
			if (ix != -1)
			{
				mark = en.lemma.substring(ix+1);
				en.lemma = en.lemma.substring(0, ix);
			}
			String l = en.lemma.replaceFirst("\\.[0-9]+"	, "");
			sb.append("(PR");
			if (mark != null)
				sb.append("#" + mark);
			sb.append(" " + l  + ")");
			
			for (ArgLink al : en.args)
			{
				if (al.arg.n.position < predPosition) continue;
				String w = al.arg.getWord();
				w = w.toLowerCase();
				w = w.replaceFirst("\\.[0-9]+"	, "");
				w = w.replaceAll("\\(", "-LRB-");
				w = w.replaceAll("\\)", "-RRB-");
				w = w.replaceAll("\\s+", "_");
				w = w.replaceAll("#.*", "");	
				sb.append("(" + al.rid + " " + w + ")");
			}
			
			sb.append(")");
		}
	
		sb.append(")");
		
		String out = sb.toString();
		if (out.equals("(PAS_flat2 )"))
			return "(PAS_flat2)";
		return sb.toString();
	}
	
	
	public static String deepTreeRepresentation(ArrayList<SemNode> nodes)
	{
		// Collects token nodes and every node that is some event's argument. What remains after
		// removal are the root events.
		HashSet<SemNode> toRemove = new HashSet<SemNode>();
		boolean events = false;

		// keep only events that are not an argument of another node
		Iterator<SemNode> it = nodes.iterator();
		while (it.hasNext()) {
			SemNode n = it.next();

			if (n instanceof TokenSemNode) {
				toRemove.add(n);
				continue;
			}

			EventSemNode en = (EventSemNode) n;
			events = true;
			en.sortArgs();

			for (ArgLink l : en.args) {
				toRemove.add(l.arg);
			}
		}

		// If events are given but none is left, every event is someone's argument, so there is no
		// root to start from.
		if (events && toRemove.containsAll(nodes))
			throw new RuntimeException("circular");

		// This changes the caller's list. The cast below expects only events to remain, so an
		// entity node that is not any event's argument would fail here.
		nodes.removeAll(toRemove);

		StringBuilder out = new StringBuilder();

		out.append("(PAs ");

		for (SemNode n : nodes) {
			visitEvent(out, (EventSemNode) n);
		}

		out.append(")");
		
		return out.toString();
	}

	/**
	 * A connective is appended only when the rid is longer than four characters, with one trailing
	 * underscore removed; for example, rid "ARGM-X" with conn "after_" gives "(ARGM-X-after ".
	 * Event arguments recurse through visitEvent, so nesting follows the argument links.
	 */
	private static void visitArgLink(StringBuilder sb, ArgLink al) {
		sb.append("(" + al.rid);
		if (al.rid.length() > 4 && al.conn != null && !al.conn.isEmpty())
		{
			String c = al.conn; c = c.replaceFirst("_$", "");
			sb.append("-" + c); 
		}
		sb.append(" ");
		if (al.arg instanceof TokenSemNode)
			visitToken(sb, (TokenSemNode) al.arg);
		else
			visitEvent(sb, (EventSemNode) al.arg);
		sb.append(")");
	}

	/**
	 * The word is lower-cased and trimmed, and each whitespace character becomes an underscore.
	 */
	private static void visitToken(StringBuilder sb, TokenSemNode node) {
		String w = node.getWord().toLowerCase();
		w = w.trim();
		w = w.replaceAll("\\s", "_");
		w = w.replaceAll("\\(", "-LRB-");
		w = w.replaceAll("\\)", "-RRB-");
		sb.append("(" + w + ")");
	}

	/**
	 * The lemma is written unchanged. Arguments keep the rid order set by sortArgs in
	 * deepTreeRepresentation.
	 */
	private static void visitEvent(StringBuilder sb, EventSemNode e) {
		sb.append("(P ");
		sb.append("(" + e.lemma + ")");
		for (ArgLink al : e.args) {
			visitArgLink(sb, al);
		}
		sb.append(")");
	}
}
