package se.evsavia.cs.nlp.depsrl.format;

/**
 * A role of a PropBank / NomBank roleset.
 */
public class Role {

	/** The role number n, e.g. "0". */
	public String id;
	/**
	 * The descr attribute; "" when the role has none.
	 */
	public String descr;
	/** VerbNet theta role, or null. */
	public String vntheta;
}
