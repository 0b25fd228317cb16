package se.evsavia.cs.nlp.depsrl.format;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;
import se.evsavia.cs.nlp.nlputils.depgraph.DepNode;

/**
 * Reader for CoNLL 2008 files: ID FORM LEMMA GPOS PPOS SPLIT_FORM SPLIT_LEMMA PPOSS HEAD DEPREL
 * PRED ARG1 ... ARGn, one token a line, a blank line after each sentence.
 */
public class CoNLL2008Format {

	/**
	 * @return null at the end of the input, else the graph of FORM, LEMMA, PPOS; the graph of
	 *         SPLIT_FORM, SPLIT_LEMMA, PPOSS (same edges); and one PAStructure per predicate,
	 *         in token order, over the first graph's nodes
	 */
	public static Triple<DepGraph, DepGraph, List<PAStructure>> readNextGraph(BufferedReader br) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String line = br.readLine();
		while (line != null && line.trim().isEmpty())
			line = br.readLine();
		while (line != null && !line.trim().isEmpty()) {
			rows.add(line.trim().split("\\s+"));
			line = br.readLine();
		}
		return toGraphs(rows);
	}

	/** As readNextGraph(BufferedReader). */
	public static Triple<DepGraph, DepGraph, List<PAStructure>> readNextGraph(Scanner sc) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String line = sc.hasNextLine() ? sc.nextLine() : null;
		while (line != null && line.trim().isEmpty())
			line = sc.hasNextLine() ? sc.nextLine() : null;
		while (line != null && !line.trim().isEmpty()) {
			rows.add(line.trim().split("\\s+"));
			line = sc.hasNextLine() ? sc.nextLine() : null;
		}
		return toGraphs(rows);
	}

	private static Triple<DepGraph, DepGraph, List<PAStructure>> toGraphs(ArrayList<String[]> rows) {
		if (rows.isEmpty())
			return null;
		DepGraph dg = toGraph(rows, 1, 2, 4);
		List<PAStructure> pas = new ArrayList<PAStructure>();
		for (int i = 0; i < rows.size(); i++) {
			if (!rows.get(i)[10].equals("_")) {
				PAStructure pa = new PAStructure();
				pa.pred = dg.nodes[i + 1];
				pa.lemma = rows.get(i)[10];
				pa.predPos = pa.pred.pos;
				pas.add(pa);
			}
		}
		for (int j = 0; j < pas.size(); j++) {
			PAStructure pa = pas.get(j);
			for (int i = 0; i < rows.size(); i++) {
				String label = rows.get(i)[11 + j];
				if (!label.equals("_")) {
					pa.args.add(dg.nodes[i + 1]);
					pa.argLabels.add(label);
				}
			}
		}
		return new Triple<DepGraph, DepGraph, List<PAStructure>>(dg, toGraph(rows, 5, 6, 7), pas);
	}

	private static DepGraph toGraph(ArrayList<String[]> rows, int wordCol, int lemmaCol, int posCol) {
		DepGraph dg = new DepGraph(rows.size());
		dg.nodes[0] = new DepNode();
		for (int i = 1; i < dg.nodes.length; i++) {
			dg.nodes[i] = new DepNode();
			dg.nodes[i].position = i;
		}
		for (int i = 1; i < dg.nodes.length; i++) {
			String[] r = rows.get(i - 1);
			DepNode n = dg.nodes[i];
			n.word = r[wordCol];
			n.lemma = r[lemmaCol];
			n.pos = r[posCol];
			dg.nodes[Integer.parseInt(r[8])].addChild(n, r[9]);
		}
		dg.collectChildren();
		return dg;
	}

	/** Prints the predicate sense and node, then one line per argument with its label. */
	public static void printPAStructure(DepGraph dg, PAStructure pa) {
		System.out.println(pa.lemma + " " + pa.pred);
		for (int i = 0; i < pa.args.size(); i++)
			System.out.println("  " + pa.argLabels.get(i) + " " + pa.args.get(i));
	}
}
