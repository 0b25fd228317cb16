package se.evsavia.cs.nlp.nlputils.ml_long;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps strings to int codes 1, 2, ... in order of first encoding; 0 is the unknown symbol.
 */
public class SymbolEncoder implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, Integer> codes = new HashMap<String, Integer>();
	private ArrayList<String> inv = new ArrayList<String>();
	private boolean frozen;

	public SymbolEncoder() {
		// Fills code 0, so the first symbol gets 1 and 0 stays for unknown strings.
		inv.add(null);
	}

	/** the code of s; a new s gets the next code, or 0 once the encoder is frozen */
	public int encode(String s) {
		Integer c = codes.get(s);
		if (c != null)
			return c;
		// A frozen encoder maps every unseen string to 0 and grows no further.
		if (frozen)
			return 0;
		codes.put(s, inv.size());
		inv.add(s);
		return inv.size() - 1;
	}

	/** the symbol of code c */
	public String decode(int c) {
		// decode(0) gives null.
		return inv.get(c);
	}

	/** stops adding new symbols */
	public void freeze() {
		frozen = true;
	}

	/** the symbols indexed by code; entry 0 is null */
	public ArrayList<String> inverse() {
		// The live list, not a copy: symbols encoded later show up in it.
		return inv;
	}

	/** the highest code + 1 */
	public int size() {
		return inv.size();
	}
}
