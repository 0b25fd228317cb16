package se.evsavia.cs.nlp.depsrl.format;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import se.evsavia.cs.nlp.nlputils.core.Triple;
import se.evsavia.cs.nlp.nlputils.depgraph.CoNLLFormat;
import se.evsavia.cs.nlp.nlputils.depgraph.DepGraph;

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
		return toGraphs(CoNLLFormat.readRows(br));
	}

	/** As readNextGraph(BufferedReader). */
	public static Triple<DepGraph, DepGraph, List<PAStructure>> readNextGraph(Scanner sc) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String line = sc.hasNextLine() ? sc.nextLine() : null;
		while (line != null && line.trim().isEmpty())
			line = sc.hasNextLine() ? sc.nextLine() : null;
		while (line != null && !line.trim().isEmpty()) {
			// Trimmed and split on any whitespace run, so tabs and spaces both separate columns.
			rows.add(line.trim().split("\\s+"));
			line = sc.hasNextLine() ? sc.nextLine() : null;
		}
		return toGraphs(rows);
	}

	private static Triple<DepGraph, DepGraph, List<PAStructure>> toGraphs(ArrayList<String[]> rows) {
		// No rows means the input has ended.
		if (rows.isEmpty())
			return null;
		// Zero-based columns: 1 FORM, 2 LEMMA, 4 PPOS, 8 HEAD, 9 DEPREL.
		DepGraph dg = CoNLLFormat.toGraph(rows, 1, 2, 4, 8, 9);
		List<PAStructure> pas = new ArrayList<PAStructure>();
		for (int i = 0; i < rows.size(); i++) {
			// Column 10 is PRED; "_" marks a non-predicate.
			if (!rows.get(i)[10].equals("_")) {
				PAStructure pa = new PAStructure();
				// Node 0 is the root, so row i is node i + 1.
				pa.pred = dg.nodes[i + 1];
				pa.lemma = rows.get(i)[10];
				pa.predPos = pa.pred.pos;
				pas.add(pa);
			}
		}
		for (int j = 0; j < pas.size(); j++) {
			PAStructure pa = pas.get(j);
			for (int i = 0; i < rows.size(); i++) {
				// Column 11 + j holds the arguments of the j-th predicate in token order, which is
				// the order of pas. Each row needs 11 + pas.size() columns.
				String label = rows.get(i)[11 + j];
				if (!label.equals("_")) {
					pa.args.add(dg.nodes[i + 1]);
					pa.argLabels.add(label);
				}
			}
		}
		// The second graph shares HEAD and DEPREL but takes SPLIT_FORM, SPLIT_LEMMA and PPOSS.
		return new Triple<DepGraph, DepGraph, List<PAStructure>>(dg, CoNLLFormat.toGraph(rows, 5, 6, 7, 8, 9), pas);
	}

	/** Prints the predicate sense and node, then one line per argument with its label. */
	public static void printPAStructure(DepGraph dg, PAStructure pa) {
		System.out.println(pa.lemma + " " + pa.pred);
		for (int i = 0; i < pa.args.size(); i++)
			System.out.println("  " + pa.argLabels.get(i) + " " + pa.args.get(i));
	}
}
