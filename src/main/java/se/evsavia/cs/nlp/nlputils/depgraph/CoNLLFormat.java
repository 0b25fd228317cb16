package se.evsavia.cs.nlp.nlputils.depgraph;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reader for CoNLL-X files: ID FORM LEMMA CPOSTAG POSTAG FEATS HEAD DEPREL PHEAD PDEPREL, one
 * token a line, a blank line after each sentence.
 */
public class CoNLLFormat {

	/** @return the next sentence's graph, or null at the end of the input */
	public static DepGraph readNextGraph(BufferedReader br) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String line = br.readLine();
		while (line != null && line.trim().isEmpty())
			line = br.readLine();
		while (line != null && !line.trim().isEmpty()) {
			rows.add(line.trim().split("\\s+"));
			line = br.readLine();
		}
		if (rows.isEmpty())
			return null;

		DepGraph dg = new DepGraph(rows.size());
		dg.nodes[0] = new DepNode();
		for (int i = 1; i < dg.nodes.length; i++) {
			dg.nodes[i] = new DepNode();
			dg.nodes[i].position = i;
		}
		for (int i = 1; i < dg.nodes.length; i++) {
			String[] r = rows.get(i - 1);
			DepNode n = dg.nodes[i];
			n.word = r[1];
			n.lemma = r[2];
			n.pos = r[4];
			n.features = r[5];
			dg.nodes[Integer.parseInt(r[6])].addChild(n, r[7]);
		}
		dg.collectChildren();
		return dg;
	}
}
