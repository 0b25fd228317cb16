/*
 * Turns an annotated expression and its sentence into classifier features for that expression. The
 * constructor resolves each feature name to an index once. extractFeatures then finds the
 * expression's highest dependency node through EnglishFeatures and writes several kinds of values
 * into the FeatureList: the node's word, lemma and POS, its voice, subcategorisation and
 * dependents, the expression type, its parent and relation, and the types of expressions above it
 * in the tree.
 */
package bririfen.locallink;

import java.util.HashSet;

import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;

import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.core.SetMap;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureDeclaration;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureExtractor;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureList;

public class ExprFeatureExtractor extends FeatureExtractor<Pair<MPQAExpression, MPQASentence>> {

	private static final long serialVersionUID = 0L;

	int P_EXPR_HEAD;
	int P_EXPR_HEAD_LEMMA;
	int P_EXPR_HEAD_POS;
	int P_VOICE;
	int P_DEP_SUBCAT;

	int P_DEPS;

	int P_EXPRTYPE;

	int P_PARENT_WORD;
	int P_PARENT_POS;
	int P_REL_TO_PARENT;

	int P_DOMINATING_EXPR;

	private EnglishFeatures lang;

	/**
	 * The same instance is filled by findDeps and stored as the P_DEPS value on every call.
	 */
	private HashSet<String> deps = new HashSet<String>();

	private static final String ROOT = "<ROOT>";
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final boolean REPLACE_NUMBERS = true;

	/**
	 * Feature indexes are looked up here once, so extractFeatures sets features by number.
	 */
	public ExprFeatureExtractor(EnglishFeatures lang, FeatureDeclaration decl) {
		this.lang = lang;

		P_EXPR_HEAD = decl.getFeatureIndex("P_EXPR_HEAD");
		P_EXPR_HEAD_LEMMA = decl.getFeatureIndex("P_EXPR_HEAD_LEMMA");
		P_EXPR_HEAD_POS = decl.getFeatureIndex("P_EXPR_HEAD_POS");
		P_VOICE = decl.getFeatureIndex("P_VOICE");
		P_DEP_SUBCAT = decl.getFeatureIndex("P_DEP_SUBCAT");

		P_DEPS = decl.getFeatureIndex("P_DEPS");

		P_EXPRTYPE = decl.getFeatureIndex("P_EXPRTYPE");

		P_PARENT_WORD = decl.getFeatureIndex("P_PARENT_WORD");
		P_PARENT_POS = decl.getFeatureIndex("P_PARENT_POS");
		P_REL_TO_PARENT = decl.getFeatureIndex("P_REL_TO_PARENT");

		P_DOMINATING_EXPR = decl.getFeatureIndex("P_DOMINATING_EXPR");

	}

	@Override
	public void extractFeatures(Pair<MPQAExpression, MPQASentence> p, FeatureList featureList) {
		MPQAExpression expr = p.left;
		MPQASentence sen = p.right;

		DepNode highest = lang.getHighest(expr.span);
		featureList.setFeature(P_EXPR_HEAD, normalize(highest.word));
		featureList.setFeature(P_EXPR_HEAD_LEMMA, normalize(highest.lemma));
		featureList.setFeature(P_EXPR_HEAD_POS, highest.pos);
		featureList.setFeature(P_VOICE, lang.findVoice(highest));
		featureList.setFeature(P_DEP_SUBCAT, lang.findDepSubCat(highest));

		featureList.setFeature(P_EXPRTYPE, expr.type);

		lang.findDeps(highest, true, deps);
		featureList.setFeature(P_DEPS, deps);

		// Only the first parent and relation are used. Position 0 marks the tree root, which gets
		// the ROOT placeholder instead of a word and POS.
		DepNode parent = highest.parents[0];
		featureList.setFeature(P_REL_TO_PARENT, highest.relations[0]);
		if (parent.position == 0) {
			featureList.setFeature(P_PARENT_WORD, ROOT);
			featureList.setFeature(P_PARENT_POS, ROOT);
		} else {
			featureList.setFeature(P_PARENT_WORD, normalize(parent.word));
			featureList.setFeature(P_PARENT_POS, parent.pos);
		}

		featureList.setFeature(P_DOMINATING_EXPR, getDominatingExpressions(expr, sen));
	}

	/**
	 * Null becomes "<null>". Otherwise the word is lowercased and every digit becomes 0, so
	 * "Area51" gives "area00".
	 */
	private String normalize(String word) {
		if (word == null)
			return "<null>";
		word = word.toLowerCase();
		if (REPLACE_NUMBERS) {
			word = word.replaceAll("[0-9]", "0");
		}
		return word;
	}

	// Collects the types of the sentence's expressions found above the given
	// expression in the dependency tree.
	private HashSet<String> getDominatingExpressions(MPQAExpression expr, MPQASentence sen) {
		// Maps each node to every sentence expression whose span contains it.
		SetMap<DepNode, MPQAExpression> nodeToExprs = new SetMap<DepNode, MPQAExpression>();
		for (MPQAExpression sentExpr : sen.exprs) {
			for (DepNode n : sentExpr.span) {
				nodeToExprs.put(n, sentExpr);
			}
		}
		HashSet<String> out = new HashSet<String>();
		// For each node, the walk to the root keeps the first ancestor above the highest ancestor
		// covered by expr. For the path n, a, b (in expr), c, root, dominator is set to a, reset
		// at b and ends as c.
		for (DepNode n : expr.span) {
			DepNode dominator = null;
			while (n.position > 0) {
				n = n.parents[0];
				HashSet<MPQAExpression> exprsAtNode = nodeToExprs.get(n);
				if (exprsAtNode != null && exprsAtNode.contains(expr)) {
					dominator = null;
				} else {
					if (dominator == null)
						dominator = n;
				}

			}
			// This is reached when the node starts at the root or the root itself is covered by
			// expr.
			if (dominator == null)
				throw new RuntimeException("dominator == null");
			// Nodes from dominator upward are not covered by expr, so its own type is added only
			// through another expression of that type. The root is excluded.
			while (dominator.position > 0) {
				HashSet<MPQAExpression> exprsAtNode = nodeToExprs.get(dominator);
				if (exprsAtNode != null) {
					for (MPQAExpression e : exprsAtNode) {
						out.add(e.type);
					}
				}
				dominator = dominator.parents[0];
			}
		}
		return out;
	}

}
