/*
 * Computes a fixed set of string features for one pairing of an opinion expression with a
 * candidate holder node in a dependency tree, and writes them into a FeatureList. The constructor
 * resolves each feature's index from a FeatureDeclaration once, so it must run before extraction.
 * extractFeatures picks the expression node the EnglishFeatures helper finds closest to the
 * holder. It then records their relative position, dependency and POS paths, the holder's
 * relation, word and tag, its outermost children and siblings, and any PropBank label tying it to
 * a predicate inside the expression. Words pass through normalize, which lowercases them and turns
 * digits into 0.
 */
package bririfen.locallink;

import java.util.ArrayList;

import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;

import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureDeclaration;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureExtractor;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureList;

public class NodeFeatureExtractor extends FeatureExtractor<Triple<MPQAExpression, DepNode, MPQASentence>>
{
    private static final long serialVersionUID = 0;
    
    /**
     * All tree navigation (closest node, paths, children, siblings) is delegated to this helper;
     * the extractor keeps no other state beyond the feature indices.
     */
    private EnglishFeatures lang;
    
    /**
     * Slot indices into the FeatureList, each looked up by its own name in the declaration; a name
     * the declaration does not know gets whatever getFeatureIndex returns for it.
     */
    int N_POSITION; 
    int N_HOLDER_HEAD; 
    int N_HOLDER_HEAD_POS;
    int N_DEPREL; 
    int N_NEAREST_EXPR_WORD;
    int N_LEFT_WORD;
    int N_LEFT_POS;
    int N_RIGHT_WORD;
    int N_RIGHT_POS;
    int N_PATH;
    int N_LEFTSIBLING_WORD;
    int N_LEFTSIBLING_POS;
    int N_RIGHTSIBLING_WORD;
    int N_RIGHTSIBLING_POS;
    int N_POS_PATH;
    int N_PB_REL;

    /**
     * NONE fills a word/POS pair when the neighbour is absent and is the label when no PropBank
     * argument matches; IDENTICAL replaces the relation when holder and expression node are one
     * node.
     */
    private static final String NONE = "<NONE>";  
    private static final String IDENTICAL = "<IDENTICAL>";

    private static final boolean REPLACE_NUMBERS = true;
    
    
    
    
    public NodeFeatureExtractor(EnglishFeatures lang, FeatureDeclaration decl) 
    {
        this.lang = lang;
        

        N_POSITION = decl.getFeatureIndex("N_POSITION"); 
        N_HOLDER_HEAD = decl.getFeatureIndex("N_HOLDER_HEAD"); 
        N_HOLDER_HEAD_POS = decl.getFeatureIndex("N_HOLDER_HEAD_POS");
        N_DEPREL = decl.getFeatureIndex("N_DEPREL"); 
        N_NEAREST_EXPR_WORD = decl.getFeatureIndex("N_NEAREST_EXPR_WORD");  
        N_LEFT_WORD = decl.getFeatureIndex("N_LEFT_WORD");
        N_LEFT_POS = decl.getFeatureIndex("N_LEFT_POS");
        N_RIGHT_WORD = decl.getFeatureIndex("N_RIGHT_WORD");
        N_RIGHT_POS = decl.getFeatureIndex("N_RIGHT_POS");
        N_PATH = decl.getFeatureIndex("N_PATH");
        N_LEFTSIBLING_WORD = decl.getFeatureIndex("N_LEFTSIBLING_WORD");
        N_RIGHTSIBLING_WORD = decl.getFeatureIndex("N_RIGHTSIBLING_WORD");
        N_LEFTSIBLING_POS = decl.getFeatureIndex("N_LEFTSIBLING_POS");
        N_RIGHTSIBLING_POS = decl.getFeatureIndex("N_RIGHTSIBLING_POS");
        N_POS_PATH = decl.getFeatureIndex("N_POS_PATH");
        N_PB_REL = decl.getFeatureIndex("N_PB_REL");
    }
    
    
    
    
    
    @Override
    public void extractFeatures(
            Triple<MPQAExpression, DepNode, MPQASentence> tr, 
            FeatureList featureList) 
    {
        MPQAExpression expr = tr.first;
        DepNode holdernode = tr.second;
        MPQASentence sen = tr.third;
        
        // The holder node is required because every feature below is measured from it.
        if (holdernode == null) throw new RuntimeException("depnode == null");                      

        
        // exprnode is chosen from expr.span relative to the holder; the position, path and
        // POS-path features all run between these two nodes.
        DepNode exprnode = lang.getClosestInSpan(holdernode, expr.span);
                
                
        //position of expressions w.r.t. holder
        featureList.setFeature(N_POSITION, 
                lang.getRelativePosition(holdernode, exprnode));

        featureList.setFeature(N_PATH, 
                lang.findDepPath(exprnode, holdernode));
        
        featureList.setFeature(N_POS_PATH, 
                lang.findDepPOSPath(exprnode, holdernode));
        
        
        // This is a reference comparison: only the very same DepNode object takes the IDENTICAL
        // branch, and otherwise the holder's first entry in relations is used.
        if (holdernode != exprnode) {
            // dependency relation of the holder node
            featureList.setFeature(N_DEPREL, holdernode.relations[0]);
        } else {
            // nothing on the edge ==> special value
            featureList.setFeature(N_DEPREL, IDENTICAL);
        }
        
        
        // holder node features
        featureList.setFeature(N_HOLDER_HEAD, normalize(holdernode.word));
        featureList.setFeature(N_HOLDER_HEAD_POS, holdernode.pos);

    
        // nearest expression word, children and siblings of the holder node
        featureList.setFeature(N_NEAREST_EXPR_WORD, normalize(exprnode.word));
        
        // Each neighbour sets its word and POS features together, so both are NONE or both come
        // from the same node, and the feature set is full for every example.
        DepNode l = lang.getLeftmostChild(holdernode);
        if (l == null) {
            featureList.setFeature(N_LEFT_WORD, NONE);
            featureList.setFeature(N_LEFT_POS, NONE);
        } else {
            featureList.setFeature(N_LEFT_WORD, normalize(l.word));
            featureList.setFeature(N_LEFT_POS, l.pos);
        }
        
        DepNode r = lang.getRightmostChild(holdernode);
        if (r == null) {
            featureList.setFeature(N_RIGHT_WORD, NONE);
            featureList.setFeature(N_RIGHT_POS, NONE);
        } else {
            featureList.setFeature(N_RIGHT_WORD, normalize(r.word));
            featureList.setFeature(N_RIGHT_POS, r.pos);
        }
        
        DepNode ls = lang.getLeftSibling(holdernode);
        if (ls == null) {
            featureList.setFeature(N_LEFTSIBLING_WORD, NONE);
            featureList.setFeature(N_LEFTSIBLING_POS, NONE);
        } else {
            featureList.setFeature(N_LEFTSIBLING_WORD, normalize(ls.word));
            featureList.setFeature(N_LEFTSIBLING_POS, ls.pos);
        }
        
        DepNode rs = lang.getRightSibling(holdernode);
        if (rs == null) {
            featureList.setFeature(N_RIGHTSIBLING_WORD, NONE);
            featureList.setFeature(N_RIGHTSIBLING_POS, NONE);
        } else {
            featureList.setFeature(N_RIGHTSIBLING_WORD, normalize(rs.word));
            featureList.setFeature(N_RIGHTSIBLING_POS, rs.pos);
        }
        
        
        // PropBank relation of the holder to a predicate inside the expression
        featureList.setFeature(N_PB_REL, getPBRel(holdernode, expr, sen));
        
    }
    
    
    /**
     * Gathers the node's subtree through collectSubtree and returns the member with the smallest
     * position, or null if that list comes back empty.
     */
    private DepNode getLeftmostDescendant(DepNode node)
    {
        ArrayList<DepNode> l = new ArrayList<DepNode>();
        node.collectSubtree(l);
        int min = Integer.MAX_VALUE;
        DepNode minNode = null;
        for (DepNode d : l)
        {
            if (d.position < min) {
                min = d.position;
                minNode = d;
            }
        }
        return minNode;
    }

    
    /**
     * Mirror of getLeftmostDescendant; max starts at -1, so any node with a non-negative position
     * can win, and null comes back for an empty list.
     */
    private DepNode getRightmostDescendant(DepNode node)
    {
        ArrayList<DepNode> l = new ArrayList<DepNode>();
        node.collectSubtree(l);
        int max = -1;
        DepNode maxNode = null;
        for (DepNode d : l)
        {
            if (d.position > max) {
                max = d.position;
                maxNode = d;
            }
        }
        return maxNode;
    }
    
    
    
    /**
     * Lowercases the word, then replaces each digit separately, so the length is kept: "Run99"
     * becomes "run00".
     */
    private String normalize(String word)
    {
        word = word.toLowerCase();
        
        if (REPLACE_NUMBERS)
            word = word.replaceAll("[0-9]", "0");        
        return word;
    }



    /**
     * Scans the sentence's predicate-argument structures in order and looks only at those whose
     * predicate lies in the expression span. Arguments are matched to cand by object identity. An
     * argument label starting with "SU" moves on to the next argument, and the first other label
     * found is returned, so a later structure is only reached when earlier ones give nothing. NONE
     * is returned when nothing matches.
     */
    private String getPBRel(DepNode cand, MPQAExpression expr, MPQASentence sen)
    {
        for (PAStructure pa : sen.pas)  {
            if (expr.span.contains(pa.pred)) {
                for (int i=0; i<pa.args.size(); i++) {
                    if (pa.args.get(i) == cand) {
                        String label = pa.argLabels.get(i);
                        if (label.startsWith("SU"))  {
                            // SU labels are skipped
                            continue;
                            
                        } else  {
                            return label;
                        }
                    }   
                }
            }
        }

        return NONE;
    }

}
