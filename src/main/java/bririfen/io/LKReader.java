/*
 * Turns each annotated text from a collection reader into an MPQAText holding sentences with
 * dependency graphs, agents, subjectivity expressions, predicate-argument structures and per-token
 * lexicon clues. next() fixes the order of work. Token-keyed POS and lemma maps feed
 * createSentences, which returns the sentences and a token-to-node map. next() then derives a
 * node-to-sentence map, and createAgents, createPAs and createExpressions all share these two
 * maps. Agents are built before expressions because expressions resolve their nested sources
 * through the agent map, and clues come last, once every node carries its word, POS and lemma.
 */
package bririfen.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import dalvotra.reader.DataElementNode;
import dalvotra.reader.DataNode;
import dalvotra.reader.LKAnnotatedText;
import dalvotra.reader.LKAnnotationEntity;
import dalvotra.reader.LKAnnotationLayer;
import dalvotra.reader.LKCollectionReader;

import lantenia.SubjectivityLexicon;

import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

public class LKReader
{

	/**
	 * Used only by createSubjClues to look up a clue for each token.
	 */
	private SubjectivityLexicon subjLex;
	private LKCollectionReader lkreader; 

	/**
	 * Loads the lexicon file before opening the collection directory, so a bad lexicon path fails
	 * before any text is read.
	 */
	public LKReader(String dir,String subjLexFile) throws IOException
	{
		subjLex = new SubjectivityLexicon(subjLexFile);
		lkreader = new LKCollectionReader(dir); 
	}

	public LKReader(String dir,String subjLexFile, List<String> selectedFiles) throws IOException
	{
		subjLex = new SubjectivityLexicon(subjLexFile);
		lkreader = new LKCollectionReader(dir,selectedFiles); 
	}


	/**
	 * Creates one PAStructure per predicate entity, anchored on its single token and added to that
	 * token's sentence. Argument entities then point from a predicate token (from) to an argument
	 * token (to). Every argument's from token must be a predicate token of this layer, because it
	 * is looked up in tokenToPA.
	 */
	private void createPAs(LKAnnotationLayer predLayer, LKAnnotationLayer argLayer, HashMap<DepNode,MPQASentence> nodeToSen,HashMap<LKAnnotationEntity,DepNode> tokenToNode)
	{
		HashMap<LKAnnotationEntity,PAStructure> tokenToPA = new HashMap<LKAnnotationEntity,PAStructure>();
		for(LKAnnotationEntity pe: predLayer.entityList)
		{
			if(pe.referred== null || pe.referred.size()!=1)
				throw new RuntimeException("!!!");
			LKAnnotationEntity token = pe.referred.get(0);
			PAStructure pa = new PAStructure();
			// tokenToNode holds only tokens that had a POS entry, so a predicate token must have
			// been POS-tagged for pred and its pos to exist.
			pa.pred = tokenToNode.get(token);
			pa.lemma = pe.data.getText();
			pa.predPos = pa.pred.pos;
			MPQASentence sen = nodeToSen.get(pa.pred);
			sen.pas.add(pa);
			// Keyed by token, not by predicate entity, so that argument entities can find their
			// predicate through ae.from.
			tokenToPA.put(token,pa);
		}

		// A document may have predicates and no argument layer.
		if(argLayer==null)
			return;
		for(LKAnnotationEntity ae: argLayer.entityList)
		{
			PAStructure pa = tokenToPA.get(ae.from);
			pa.args.add(tokenToNode.get(ae.to));
			pa.argLabels.add(ae.data.getText());
		}
	}

	/**
	 * Builds one MPQASentence per sentence entity, in layer order, and returns it together with a
	 * map from every kept token to its DepNode. Only tokens with a POS entry become nodes,
	 * numbered 1..n in the sentence's referred order, with node 0 as an artificial root. For
	 * example, a sentence referring to 4 tokens where the second lacks POS yields DepGraph(3) with
	 * the other three tokens at positions 1, 2 and 3.
	 */
	private static Pair<ArrayList<MPQASentence>,HashMap<LKAnnotationEntity,DepNode>> createSentences(LKAnnotationLayer senLayer, LKAnnotationLayer dgLayer, HashMap<LKAnnotationEntity,LKAnnotationEntity> posMap, HashMap<LKAnnotationEntity,LKAnnotationEntity> lemmaMap)
	{
		ArrayList<MPQASentence> out = new ArrayList<MPQASentence>();

		HashMap <LKAnnotationEntity,LKAnnotationEntity> tokenToLink = new HashMap<LKAnnotationEntity,LKAnnotationEntity>();
		// A dependency link with a to end is indexed by its dependent token, and a root link has
		// no to end and must refer to exactly one token. Any other shape throws.
		if(dgLayer!=null)
			for(LKAnnotationEntity le: dgLayer.entityList)
			{
				if(le.to!=null)
				{
					tokenToLink.put(le.to,le);
				}
				else if(le.referred.size()==1)
				{
					tokenToLink.put(le.referred.get(0),le);
				}
				else
					throw new RuntimeException("No link!");
			}


		//first create sentences
		//create dependency graphs

		HashMap<LKAnnotationEntity,MPQASentence> lsToMs = new HashMap<LKAnnotationEntity,MPQASentence>();
		HashMap<LKAnnotationEntity,DepNode> tokenToNode = new HashMap<LKAnnotationEntity,DepNode>();

		for(LKAnnotationEntity se: senLayer.entityList)
		{
			ArrayList<LKAnnotationEntity> tokens = new ArrayList<LKAnnotationEntity>();
			ArrayList<LKAnnotationEntity> poss = new ArrayList<LKAnnotationEntity>();
			ArrayList<LKAnnotationEntity> lemmas = new ArrayList<LKAnnotationEntity>();

			// Tokens without a POS entry are skipped and get no node, while a missing lemma is
			// kept as null.
			for(LKAnnotationEntity te: se.referred)
			{
				LKAnnotationEntity pose = posMap.get(te);
				if(pose== null)
					continue;
				LKAnnotationEntity leme = lemmaMap.get(te);

				tokens.add(te);
				poss.add(pose);
				lemmas.add(leme);
			}

			DepGraph dg = new DepGraph(tokens.size());
			dg.nodes[0] = new DepNode();
			// All nodes are created before any link is added, so that a head appearing later in
			// the sentence can already be found. The code relies on dg.nodes having
			// tokens.size()+1 slots.
			for(int i=0;i<tokens.size();i++)
			{
				dg.nodes[i+1] = new DepNode();
				dg.nodes[i+1].position = i+1;
				tokenToNode.put(tokens.get(i),dg.nodes[i+1]);
			}

			for(int i=0;i<tokens.size();i++)
			{
				LKAnnotationEntity te = tokens.get(i);
				DepNode n = tokenToNode.get(te);
				n.word = te.data.getText();
				n.pos = poss.get(i).data.getText();
				LKAnnotationEntity leme = lemmas.get(i);
				if(leme!= null)
					n.lemma = leme.data.getText();
				LKAnnotationEntity le = null;
				if(dgLayer!=null)
					le  = tokenToLink.get(te);

				if(dgLayer == null)
				{
					// Without a dependency layer, the graph is flat, with every token a child of
					// the root labelled ROOT.
					dg.nodes[0].addChild(n, "ROOT");   
				}
				else if(le.to != null) //dep link
				{
					// The head must be a POS-tagged token already in tokenToNode, which means one
					// from this sentence or an earlier one. Otherwise this throws.
					DepNode p = tokenToNode.get(le.from);
					if(p== null) throw new RuntimeException("parent not found!");
					p.addChild(n, le.data.getText());
				}
				else if(le.referred.size()==1) //root link
				{
					dg.nodes[0].addChild(n, le.data.getText());
				}
				else  
					throw new RuntimeException("No link!");
			}
			dg.collectChildren();
			MPQASentence mse = new MPQASentence();
			mse.dg = dg;
			out.add(mse);
			lsToMs.put(se,mse);
		}
		return new Pair<ArrayList<MPQASentence>,HashMap<LKAnnotationEntity,DepNode>>(out,tokenToNode);

	}


	/**
	 * Creates one MPQAExpression per entity. Its type is the name of the entity data's first child
	 * element, and its polarity and intensity come from the pol and int attributes. An entity with
	 * no referred tokens gets no span or sentence and is not added to any sentence, so next() does
	 * not return it.
	 */
	private void createExpressions(LKAnnotationLayer exprLayer,HashMap<DepNode,MPQASentence> nodeToSen, HashMap<String,MPQAAgent> agentMap, HashMap<LKAnnotationEntity,DepNode> tokenToNode)
	{
		for(LKAnnotationEntity ee: exprLayer.entityList)
		{
			MPQAExpression ex = new MPQAExpression();
			DataElementNode n1 = ee.data;
			// The entity data must have at least one child, and that child must be an element, or
			// the cast fails.
			DataNode n2 = n1.children.get(0);
			DataElementNode dn2 = (DataElementNode) n2;
			ex.type = dn2.name;
			String ns = ee.data.getTopAttribute("ns");
			if(ns!=null)
				ns = ns.replaceAll("\\s", "");
			ex.polarity = ee.data.getTopAttribute("pol");
			ex.intensity = ee.data.getTopAttribute("int");

			if(ns!=null && !ns.isEmpty())
			{
				ex.nestedSource = new ArrayList<MPQAAgent>();
				// Whitespace was stripped above, so "#a1, #a2" becomes the keys "#a1" and "#a2". A
				// key missing from agentMap adds a null entry.
				for(String src: ns.split(","))
					ex.nestedSource.add(agentMap.get(src));
			}

			if(ee.referred!=null && !ee.referred.isEmpty())
			{
				ex.span = new ArrayList<DepNode>();
				MPQASentence sen = null;
				for(LKAnnotationEntity t: ee.referred)
				{
					DepNode n = tokenToNode.get(t);
					if(n==null) 
						throw new RuntimeException("node not found");
					// The sentence is taken from the first span token that resolves to a sentence.
					if(sen==null)
						sen = nodeToSen.get(n);
					ex.span.add(n);
				}
				ex.containingSentence = sen;
				sen.exprs.add(ex);
				// Tokens that fall in another sentence are removed from the span after it is
				// recorded, so the span stays within the sentence.
				shrinkToSentence(ex.span, sen);
			}
		}
	}

	/**
	 * Keeps, in their original order, only the nodes that are equal to an entry of the sentence's
	 * node array.
	 */
	private void  shrinkToSentence(ArrayList<DepNode> nodes, MPQASentence sen) 
	{
		nodes.retainAll(Arrays.asList(sen.dg.nodes));
	}

	/**
	 * Works in two passes over the same layer. The first pass registers one agent for each entity
	 * with a non-blank mid, under the key "#" plus its local URI. The second pass creates an
	 * instance for every entity, including those without a mid. Agents registered in the first
	 * pass receive instances only when some entity names them in its ns chain.
	 */
	private Pair<ArrayList<MPQAAgent>,HashMap<String,MPQAAgent>> createAgents(LKAnnotationLayer agentLayer,HashMap<DepNode,MPQASentence> nodeToSen, HashMap<LKAnnotationEntity,DepNode> tokenToNode)
	{
		//create agents
		ArrayList<MPQAAgent> out = new ArrayList<MPQAAgent>();
		HashMap<String,MPQAAgent> agentMap = new HashMap<String,MPQAAgent>();

		for(LKAnnotationEntity ae: agentLayer.entityList)
		{
			String mid = ae.data.getTopAttribute("mid");
			if(mid==null) continue; //no agent id; ignore
			mid = mid.trim();
			if(mid.isEmpty()) continue; //empty agent id; ignore
			String id = ae.localURI;
			if(id == null)
				throw new RuntimeException("id == null");
			MPQAAgent ag = new MPQAAgent();
			ag.mpqaID = mid;
			if(ae.data.getTopAttribute("imp") != null && ae.data.getTopAttribute("imp").equals("true"))
				ag.isImplicit = true;
			if(ae.data.getTopAttribute("w")!=null && ae.data.getTopAttribute("w").equals("true"))
				ag.isWriter = true;
			// ns entries are matched against these keys as they are, so they must include the
			// leading "#" to reach a registered agent.
			agentMap.put("#"+id,ag);
			out.add(ag);
		}

		for(LKAnnotationEntity ae: agentLayer.entityList)
		{
			MPQAAgentInstance ai = new MPQAAgentInstance();
			String ns = ae.data.getTopAttribute("ns");
			if(ns!=null)
				ns = ns.replaceAll("\\s", "");
			MPQAAgent ag;
			if(ns!=null && !ns.isEmpty())
			{
				ai.nestedSource = new ArrayList<MPQAAgent>();
				for(String src: ns.split(","))
				{
					MPQAAgent srcAgent = agentMap.get(src);
					// An unknown key gets a new agent with no mpqaID, registered under that raw
					// key so later references share it.
					if(srcAgent == null) //unknown source; create a new agent for it
					{
						srcAgent = new MPQAAgent();
						out.add(srcAgent);
						agentMap.put(src,srcAgent);
					}
					ai.nestedSource.add(srcAgent);
				}	
				// The last source in the chain owns the instance. For example, ns "#a1,#a2" gives
				// nestedSource [a1, a2] and the agent a2.
				ag = ai.nestedSource.get(ai.nestedSource.size()-1);
			}
			else
			{
				// Without ns, each instance gets its own new agent, so such mentions are never
				// merged.
				ag = new MPQAAgent();
				out.add(ag);
			}
			ai.mpqaNbr = ae.data.getTopAttribute("mnbr");

			ai.agent= ag;
			ag.instances.add(ai);
			if(ae.referred!=null && !ae.referred.isEmpty())
			{
				ai.span = new ArrayList<DepNode>();
				MPQASentence sen = null;
				for(LKAnnotationEntity t: ae.referred)
				{
					DepNode n = tokenToNode.get(t);
					if(n==null) 
						throw new RuntimeException("node not found");
					if(sen==null)
						sen = nodeToSen.get(n);
					ai.span.add(n);

				}
				ai.containingSentence = sen;
				shrinkToSentence(ai.span, sen);
			}
		}
		return new Pair<ArrayList<MPQAAgent>,HashMap<String,MPQAAgent>>(out,agentMap);
	}

	/**
	 * Returns null once the collection is exhausted. Of the layers read here, only the dependency,
	 * predicate and argument layers are checked for absence.
	 */
	public MPQAText next()
	{
		if(!hasNext()) return null; 
		LKAnnotatedText text = lkreader.next();
		//read annotation layers:
		LKAnnotationLayer senLayer = text.getLayer("SENTENCES");
		LKAnnotationLayer posLayer = text.getLayer("POS");
		LKAnnotationLayer lemmaLayer = text.getLayer("LEMMA");
		LKAnnotationLayer dgLayer = text.getLayer("DEP-SYNTAX");

		HashMap<LKAnnotationEntity,LKAnnotationEntity> posMap = createTokenMap(posLayer);
		HashMap<LKAnnotationEntity,LKAnnotationEntity> lemmaMap = createTokenMap(lemmaLayer);

		Pair<ArrayList<MPQASentence>,HashMap<LKAnnotationEntity,DepNode>> p1 = createSentences(senLayer, dgLayer, posMap, lemmaMap);
		// Includes each sentence's root node 0 along with its token nodes.
		HashMap<DepNode,MPQASentence> nodeToSen = new HashMap<DepNode,MPQASentence>();
		for(MPQASentence sen: p1.left)
			for(DepNode n : sen.dg.nodes)
				nodeToSen.put(n,sen);

		LKAnnotationLayer agentLayer = text.getLayer("MPQA-agents");
		Pair<ArrayList<MPQAAgent>,HashMap<String,MPQAAgent>> p= createAgents(agentLayer,nodeToSen,p1.right);

		LKAnnotationLayer predLayer = text.getLayer("SRL-PB-preds");
		LKAnnotationLayer argLayer = text.getLayer("SRL-PB-args");

		// Arguments can only be attached to predicates, so an argument layer on its own is
		// rejected.
		if(predLayer==null  && argLayer != null)
			throw new RuntimeException("found arglayer but not predlayer");

		if(predLayer != null)
		{
			createPAs(predLayer,argLayer,nodeToSen,p1.right);
		}

		LKAnnotationLayer exprSubjLayer = text.getLayer("MPQA-expressive-subjectivity");
		LKAnnotationLayer objSpeechLayer = text.getLayer("MPQA-objective-speech-event");
		LKAnnotationLayer dirSubjLayer = text.getLayer("MPQA-direct-subjective");

		// The call order fixes the order of each sentence's exprs list: expressive-subjective
		// expressions first, then direct-subjective, then objective speech events.
		createExpressions(exprSubjLayer,nodeToSen,p.right,p1.right);
		createExpressions(dirSubjLayer,nodeToSen,p.right,p1.right);
		createExpressions(objSpeechLayer,nodeToSen,p.right,p1.right);

		for(MPQASentence sen: p1.left)// make subj clues for each sentence
		{
			createSubjClues(sen);
		}
		MPQAText out = new MPQAText();
		out.source = text.metaInfo.get("source");
		out.agents = p.left;
		out.sentences = p1.left;
		return out;
	}

	/**
	 * Indexes a layer by the single token each entity refers to. A later entity on the same token
	 * replaces the earlier one.
	 */
	private HashMap<LKAnnotationEntity, LKAnnotationEntity> createTokenMap(LKAnnotationLayer otherLayer) 
	{
		HashMap<LKAnnotationEntity,LKAnnotationEntity> out = new HashMap<LKAnnotationEntity,LKAnnotationEntity>();
		for(LKAnnotationEntity e: otherLayer.entityList)
		{
			if(e.referred==null || e.referred.size()!=1)
				throw new RuntimeException("!!!");
			out.put(e.referred.get(0), e);
		}
		return out;
	}


	/**
	 * Index 0 is a null placeholder for the root, so slClues.get(i) is the clue for dg.nodes[i].
	 */
	private void createSubjClues(MPQASentence sen)
	{
		sen.slClues = new ArrayList<>();
		sen.slClues.add(null);
		for(int i=1;i<sen.dg.nodes.length;i++)
		{
			DepNode n =sen.dg.nodes[i];
			sen.slClues.add(subjLex.lookup(n.word,n.pos,n.lemma));
		}
	}

	public boolean hasNext()
	{
		return lkreader.hasNext();
	}

	public static void main(String[] argv)
	{
	}



}
