package se.evsavia.cs.nlp.depsrl.format;

import java.util.ArrayList;

/**
 * A PropBank / NomBank roleset (one predicate sense) with its roles.
 */
public class Roleset {

	/**
	 * In the order of the role elements of the frame file.
	 */
	public ArrayList<Role> roles = new ArrayList<Role>();
}
