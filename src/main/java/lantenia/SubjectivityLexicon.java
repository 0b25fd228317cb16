/*
 * Loads subjectivity clues from a file of key=value token lines into a map. Each key is a word, or
 * word/tag when the entry is tied to a POS. Each value is "*type/polarity". lookup queries by
 * lemma alone first, then by lemma with the tag's first two characters.
 */
package lantenia;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;

public class SubjectivityLexicon implements Serializable {

	private static final long serialVersionUID = 0L;
	
	private HashMap<String, String> map = new HashMap<String,String>();
	
	public SubjectivityLexicon(HashMap<String,String> map) {
		this.map = map;
	}
	
	public SubjectivityLexicon(String filename) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(filename));
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			line = line.trim();
			String[] tokens = line.split("\\s+");
			String w = null, p = null, t = null,  pp = "0";
			for(String s : tokens) {
				// A value is stored as "*"+type+"/"+pp, where pp is "-", "+" or "0" for any other
				// polarity. Example: "type=T word1=w pos1=adj priorpolarity=positive" maps "w/JJ"
				// to "*T/+". A later line with the same key replaces the earlier one.
				if(s.startsWith("type=")) t = "*"+ s.substring("type=".length());
				else if(s.startsWith("word1=")) w = s.substring("word1=".length());
				else if(s.startsWith("pos1=")) p = s.substring("pos1=".length());
				else if(s.startsWith("priorpolarity=")) {
					if(s.equals("priorpolarity=negative")) pp = "-";
					else if(s.equals("priorpolarity=positive")) pp = "+";
				}
			}
			// A blank line, or one without a POS field, holds no entry.
			if(p == null) continue;
			if(p.equals("anypos")) map.put(w, t+"/"+pp);
			else {
				// POS names become two-letter tags so keys match the two-character prefix used in
				// lookup; other values are kept as written.
				if (p.equals("verb")) p="VB";
				else if (p.equals("noun")) p="NN";
				else if (p.equals("adj")) p="JJ";
				else if (p.equals("adverb")) p="RB";
				map.put(w+"/"+p, t+"/"+pp);
			}
		}
		br.close();
		System.err.println("Read subjectivity lexicon.");
	}
	
	public String lookup(String word, String pos, String lemma) {
		String w = word.toLowerCase();
		if(pos.length()<2) return null;
		if(lemma==null || lemma.equals("_")) {
			if(pos.startsWith("RB")) lemma = w;
		}
		pos = pos.substring(0,2);
		String slClue = map.get(lemma);
		if(slClue==null) slClue = map.get(lemma +"/"+ pos);
		return slClue;
	}
	
	public static void main(String[] argv) {
		try {
			new SubjectivityLexicon(argv[0]);
			new BufferedReader(new InputStreamReader(System.in));
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
