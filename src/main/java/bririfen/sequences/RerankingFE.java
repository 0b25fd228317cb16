/*
 * Builds sparse feature vectors for reranking a candidate set of opinion expressions in one
 * sentence. extractFeatures clears the vector, stores the base model score at key 1, then adds
 * groups of features chosen by the constructor flags and two constants. Every other feature is a
 * string hashed to a long key by hash() and written with putFeature. Pairs of expressions are
 * related through the dependency tree: findClosestNodes picks the token pair with the shortest
 * path (via findCommonAncestor), and depPath renders that path's relation labels.
 * extractSourceFeatures and extractPolarityFeatures are separate public entry points that also
 * read the Candidate's source and polarity fields.
 */
package bririfen.sequences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bririfen.io.MPQAExpression;

import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.annotations.Span;
import se.evsavia.cs.nlp.nlputils.core.DoubleIntPair;
import se.evsavia.cs.nlp.nlputils.core.IntObjPair;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.ml_long.SparseVector;
import se.evsavia.cs.nlp.nlputils.ml_long.SymbolEncoder;

/**
 * Only the four flags are instance state; the encoder and debug flag are static and shared by
 * every instance.
 */
public class RerankingFE implements Serializable {
	private static final long serialVersionUID = 0L;

	/**
	 * Each flag switches one feature group on in extractFeatures; toString reports them in
	 * constructor order.
	 */
	private boolean useBigrams, useSyntax, useSpans, useSemantics;

	public RerankingFE(boolean useBigrams, boolean useSyntax, boolean useSpans, boolean useSemantics) {
		this.useBigrams = useBigrams;
		this.useSyntax = useSyntax;
		this.useSpans = useSpans;
		this.useSemantics = useSemantics;
	}
	/**
	 * Constants, not flags: the inside-token count is added for every candidate, while the
	 * connective features are never added by extractFeatures.
	 */
	private static final boolean COUNT_INSIDE = true;
	private static final boolean USE_DISC_CONN = false;
	
	/**
	 * The vector is cleared first so one SparseVector can be reused across candidates; the base
	 * score goes straight to key 1, the index the static block reserves in enc.
	 */
	public void extractFeatures(Candidate candidate, double baseScore, SparseVector sv) {
		sv.clear();
		sv.put(1L, baseScore);
		if (useBigrams) {
			extractBigrams(candidate, sv);
		}
		if (useSyntax) {
			extractPaths(candidate, sv);
		}
		if (useSpans) {
			extractSpanFeatures(candidate, sv);
		}
		if (useSemantics) {
			extractSemPaths(candidate, sv);
		}
		if(COUNT_INSIDE){
			countInsideTokens(candidate, sv);
		}
		if(USE_DISC_CONN){
			extractDiscConnFeatures(candidate, sv);
		}
	}
	/**
	 * String.matches needs a whole-string match, so only types exactly "ds" or "es" count.
	 * Example: a 3-token ds and a 2-token es plus any os give a feature value of 5, not 1.
	 */
	private void countInsideTokens(Candidate c, SparseVector sv){
		int nInside = 0;
    	for(MPQAExpression ex : c.mpqaSentence.exprs){
    		if(ex.type.matches("ds|es")){
    			nInside+=ex.span.size();
    		}
    	}
    	putFeature("N_INSIDE_TOKENS", sv, nInside);
	}
	private void countInsideTokensPol(Candidate c, SparseVector sv){
		int nInsidePos = 0;
		int nInsideNeg = 0;
		int nInsideNeu = 0;
    	for(MPQAExpression ex : c.mpqaSentence.exprs){
    		if(ex.polarity!=null){
	    		if(ex.polarity.startsWith("p")){
	    			nInsidePos+=ex.span.size();
	    		}else if(ex.polarity.startsWith("neg")){
	    			nInsideNeg+=ex.span.size();
	    		}else if(ex.polarity.startsWith("neu")){
	    			nInsideNeu+=ex.span.size();
	    		}
    		}
    	}
    	if(nInsidePos>0){
    		putFeature("N_INSIDE_POS", sv, nInsidePos);
    	}
    	if(nInsideNeg>0){
    		putFeature("N_INSIDE_NEG", sv, nInsideNeg);
    	}
    	if(nInsideNeu>0){
    		putFeature("N_INSIDE_NEU", sv, nInsideNeu);
    	}
	}

	/**
	 * Loops over unordered pairs (j starts at i+1), so each pair of expressions yields one set of
	 * features, with s1 always earlier in the list.
	 */
	public void extractSourceFeatures(Candidate c, SparseVector sv) {
		ArrayList<MPQAExpression> el = c.mpqaSentence.exprs;
		DepGraph dg = c.mpqaSentence.dg;
		putFeature("srcBase", sv, c.baseSrcScore);
		for(int i=0;i<el.size();i++){
			MPQAExpression s1 = el.get(i);
			for(int j=i+1;j<el.size();j++){
				if(i==j) continue;
				MPQAExpression s2 = el.get(j);
				// ns holds the closest token of s1, the closest token of s2 and their common
				// ancestor, in that order.
				DepNode[] ns = findClosestNodes(s1, s2, dg);
				String depPath = depPath(ns[0], ns[1], ns[2]);
				
				String shFeature = s1.type+":"+s2.type;
				shFeature = "shs:"+sharedSource(c, i, j)+":" + shFeature;
				putFeature(shFeature, sv);
				
				String w1 = c.isWriter[i] ? "t" : "f";
				String w2 = c.isWriter[j] ? "t" : "f";

				String i1 = c.isImplicit[i] ? "t" : "f";
				String i2 = c.isImplicit[j] ? "t" : "f";

				// A srcIndex above 0 is taken as a token index into dg.nodes; 0 or below means no
				// explicit source token.
				String n1 = c.srcIndex[i] > 0 ? "t" : "f";
				String n2 = c.srcIndex[j] > 0 ? "t" : "f";
						
				String srcFlagsFeature = "src:" + s1.type + ":" + depPath + ":" + s2.type;
				// Six t/f letters follow in the order writer, implicit, explicit-token for i then
				// j; e.g. writer i and explicit-source j give "tffff t" without the space, i.e.
				// "tfffft".
				srcFlagsFeature += w1 + w2 + i1 + i2 + n1 + n2;
				putFeature(srcFlagsFeature, sv);

				String htpFeature = "src2:" + s1.type + ":" + depPath + ":" + s2.type;
				htpFeature += getSourceString(c, i, dg) + ":" + getSourceString(c, j, dg);
				putFeature(htpFeature, sv);
			}
		}

		HashMap<DepNode, MPQAExpression> nodeToExpr = new HashMap<DepNode, MPQAExpression>();
		for(MPQAExpression ex : c.mpqaSentence.exprs){
			for(DepNode n : ex.span){
				nodeToExpr.put(n, ex);
			}
		}
	}
	public static boolean debug = false;
	
	/**
	 * Visits ordered pairs (both (i,j) and (j,i)), so pair and lexical features are written once
	 * from each side. Any expression other than type "os" must carry a polarity or a
	 * RuntimeException is thrown.
	 */
	public void extractPolarityFeatures(Candidate c, SparseVector sv) {
		ArrayList<MPQAExpression> el = c.mpqaSentence.exprs;
		DepGraph dg = c.mpqaSentence.dg;
		putFeature("polBase", sv, c.basePolScore);
		int nop = 0;
		for(MPQAExpression e : el){
			if(!e.type.equals("os")){
				nop++;
			}
		}
		if(debug){
			System.out.println("Expressions:");
			System.out.println(el);
		}
		// Maps each token to the expression whose span holds it; where spans overlap, the
		// expression later in the list wins.
		HashMap<DepNode, MPQAExpression> inverse = new HashMap<DepNode, MPQAExpression>();
		for(MPQAExpression expr : c.mpqaSentence.exprs){
			for(DepNode n : expr.span){
				inverse.put(n, expr);
			}
		}
		for(int i=0;i<el.size();i++){
			MPQAExpression s1 = el.get(i);
			String pol1 = s1.polarity;
			if(pol1==null && !s1.type.equals("os")) throw new RuntimeException("no polarity assigned");
			for(int j=0;j<el.size();j++){
				if(i==j) continue;
				MPQAExpression s2 = el.get(j);
				String pol2 = s2.polarity;
				if(pol2==null && !s2.type.equals("os")) throw new RuntimeException("no polarity assigned");
				// Only os expressions can still have a null polarity here; pairs involving them
				// are skipped.
				if(pol1==null || pol2==null){
					continue;
				}
				
				DepNode[] ns = findClosestNodes(s1, s2, dg);
				String depPath = depPath(ns[0], ns[1], ns[2]);

				String pairF = "polp:"+pol1+":"+pol2;
				putFeature(pairF, sv);
				
				String polPathF = "polpath:"+pol1+":"+depPath+":"+pol2;
				putFeature(polPathF, sv);
				
				// dominance features (simple)
				if (ns[0]==ns[2]) {
					// check that every node in between belongs to s1 or s2
					boolean foundIntervening = false;
					// Here s1's closest token is the common ancestor, so s1 dominates s2. The walk
					// climbs from the parent of s2's token up to that ancestor; any node in
					// neither span, including tokens outside every expression, blocks the feature.
					// Example: said (s1) -> think (no expression) -> great (s2) finds think and
					// adds no pdom feature.
					for (DepNode n = ns[1].parents[0]; n != ns[0]; n = n.parents[0]) {
						MPQAExpression intExpr = inverse.get(n);
						if (intExpr != s1 && intExpr != s2) {
							foundIntervening = true;
							break;
						}
					}
					if (!foundIntervening) {
						putFeature("pdom:"+pol1+"->"+pol2, sv);
						putFeature("pdom:"+pol1+"/"+ns[0].word.toLowerCase()+"->"+pol2, sv);
						putFeature("pdom:"+pol1+"->"+pol2+"/"+ns[1].word.toLowerCase(), sv);
						putFeature("pdom:"+pol1+"/"+ns[0].word.toLowerCase()+"->"+pol2+"/"+ns[1].word.toLowerCase(), sv);
					}
				} else if (ns[1] == ns[2]) {
					boolean foundIntervening = false;
					// Mirror case: s2's token is the ancestor, so features are written with pol2
					// as the dominating side.
					for (DepNode n = ns[0].parents[0]; n != ns[1]; n = n.parents[0]) {
						MPQAExpression intExpr = inverse.get(n);
						if (intExpr != s1 && intExpr != s2) {
							foundIntervening = true;
							break;
						}
					}
					if (!foundIntervening) {
						putFeature("pdom:"+pol2+"->"+pol1, sv);
						putFeature("pdom:"+pol2+"/"+ns[1].word.toLowerCase()+"->"+pol1, sv);
						putFeature("pdom:"+pol2+"->"+pol1+"/"+ns[0].word.toLowerCase(), sv);
						putFeature("pdom:"+pol2+"/"+ns[1].word.toLowerCase()+"->"+pol1+"/"+ns[0].word.toLowerCase(), sv);
					}
				}
				
				// lexical polarity
				String polLex = "pollex:"+pol1+"/"+ns[0].word.toLowerCase()
					+":"+pol2+"/"+ns[1].word.toLowerCase();
				// Added for every pair with both polarities, whether or not either side dominates.
				putFeature(polLex,sv);
			}
		}
	}
	
	/**
	 * Priority is writer "W", then implicit "I", then the lowercased source word, else "E".
	 */
	private String getSourceString(Candidate c, int i, DepGraph dg) {
		if (c.isWriter[i])
			return "W";
		if (c.isImplicit[i])
			return "I";
		if (c.srcIndex[i] > 0) {
			return dg.nodes[c.srcIndex[i]].word.toLowerCase();
		}
		return "E";
	}
	/**
	 * Decided by i's source kind only: a writer i shares only with a writer j, and explicit
	 * sources must have the same token index (e.g. 4 and 4 gives true). Two candidates with no
	 * source at all give false.
	 */
	private boolean sharedSource(Candidate c,int i, int j) {
		if (c.isWriter[i])
			return c.isWriter[j];
		if (c.isImplicit[i])
			return c.isImplicit[j];
		if (c.srcIndex[i] > 0)
			return c.srcIndex[i] == c.srcIndex[j];
		return false;
	}

	/**
	 * Types are put in string order so (ds, es) and (es, ds) build the same key "BG2:ds_es";
	 * ordered pairs mean each unordered pair reaches sv.put twice with that key.
	 */
	private static void extractBigrams(Candidate c, SparseVector sv) {
		ArrayList<MPQAExpression> el = c.mpqaSentence.exprs;
		for(int i=0;i<el.size();i++){
			for(int j=0;j<el.size();j++){
				if(i==j) continue;
				MPQAExpression s1 = el.get(i);
				MPQAExpression s2 = el.get(j);
				String bigram;
				if(s1.type.compareTo(s2.type)<0){
					bigram = s1.type+"_"+s2.type;
				}else{
					bigram = s2.type+"_"+s1.type;
				}
				sv.put(hash("BG2:"+bigram), 1);
			}
		}
	}

	private static void extractUnigrams(Candidate c, SparseVector sv) {
		for(MPQAExpression s : c.mpqaSentence.exprs){
			String unigram = "UG2";
			sv.put(hash(unigram), 1);
		}
	}

	/**
	 * Follows only the first parent of each node. First records the step count from n1 to each of
	 * its ancestors (n1 itself at 0), then climbs from n2 until it meets one; the result is the
	 * total edge count and the meeting node. Example: n1 two steps and n2 one step below a shared
	 * node gives (3, that node). Throws if the two chains never meet.
	 */
	private static IntObjPair<DepNode> findCommonAncestor(DepNode n1,DepNode n2){
		HashMap<DepNode,Integer> m = new HashMap<DepNode,Integer>();
		int steps = 0;
		while (true) {
			m.put(n1, steps);
			if(n1.parents.length==0) break;
			n1 = n1.parents[0];
			steps++;
		}
		steps = 0;
		while (true) {
			Integer otherSteps = m.get(n2);
			if(otherSteps!=null) return new IntObjPair<DepNode>(otherSteps+steps, n2);
			if(n2.parents.length==0) break;
			n2 = n2.parents[0];
			steps++;
		}
		throw new RuntimeException("coulnd't find ancestor");
	}

	/**
	 * Tries every token pair across the two spans; the strict < keeps the first pair found among
	 * ties, in span order.
	 */
	private static DepNode[] findClosestNodes(MPQAExpression s1, MPQAExpression s2, DepGraph dg) {
		int minLength = Integer.MAX_VALUE;
		DepNode bestN1 = null;
		DepNode bestN2 = null;
		DepNode bestAnc = null;
		for(DepNode n1 : s1.span){
			for(DepNode n2 : s2.span){
				IntObjPair<DepNode> p = findCommonAncestor(n1, n2);
				if(p.left<minLength){
					minLength = p.left;
					bestAnc = p.right;
					bestN1 = n1;
					bestN2 = n2;
				}
			}
		}
		return new DepNode[]{bestN1,bestN2,bestAnc};
	}

	/**
	 * Labels from n1 up to (not including) the ancestor, a "|", then labels from n2 up. Example:
	 * n1 an nsubj child of the ancestor and n2 the ancestor itself give "nsubj_|".
	 */
	private static String depPath(DepNode n1,DepNode n2,DepNode ancestor){
		StringBuilder sb = new StringBuilder();
		while(n1!=ancestor){
			sb.append(n1.relations[0]+"_");
			n1 = n1.parents[0];
		}
		sb.append("|");
		while(n2!=ancestor){
			sb.append(n2.relations[0]+"_");
			n2 = n2.parents[0];
		}
		return sb.toString();
	}

	/**
	 * Unordered pairs as in extractSourceFeatures, so the path always reads from the earlier
	 * expression to the later one.
	 */
	private static void extractPaths(Candidate c, SparseVector sv) {
		ArrayList<MPQAExpression> el = c.mpqaSentence.exprs;
		DepGraph dg = c.mpqaSentence.dg;
		for(int i=0;i<el.size();i++){
			MPQAExpression s1 = el.get(i);
			for(int j=i+1;j<el.size();j++){
				MPQAExpression s2 = el.get(j);
				DepNode[] ns = findClosestNodes(s1, s2, dg);
				String depPath = depPath(ns[0], ns[1], ns[2]);
				String depPathFeature = "p:"+s1.type+"-"+depPath+"-"+s2.type;
				putFeature(depPathFeature, sv);
				
				String depPathWordFeature = "pw:"+s1.type+"|"+ns[0].word.toLowerCase()
					+"|"+depPath+"|"+ns[1].word.toLowerCase()+"|"+s2.type;
				putFeature(depPathWordFeature, sv);
				
				String dominanceFeature = null;
				// The dominance feature names the expression holding the ancestor first; if both
				// closest tokens are the ancestor, the first branch is taken.
				if(ns[2]==ns[0]){
					dominanceFeature = "dom_w:"+s1.type+"/"+ns[0].word.toLowerCase()
						+"->"+s2.type+"/"+ns[1].word.toLowerCase();
				}else if(ns[2]==ns[1]){
					dominanceFeature = "dom_w:"+s2.type+"/"+ns[1].word.toLowerCase()
						+"->"+s1.type+"/"+ns[0].word.toLowerCase();
				}
				if(dominanceFeature!=null){
					putFeature(dominanceFeature, sv);
				}
			}
		}
	}

	/**
	 * Takes the first and last elements of each span, so every span must be non-empty or get(0)
	 * throws.
	 */
	private static void extractSpanFeatures(Candidate c, SparseVector sv) {
		for(MPQAExpression ex : c.mpqaSentence.exprs){
			ArrayList<DepNode> ns = ex.span;
			String startWord = ns.get(0).word.toLowerCase();
			String endWord = ns.get(ns.size()-1).word.toLowerCase();
			putFeature("st:"+ex.type+":"+startWord, sv);
			putFeature("en:"+ex.type+":"+endWord, sv);
			putFeature("st_en:"+ex.type+":"+startWord+":"+endWord, sv);
		}
	}
	
	/**
	 * For each predicate, only the first expression whose span contains the predicate token is
	 * used (the break at the end). Argument-label features use the first expression containing
	 * each argument token.
	 */
	private static void extractSemPaths(Candidate c, SparseVector sv) {
		HashMap<DepNode, MPQAExpression> nodeToExpr = new HashMap<DepNode, MPQAExpression>();
		for(MPQAExpression ex : c.mpqaSentence.exprs){
			for(DepNode n : ex.span){
				nodeToExpr.put(n, ex);
			}
		}
		for(PAStructure pa : c.mpqaSentence.pas){
			int predPosition = pa.pred.position - 1;
			for(MPQAExpression s : c.mpqaSentence.exprs){
				if(s.span.contains(pa.pred)){
					putFeature("prd:"+s.type+":"+pa.lemma, sv);
					for (int i = 0; i < pa.argLabels.size(); i++) {
						// put predicate + argument structure
						String al = pa.argLabels.get(i);
						putFeature("prd_al:"+s.type+":"+pa.lemma+":"+al,sv);

						// put predicate + argument + MPQA label
						DepNode arg = pa.args.get(i);
						for(MPQAExpression s2 : c.mpqaSentence.exprs){
							if(s2.span.contains(arg)){
								putFeature("prd_al_l:"+s.type+":"+al+":"+s2.type,sv);
								break;
							}
						}
					}
					for(MPQAExpression s2 : c.mpqaSentence.exprs){
						if(s == s2) continue;
						DepNode[] ns = findClosestNodes(s, s2, c.mpqaSentence.dg);
						DepNode n1 = ns[0]; // n1 is from s
						DepNode n2 = ns[1]; // n2 is from s2
						DepNode anc = ns[2];
						
						// prd_al + MPQA label of "other" node
						int ix;
						// Climbs from s2's token toward the ancestor until it reaches a node
						// listed as an argument of this predicate; the ancestor itself is checked
						// last. Stepping onto a third expression breaks before ix is recomputed,
						// so ix stays -1 and the pair is skipped.
						for(ix = pa.args.indexOf(n2); ix==-1 && n2 != anc; ix = pa.args.indexOf(n2)){
							n2 = n2.parents[0];
							MPQAExpression s_n2 = nodeToExpr.get(n2);
							if(s_n2!=null && s_n2!=s && s_n2!=s2) break;
						}
						// The s1 side must also reach the ancestor without crossing a third
						// expression, or the match found above is discarded.
						while(n1 != anc){
							n1 = n1.parents[0];
							MPQAExpression s_n1 = nodeToExpr.get(n1);
							if(s_n1!=null && s_n1!=s && s_n1!=s2){
								ix = -1;
								break;
							}
						}
						if(ix==-1) continue;
						String al = pa.argLabels.get(ix);
						putFeature("prd_al2_l:"+s.type+":"+al+":"+s2.type,sv);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Needs discConns set, else IllegalArgumentException. Expressions must be listed in token
	 * order without overlap, since adjacent ones are checked for connectives between them.
	 */
	private void extractDiscConnFeatures(Candidate c, SparseVector sv){
		if(c.mpqaSentence.discConns == null){
			throw new IllegalArgumentException("No connectives!");
		}
		HashMap<DepNode,String> nodeToSense = new HashMap<DepNode, String>();
		for(Span sp : c.mpqaSentence.discConns){
			// Span token indices are taken as 0-based with an exclusive end and shifted by one
			// into dg.nodes; e.g. tokenStart 2 and tokenEnd 4 mark nodes 3 and 4.
			for(int i=sp.tokenStart;i<sp.tokenEnd;i++){
				nodeToSense.put(c.mpqaSentence.dg.nodes[i+1], sp.label);
			}
		}
		
		ArrayList<MPQAExpression> el = c.mpqaSentence.exprs;
		DepGraph dg = c.mpqaSentence.dg;
		boolean found = false;
		for(int i=0;i<el.size();i++){
			MPQAExpression s1 = el.get(i);
			String pol1 = s1.polarity;
			if(pol1==null && !s1.type.equals("os")) throw new RuntimeException("no polarity assigned");
			for(int j=0;j<el.size();j++){
				if(i==j) continue;
				MPQAExpression s2 = el.get(j);
				String pol2 = s2.polarity;
				if(pol2==null && !s2.type.equals("os")) throw new RuntimeException("no polarity assigned");
				DepNode[] ns = findClosestNodes(s1, s2, dg);
				String lm0 = ns[0].lemma.toLowerCase();
				String lm1 = ns[1].lemma.toLowerCase();
				
				// first check intervening nodes
				if(j==i+1){
					DepNode r1 = s1.span.get(s1.span.size()-1);
					DepNode l2 = s2.span.get(0);
					if(l2.position<=r1.position){
						throw new RuntimeException("!!!");
					}
					for(int k=r1.position+1;k<l2.position;k++){
						DepNode n = dg.nodes[k];
						String sense = nodeToSense.get(n);
						if(sense!=null){
							String senseF = "dc_sense_betw:"+s1.type+"/"+sense+"/"+s2.type;
							putFeature(senseF, sv);
							String polSenseBetween = "dc_pol_sense_betw:"+pol1+"/"+sense+"/"+pol2;
							putFeature(polSenseBetween, sv);
							String polTypeSenseBetween = "dc_pol_type_sense_betw:"+pol1+"/"+sense+"/"+pol2
								+"/"+s1.type+"/"+s2.type;
							putFeature(polTypeSenseBetween, sv);
							found = false;
						}
					}
				}
				
				// Climbs from s1's closest token, excluding it, to the ancestor; when the loop
				// ends n is the ancestor, so the ancestor is checked too.
				DepNode n = ns[0];
				if(n != ns[2]){ // 0 not parent
					
					for(n = n.parents[0]; n != ns[2]; n = n.parents[0]){
						String sense = nodeToSense.get(n);
						// discconn present
						if(sense!=null){
							putFeature("edct:"+s1.type+"/"+s2.type+"/"+sense, sv);
							putFeature("pdcp:"+pol1+"/"+pol2+"/"+sense, sv);
							putFeature("edctw:"+s1.type+"/"+s2.type+"/"+sense+"/"+n.word.toLowerCase(), sv);
							putFeature("pdcpw:"+pol1+"/"+pol2+"/"+sense+"/"+n.word.toLowerCase(), sv);
							putFeature("epdcpw:"+s1.type+"/"+pol1+"/"+s2.type+"/"+pol2+"/"+sense+"/"+n.word.toLowerCase(), sv);
							putFeature("pdcplex:"+pol1+"/"+pol2+"/"+sense+"/"+lm0+"/"+lm1, sv);
							putFeature("pdcpwlex:"+pol1+"/"+pol2+"/"+sense+"/"+n.word.toLowerCase()+"/"+lm0+"/"+lm1, sv);
							found = true;
						}
					}
					String sense = nodeToSense.get(n);
					if(sense!=null){
						putFeature("edct:"+s1.type+"/"+s2.type+"/"+sense, sv);
						putFeature("pdcp:"+pol1+"/"+pol2+"/"+sense, sv);
						putFeature("edctw:"+s1.type+"/"+s2.type+"/"+sense+"/"+n.word.toLowerCase(), sv);
						putFeature("pdcpw:"+pol1+"/"+pol2+"/"+sense+"/"+n.word.toLowerCase(), sv);
						putFeature("epdcpw:"+s1.type+"/"+pol1+"/"+s2.type+"/"+pol2+"/"+sense+"/"+n.word.toLowerCase(), sv);
						putFeature("pdcplex:"+pol1+"/"+pol2+"/"+sense+"/"+lm0+"/"+lm1, sv);
						putFeature("pdcpwlex:"+pol1+"/"+pol2+"/"+sense+n.word.toLowerCase()+"/"+lm0+"/"+lm1,sv);
						found = true;
					}
				}
				// The s2 side stops before the ancestor.
				n = ns[1];
				if(n!=ns[2]){ // 1 not parent of 0 in dep tree
					for(n=n.parents[0];n!=ns[2];n=n.parents[0]){
						String sense = nodeToSense.get(n);
						// discconn present
						if(sense!=null){
							putFeature("edct:"+s1.type+"/"+s2.type+"/"+sense, sv);
							putFeature("pdcp:"+pol1+"/"+pol2+"/"+sense, sv);
							putFeature("edctw:"+s1.type+"/"+s2.type+"/"+sense+"/"+n.word.toLowerCase(), sv);
							putFeature("pdcpw:"+pol1+"/"+pol2+"/"+sense+"/"+n.word.toLowerCase(), sv);
							putFeature("epdcpw:"+s1.type+"/"+pol1+"/"+s2.type+"/"+pol2+"/"+sense+"/"+n.word.toLowerCase(), sv);
							putFeature("pdcplex:"+pol1+"/"+pol2+"/"+sense+"/"+lm0+"/"+lm1, sv);
							putFeature("pdcpwlex:"+pol1+"/"+pol2+"/"+sense+n.word.toLowerCase()+"/"+lm0+"/"+lm1, sv);
							found = true;
						}
					}
				}
			}
		}
		// Resets the shared static flag, so debug printing ends after one call.
		debug = false;
	}

	/**
	 * Used only to reserve and name index 1; the static block fails class loading if "(base model
	 * score)" does not get code 1.
	 */
	private static SymbolEncoder enc = new SymbolEncoder();
	static {
		if (enc.encode("(base model score)") != 1) {
			throw new RuntimeException("!!!");
		}
	}
	/**
	 * Binary feature: always writes value 1 under the hashed key; in debug mode the string is
	 * printed first.
	 */
	private static void putFeature(String f, SparseVector sv){
		if(debug){
			System.out.println(f+": 1.0");
		}
		sv.put(hash(f), 1);
	}
	private static void putFeature(String f, SparseVector sv, double val){
		if(debug){
			System.out.println(f+": "+val);
		}
		sv.put(hash(f), val);
	}

	/**
	 * Feature keys are hashed longs, so no maximum is kept; this always throws.
	 */
	public static long getMaxFeatureIndex() {
		throw new IllegalStateException("illegal");
	}

	/**
	 * Indices are named through enc's inverse table, which names only the base score (index 1);
	 * other features are hashed, not encoded, so their index is printed instead.
	 */
	public static void printProminentFeatures(List<DoubleIntPair> l) {
		// Ranks are printed from 1 in list order, next to each pair's double value.
		int index = 0;
		ArrayList<String> encInv = enc.inverse();
		for (DoubleIntPair p : l) {
			index++;
			System.out.println(index + ":\t" + p.left + "\t" + (p.right >= 0 && p.right < encInv.size() ? encInv.get(p.right) : p.right));
		}
	}

	/**
	 * Mixes each character in with add, shift and xor steps, then a final three-step mix; long
	 * arithmetic wraps on overflow, so keys can be negative.
	 */
	private static long hash(String s) {
		long hash = 0L;

		int l = s.length();

		for (int i = 0; i < l; i++) {
			hash += s.charAt(i);
			hash += hash << 10;
			hash ^= hash >> 6;
		}

		hash += hash << 3;
		hash ^= hash >> 11;
		hash += hash << 15;

		return hash;
	}

	@Override
	public String toString() {
		// For example "FE:true/false/true/false"; the two constants are not included.
		return "FE:"+useBigrams+"/"+useSyntax
			+"/"+useSpans+"/"+useSemantics;
	}
}
