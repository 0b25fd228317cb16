/*
 * Reads blocks of candidate opinion annotations for each sentence and attaches each block to that
 * sentence's parses. The parses come from a CoNLL 2008 dependency file and are indexed by the
 * sentence's words joined with single spaces. Each block's first line is looked up in that index
 * by exact string. Phrase-structure trees and discourse connectives, when given, are read in step
 * with the dependency graphs, one entry per graph. Every annotation line becomes an MPQASentence
 * that refers to the same parse objects as its sentence, so gold and candidates share one graph.
 */
package bririfen.sequences;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import bririfen.io.MPQAExpression;
import bririfen.io.MPQASentence;

import se.evsavia.cs.nlp.depsrl.format.CoNLL2008Format;
import se.evsavia.cs.nlp.depsrl.format.PAStructure;
import se.evsavia.cs.nlp.nlputils.annotations.Span;
import se.evsavia.cs.nlp.nlputils.core.Ax;
import se.evsavia.cs.nlp.nlputils.core.PRFStats;
import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.pstree.PennTreeParser;
import se.evsavia.cs.nlp.nlputils.pstree.PhraseStructureTree;
import se.evsavia.cs.nlp.nlputils.pstree.TreeParser;
import se.evsavia.cs.nlp.nlputils.pstree.english.ModifiedYamadaHeadFinder;

public class SeqCandidateReader {

	/**
	 * A block is a text line, then a gold annotation line, then repeated groups of four lines
	 * (index, base score, stats tokens, annotation), ended by a "---" line. It returns null only
	 * when the text line is missing. With no parse map, a bare dependency graph is built from the
	 * space-split text.
	 */
	private static SentenceData readNextSentence(BufferedReader br, HashMap<String, Parses> sm, int N) throws IOException {
		String text = br.readLine();
		if(text==null) return null;
		SentenceData out = new SentenceData();
		Parses parses;
		if(sm==null) {
			parses = new Parses();
			parses.dg = new DepGraph(text.split(" "));
		} else {
			parses = sm.get(text);
			if(parses==null) throw new RuntimeException("No parse found for this sentence: |"+text+"|");
		}
		String line = br.readLine().trim();
		out.goldSpans = createSentenceAnnotation(parses, line);
		int i=0;
		line = br.readLine().trim();
		while(! line.equals("---")) {
			// Candidate indices must run 0, 1, 2, ... with no gaps.
			if(Integer.parseInt(line)!=i) throw new RuntimeException("wrong index, should be "+ i);
			Candidate c = new Candidate();
			c.baseScore = Double.parseDouble(br.readLine());
			String[] ss = br.readLine().trim().split(" ");
			c.stats = new PRFStats(ss);
			line = br.readLine().trim();
			c.mpqaSentence = createSentenceAnnotation(parses, line);
			// Candidates past the first N are still read, so the reader stays aligned on the next
			// block.
			if(i<N) out.candidates.add(c);
			line = br.readLine().trim(); i++;
		}
		out.text = text;
		// remove later candidates with the same annotation
		for(i=0; i<out.candidates.size(); i++) {
			Candidate c1 = out.candidates.get(i);
			// The iterator starts just after c1, so only later entries are removed and index i
			// stays valid; the first occurrence wins. Example: annotations A, B, A, C become A, B,
			// C.
			Iterator<Candidate> it = out.candidates.listIterator(i+1);
			while(it.hasNext()) {
				Candidate c2 = it.next();
				if(c1.mpqaSentence.equalsAnnotation(c2.mpqaSentence)) {
					it.remove();
				}
			}	
		}
		return out;
	}

	/**
	 * Here each block has no gold line, and goldSpans stays null. Each candidate takes two lines:
	 * "baseScore basePolScore", then an annotation line. The block ends at "---". A parse map is
	 * required, since it is dereferenced directly.
	 */
	private static SentenceData readNextSentencePol(BufferedReader br, HashMap<String, Parses> sm, int N) throws IOException {
		String text = br.readLine();
		if(text==null) return null;
		SentenceData out = new SentenceData();
		Parses parses = sm.get(text);
		if(parses==null) throw new RuntimeException("No parse found for this sentence: |"+text+"|");
		out.goldSpans = null;
		int i=0;
		String line = br.readLine().trim();
		while(! line.equals("---")) {
			String[] pss = line.split(" ");
			if(pss.length!=2) throw new RuntimeException("should see 2 scores, line = |"+line+"|");
			Candidate c = new Candidate();
			c.baseScore = Double.parseDouble(pss[0]);
			c.basePolScore = Double.parseDouble(pss[1]);
			line = br.readLine().trim();
			c.mpqaSentence = createSentenceAnnotation(parses, line);
			out.candidates.add(c); 
			line = br.readLine().trim(); i++;
		}
		out.text = text;
		return out;
	}

	
	/**
	 * The line holds space-separated expressions "type,start,end[,pol]" with 0-based token
	 * offsets, start inclusive and end exclusive; an empty line gives no expressions. Token i is
	 * graph node i+1, matching the word nodes from index 1 used to build the map keys. Example:
	 * "T,2,4,+" takes nodes 3 and 4 and sets polarity positive.
	 */
	private static MPQASentence createSentenceAnnotation(Parses parses, String line) {
		MPQASentence out = new MPQASentence();
		out.dg = parses.dg;
		out.pas = parses.pas;
		out.pstree = parses.pstree;
		out.discConns = parses.discConns;
		if(!line.equals("")) {
			String[] ss = line.split(" ");
			for(String s : ss) {
				String[] ss2 = s.split(",");
				MPQAExpression expr = new MPQAExpression();
				expr.containingSentence = out;
				expr.type = ss2[0];
				expr.span = new ArrayList<>();
				int start = Integer.parseInt(ss2[1]);
				int end = Integer.parseInt(ss2[2]);
				for(int i=start; i<end; i++) {
					expr.span.add(out.dg.nodes[i+1]);
				}
				// Polarity is set only when a fourth field exists; any value other than +, - or 0
				// throws.
				if(ss2.length==4) {
					if(ss2[3].equals("+"))	expr.polarity = "positive";
					else if(ss2[3].equals("-")) expr.polarity = "negative";
					else if(ss2[3].equals("0")) expr.polarity = "neutral";
					else throw new RuntimeException("!!!");
				} 
				out.exprs.add(expr);
			}
		}
		return out;
	}

	/**
	 * The parse layers of one sentence; a layer stays null when its file is not given.
	 */
	private static class Parses {
		DepGraph dg;
		PhraseStructureTree pstree;
		ArrayList<PAStructure> pas;
		ArrayList<Span> discConns;
	}

	
	/**
	 * A file argument that is null, or exactly "NULL" or "NONE", counts as absent; the connective
	 * file is tested through Ax.isNullFile instead. The loop stops when the list size equals
	 * maxNSentences. A negative limit is never reached, so every sentence is read, while 0 yields
	 * an empty list.
	 */
	public static ArrayList<SentenceData> readSentences(String candFile, String synsemFile, String pstreeFile,
			String discConnFile, int N, int maxNSentences) throws IOException {
		TreeParser tp = null;
		BufferedReader psR = null;
		if(pstreeFile!=null && !pstreeFile.matches("NULL|NONE")) {
			psR = Ax.openFileReader(pstreeFile, "UTF-8");
			ModifiedYamadaHeadFinder hf = ModifiedYamadaHeadFinder.instance();
			hf.setConjAsHead(true);
			hf.setIMAsHead(true);
			hf.setPosAsHead(true);
			hf.setPrepAsHead(true);
			hf.setSubAsHead(true);
			hf.setWhAsHead(true);
			tp = new PennTreeParser(psR, hf);
		} 
		BufferedReader dcr = Ax.isNullFile(discConnFile) ? null : Ax.openFileReader(discConnFile);
		HashMap<String, Parses> senMap;
		if(synsemFile!=null && !synsemFile.matches("NULL|NONE")) {
			senMap = new HashMap<String, Parses>();
			Scanner ssc = new Scanner(Ax.openFileReader(synsemFile, "UTF-8"));
			Triple<DepGraph, DepGraph, List<PAStructure>> g = CoNLL2008Format.readNextGraph(ssc);
			while(g!=null) {
				Parses ssp = new Parses();
				ssp.dg = g.first;
				ssp.pas = (ArrayList<PAStructure>) g.third;
				// Trees and connective lines are taken one per graph, so those files must list the
				// same sentences in the same order as the dependency file.
				if(tp!=null) ssp.pstree = tp.parseTree();
				ssp.discConns = readDiscConns(dcr);
				StringBuilder sb = new StringBuilder();
				// The key is the words of nodes 1 onward joined by single spaces, and it must
				// equal the candidate file's text line. A repeated sentence overwrites the earlier
				// entry, so its last parse wins.
				for(int i=1; i<g.first.nodes.length; i++) {
					if(i>1) sb.append(" ");
					sb.append(g.first.nodes[i].word);
				}
				senMap.put(sb.toString(), ssp);
				g = CoNLL2008Format.readNextGraph(ssc);
			}
			ssc.close();
		} else senMap = null;
		// Both readers can be closed here because every tree and connective line was consumed
		// while building the map.
		if(psR!=null) psR.close();
		if(dcr!=null) dcr.close();
		ArrayList<SentenceData> out = new ArrayList<SentenceData>();
		BufferedReader candReader = Ax.openFileReader(candFile, "UTF-8");
		SentenceData sd = readNextSentence(candReader, senMap, N);
		while(sd!=null && out.size()!=maxNSentences) {
			out.add(sd);
			sd = readNextSentence(candReader, senMap, N);
		}
		candReader.close();
		return out;
	}
	
	/**
	 * One line per sentence holds items separated by ", ". Each item loses its first and last
	 * character, and the rest splits on "/" into label, start and end; for example "[X/3/5]" gives
	 * label X, tokens 3 to 5. An empty line gives an empty list, and a null reader gives null.
	 */
	private static ArrayList<Span> readDiscConns(BufferedReader br) throws IOException {
		if(br==null) return null;
		String line = br.readLine();
		ArrayList<Span> out = new ArrayList<Span>();
		if(!line.equals("")) {
			String[] ss = line.split(", ");
			for(String s : ss) {
				String[] ts = s.substring(1, s.length()-1).split("/");
				Span sp = new Span();
				sp.label = ts[0];
				sp.tokenStart = Integer.parseInt(ts[1]);
				sp.tokenEnd = Integer.parseInt(ts[2]);
				out.add(sp);
			}
		}
		return out;
	}
	
	/**
	 * The dependency file is mandatory here; no trees or connectives are loaded, and every block
	 * in the candidate file is read.
	 */
	public static ArrayList<SentenceData> readSentencesPol(String candFile, String synsemFile, int N) throws IOException {
		if(synsemFile==null || synsemFile.matches("NULL|NONE"))
			throw new RuntimeException("synsem file mandatory in this case");
		HashMap<String, Parses> senMap = new HashMap<String, Parses>();
		Scanner ssc = new Scanner(Ax.openFileReader(synsemFile, "UTF-8"));
		Triple<DepGraph, DepGraph, List<PAStructure>> g = CoNLL2008Format.readNextGraph(ssc);
		while(g!=null) {
			Parses ssp = new Parses();
			ssp.dg = g.first;
			ssp.pas = (ArrayList<PAStructure>) g.third;
			StringBuilder sb = new StringBuilder();
			for(int i=1; i<g.first.nodes.length; i++) {
				if(i>1) sb.append(" ");
				sb.append(g.first.nodes[i].word);
			}
			senMap.put(sb.toString(), ssp);
			g = CoNLL2008Format.readNextGraph(ssc);
		}
		ssc.close();
		ArrayList<SentenceData> out = new ArrayList<SentenceData>();
		BufferedReader candReader = Ax.openFileReader(candFile, "UTF-8");
		SentenceData sd = readNextSentencePol(candReader, senMap, N);
		while(sd!=null) {
			out.add(sd);
			// Prints a progress count each time the list size reaches a multiple of 100.
			if((out.size()%100)==0) System.out.println(out.size()); 
			sd = readNextSentencePol(candReader, senMap, N);
		}
		candReader.close();
		return out;
	}
}
