package se.evsavia.cs.nlp.nlputils.depgraph;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader for CoNLL-X files: ID FORM LEMMA CPOSTAG POSTAG FEATS HEAD DEPREL PHEAD PDEPREL, one
 * token a line, a blank line after each sentence.
 */
public class CoNLLFormat {

	/** @return the next sentence's graph, or null at the end of the input */
	public static DepGraph readNextGraph(BufferedReader br) throws IOException {
		ArrayList<String[]> rows = readRows(br);
		if (rows.isEmpty())
			return null;
		// Columns 1, 2, 4, 6 and 7 are FORM, LEMMA, POSTAG, HEAD and DEPREL; CPOSTAG, PHEAD and
		// PDEPREL are unused.
		DepGraph dg = toGraph(rows, 1, 2, 4, 6, 7);
		for (int i = 1; i < dg.nodes.length; i++)
			dg.nodes[i].features = rows.get(i - 1)[5];
		return dg;
	}

	/** @return the white-space-split lines of the next sentence, none at the end of the input */
	public static ArrayList<String[]> readRows(BufferedReader br) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String line = br.readLine();
		// Skipping leading blank lines means several blank lines between sentences give no empty
		// sentence.
		while (line != null && line.trim().isEmpty())
			line = br.readLine();
		while (line != null && !line.trim().isEmpty()) {
			// Splitting on any white space means a token with a space in it shifts every later
			// column.
			rows.add(line.trim().split("\\s+"));
			line = br.readLine();
		}
		return rows;
	}

	/** @return the graph of the rows, with word, lemma, POS, head and relation in those columns */
	public static DepGraph toGraph(List<String[]> rows, int wordCol, int lemmaCol, int posCol, int headCol, int relCol) {
		DepGraph dg = new DepGraph(rows.size());
		dg.nodes[0] = new DepNode();
		// All nodes are made first so that a head later in the sentence already exists in the
		// second loop.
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
			// HEAD 0 attaches to the root; a head outside 0..n throws
			// ArrayIndexOutOfBoundsException.
			dg.nodes[Integer.parseInt(r[headCol])].addChild(n, r[relCol]);
		}
		// addChild sets only parents, so children[] is filled here.
		dg.collectChildren();
		return dg;
	}
}
