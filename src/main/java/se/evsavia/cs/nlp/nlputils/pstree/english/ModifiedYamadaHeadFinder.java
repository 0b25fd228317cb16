package se.evsavia.cs.nlp.nlputils.pstree.english;

import java.util.HashMap;
import java.util.List;

import se.evsavia.cs.nlp.nlputils.pstree.EmptyNode;
import se.evsavia.cs.nlp.nlputils.pstree.Node;
import se.evsavia.cs.nlp.nlputils.pstree.NonterminalNode;
import se.evsavia.cs.nlp.nlputils.pstree.TokenNode;

/**
 * Head rules for English Penn Treebank trees, after Collins and Yamada-Matsumoto. Each setter makes a
 * function word the head instead of its complement (all off by default): a coordinating conjunction
 * between conjuncts, infinitival "to" in VP, the possessive in NP, the preposition in PP, the
 * subordinator (IN) in SBAR and the wh-phrase in SBAR. Empty elements and punctuation are never heads
 * unless nothing else is there.
 */
public class ModifiedYamadaHeadFinder {

	/**
	 * Phrase label, then passes separated by "/": L or R searches left-to-right or right-to-left for
	 * each category in turn; l or r takes the first child, in that direction, of any category listed.
	 * If no pass finds a head, the first child in the first pass's direction is taken; unlisted
	 * phrases take their first child.
	 */
	private static final String[] TABLE = {
		"ADJP L NNS QP NN $ ADVP JJ VBN VBG ADJP JJR NP JJS DT FW RBR RBS SBAR RB",
		"ADVP R RB RBR RBS FW ADVP TO CD JJR JJ IN NP JJS NN",
		"CONJP R CC RB IN", "FRAG R", "LST R LS", "UCP R", "PRT R RP",
		"NAC L NN NNS NNP NNPS NP NAC EX $ CD QP PRP VBG JJ JJS JJR ADJP FW",
		"NP r NN NNP NNPS NNS NX POS JJR/L NP/r $ ADJP PRN/r CD/r JJ JJS RB QP",
		"PP R IN TO VBG VBN RP FW",
		"QP L $ IN NNS NN JJ RB DT CD NCD QP JJR JJS",
		"RRC R VP NP ADVP ADJP PP",
		"S L TO IN VP S SBAR ADJP UCP NP",
		"SBAR L WHNP WHPP WHADVP WHADJP IN DT S SQ SINV SBAR FRAG",
		"SBARQ L SQ S SINV SBARQ FRAG",
		"SINV L VBZ VBD VBP VB MD VP S SINV ADJP NP",
		"SQ L VBZ VBD VBP VB MD VP SQ",
		"VP L TO VBD VBN MD VBZ VB VBG VBP VP ADJP NN NNS NP",
		"WHADJP L CC WRB JJ ADJP", "WHADVP R CC WRB",
		"WHNP L WDT WP WP$ WHADJP WHPP WHNP", "WHPP R IN TO FW" };

	private static final HashMap<String, String> RULES = new HashMap<String, String>();
	static {
		for (String r : TABLE)
			RULES.put(r.substring(0, r.indexOf(' ')), r.substring(r.indexOf(' ') + 1));
	}

	/**
	 * All callers of instance() share one object, so a setter changes head finding for all of
	 * them.
	 */
	private static final ModifiedYamadaHeadFinder INSTANCE = new ModifiedYamadaHeadFinder();

	private boolean conjAsHead, imAsHead, posAsHead, prepAsHead, subAsHead, whAsHead;

	private ModifiedYamadaHeadFinder() {
	}

	public static ModifiedYamadaHeadFinder instance() {
		return INSTANCE;
	}

	public void setConjAsHead(boolean b) {
		conjAsHead = b;
	}

	public void setIMAsHead(boolean b) {
		imAsHead = b;
	}

	public void setPosAsHead(boolean b) {
		posAsHead = b;
	}

	public void setPrepAsHead(boolean b) {
		prepAsHead = b;
	}

	public void setSubAsHead(boolean b) {
		subAsHead = b;
	}

	public void setWhAsHead(boolean b) {
		whAsHead = b;
	}

	/** Index of the head child of n, -1 if it has no children. */
	public int findHead(NonterminalNode n) {
		List<Node> cs = n.getChildren();
		String p = category(n);
		if (conjAsHead)
			for (int i = 1; i < cs.size() - 1; i++)
				if (category(cs.get(i)).matches("CC|CONJP"))
					return i;
		// An unlisted phrase gets rule "L" with no categories, so only the fallback below runs.
		String rule = RULES.containsKey(p) ? RULES.get(p) : "L";
		// "NP r ... JJR/L NP/r ..." splits into the passes "r NN ... JJR", "L NP" and so on; an NP
		// over DT JJ NN takes NN, index 2, in the first pass.
		for (String pass : rule.split("/")) {
			String[] cats = pass.split(" ");
			// equalsIgnoreCase makes both R and r run right to left.
			boolean right = cats[0].equalsIgnoreCase("R");
			// Lower case puts child order first, upper case category order: over NNS NN, "l NN
			// NNS" takes index 0 and "L NN NNS" takes index 1.
			if (cats[0].equals("l") || cats[0].equals("r")) {
				for (int k = 0; k < cs.size(); k++) {
					int i = right ? cs.size() - 1 - k : k;
					String c = category(cs.get(i));
					for (int j = 1; j < cats.length; j++)
						if (c.equals(cats[j]) && !excluded(p, c))
							return i;
				}
			} else
				for (int j = 1; j < cats.length; j++)
					for (int k = 0; k < cs.size(); k++) {
						int i = right ? cs.size() - 1 - k : k;
						// Exclusion depends on parent and child: with the defaults, an SBAR over
						// WHNP IN S skips WHNP and IN and takes S.
						if (category(cs.get(i)).equals(cats[j]) && !excluded(p, cats[j]))
							return i;
					}
		}
		// The fallback keeps the first pass's direction.
		boolean right = rule.charAt(0) == 'R' || rule.charAt(0) == 'r';
		for (int k = 0; k < cs.size(); k++) {
			int i = right ? cs.size() - 1 - k : k;
			if (!excluded(p, category(cs.get(i))))
				return i;
		}
		// When every child is excluded, the end child in that direction is taken anyway.
		return right ? cs.size() - 1 : 0;
	}

	/** Whether child category c may not head a p phrase under the current settings. */
	private boolean excluded(String p, String c) {
		// Always excluded: -NONE-, tags made only of the characters . , : ` ' ( ), and -LRB- or
		// -RRB-.
		return c.matches("-NONE-|[.,:`'()]+|-[LR]RB-") || !imAsHead && p.equals("VP") && c.equals("TO")
				|| !posAsHead && p.equals("NP") && c.equals("POS")
				|| !prepAsHead && p.matches("PP|WHPP") && c.matches("IN|TO")
				|| !subAsHead && p.equals("SBAR") && c.equals("IN")
				|| !whAsHead && p.equals("SBAR") && c.startsWith("WH");
	}

	/** Phrase label without function tags and indices, POS tag of a token, -NONE- for an empty element. */
	private static String category(Node n) {
		if (n instanceof EmptyNode)
			return "-NONE-";
		if (n instanceof TokenNode)
			return ((TokenNode) n).getPos() == null ? "" : ((TokenNode) n).getPos();
		// "-NONE-" and "-LRB-" stay whole thanks to the lookbehind; "NP-SBJ-1#x" gives "NP", so
		// unlike the stripped bracketing, "#" parts are cut too.
		return n.getLabel().replaceFirst("(?<=.)[-=].*", "");
	}
}
