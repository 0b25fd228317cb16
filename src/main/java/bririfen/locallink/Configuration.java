package bririfen.locallink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.evsavia.cs.nlp.nlputils.core.DOMUtils;
import se.evsavia.cs.nlp.nlputils.core.Pair;
import se.evsavia.cs.nlp.nlputils.ml_long.AlgorithmFactory;
import se.evsavia.cs.nlp.nlputils.ml_long.FeatureDeclaration;
import se.evsavia.cs.nlp.nlputils.ml_long.LearningAlgorithm;

/**
 * <p>
 * This class holds configuration and parameters for a model.
 * </p>
 * <p>
 * The definitions of the following elements should be found in the <code>configuration</code> element:<br />
 * <code>&lt;model&gt;</code> - the name of the model<br />
 * <code>&lt;tasks&gt;</code> - comma-separated list of tasks to perform<br />
 * <code>&lt;classifier&gt;</code> - classifier definitions (only allowed when training)<br />
 * <br />
 * Additional elements are allowed, but are ignored by this class.
 * </p>
 */
public class Configuration
{
	
	//--------------------------------
	// main config
	//--------------------------------
	
	/** The DOM document read from the configuration file. */
	private Document doc;
	
	/** The set of tasks to perform. */
	private Set<TaskName> tasks;
	
	/** The name of the model. */
	private String modelName;
	
	/** Possible tasks. */
	public enum TaskName {TRAIN, PRINT, PRINT_HTML, GOLD_TARGETS, AUTOMATIC_TARGETS, GOLD_FRAMES, AUTOMATIC_FRAMES, GOLD_ARGUMENTS, AUTOMATIC_ARGUMENTS, GOLD_ROLES, AUTOMATIC_ROLES}
	
	
	//--------------------------------
	// classifier info
	//--------------------------------
	
	/** Algorithm specification for argument classifiers. */
	private String[] methods = new String[2];
	
	/** Algorithm arguments for argument classifiers. */
	private String[] args = new String[2];
	
	/** List of features to include for each argument classifier (or null, if all are included). */
	private String[][] features = new String[2][];
	
	/** List of combinations to include for each argument classifier (or null, if none are included). */
	@SuppressWarnings("unchecked")
	private HashSet<Pair<String, String>>[] pairs = new HashSet[2];
	
	/** Possible argument classifiers. */
	public enum ClassifierID {LOCAL, NONLOCAL}
	
	
	//--------------------------------
	// reading and writing config
	//--------------------------------
	
	/**
	 * Creates a configuration, reading it from an input stream.
	 */
	public Configuration(InputStream is) throws IOException
	{
		// read document
		doc = DOMUtils.readDocument(is, false);
		if (doc==null)
			throw new IOException("Couldn't read configuration.");
		// Only a root element named configuration is accepted; any other XML document is rejected
		// before fields are read.
		if (!doc.getDocumentElement().getNodeName().equals("configuration"))
			throw new IOException("This is not a configuration file.");
		
		// find model name
		NodeList nl = doc.getDocumentElement().getElementsByTagName("model");
		// When no model element exists, modelName stays null and getModelName returns null.
		if (nl.getLength()>0)
			modelName = nl.item(0).getTextContent().trim();
		
		// find tasks
		nl = doc.getDocumentElement().getElementsByTagName("tasks");
		if (nl.getLength()>0)
		{
			// Only the first tasks element is read; later ones are ignored, and this search covers
			// descendants at any depth, not just direct children.
			String ts = nl.item(0).getTextContent().trim();
			
			// strip trailing comma, if any
			if (ts.endsWith(","))
				ts = ts.substring(0, ts.length()-1);
			// One trailing comma is tolerated, so "TRAIN," parses the same as "TRAIN".
			ts = ts.trim();
			
			// An empty tasks element yields an empty set rather than an error, and none of the
			// checks below fire on it.
			tasks = EnumSet.noneOf(TaskName.class);
			if (ts.length()>0)
			{
				// Each name must match a TaskName constant exactly, case included; otherwise
				// valueOf throws IllegalArgumentException, not IOException. Duplicates collapse in
				// the EnumSet.
				for (String t: ts.split("\\,\\s*"))
					tasks.add(TaskName.valueOf(t));
			}
			
			// check tasks
			if (tasks.contains(TaskName.TRAIN) && tasks.size()>1)
				throw new IOException("Should not add more tasks than TRAIN");
			// PRINT and PRINT_HTML each must stand alone, so listing both together is also
			// rejected.
			if ((tasks.contains(TaskName.PRINT) && tasks.size()>1) ||
			    (tasks.contains(TaskName.PRINT_HTML) && tasks.size()>1))
				throw new IOException("Should not add more tasks than PRINT");
			// The checks below enforce a pipeline order: frames need a target source, arguments
			// need a frame source, roles need an argument source, and gold data may not follow an
			// automatic stage.
			if (tasks.contains(TaskName.AUTOMATIC_TARGETS) &&
				(tasks.contains(TaskName.GOLD_FRAMES) ||
				 tasks.contains(TaskName.GOLD_ARGUMENTS) ||
				 tasks.contains(TaskName.GOLD_ROLES)))
				throw new IOException("Automatically detected targets -> should not use gold frames, arguments, or roles");
			if (tasks.contains(TaskName.AUTOMATIC_FRAMES) &&
				(tasks.contains(TaskName.GOLD_ARGUMENTS) ||
				 tasks.contains(TaskName.GOLD_ROLES)))
				throw new IOException("Automatically assigned frames -> should not use gold arguments or roles");
			if (tasks.contains(TaskName.AUTOMATIC_ARGUMENTS) &&
				tasks.contains(TaskName.GOLD_ROLES))
				throw new IOException("Automatically detected arguments -> should not use gold roles");
			if (tasks.contains(TaskName.GOLD_TARGETS) && tasks.contains(TaskName.AUTOMATIC_TARGETS))
				throw new IOException("Should not specify both automatic and gold targets");
			if (tasks.contains(TaskName.GOLD_FRAMES) && tasks.contains(TaskName.AUTOMATIC_FRAMES))
				throw new IOException("Should not specify both automatic and gold frames");
			if (tasks.contains(TaskName.GOLD_ARGUMENTS) && tasks.contains(TaskName.AUTOMATIC_ARGUMENTS))
				throw new IOException("Should not specify both automatic and gold arguments");
			if (tasks.contains(TaskName.GOLD_ROLES) && tasks.contains(TaskName.AUTOMATIC_ROLES))
				throw new IOException("Should not specify both automatic and gold roles");
			if ((tasks.contains(TaskName.GOLD_FRAMES) || tasks.contains(TaskName.AUTOMATIC_FRAMES)) &&
				(!tasks.contains(TaskName.GOLD_TARGETS) && !tasks.contains(TaskName.AUTOMATIC_TARGETS)))
				throw new IOException("Assign frames -> should specify how to find the targets");
			if ((tasks.contains(TaskName.GOLD_ARGUMENTS) || tasks.contains(TaskName.AUTOMATIC_ARGUMENTS)) &&
				(!tasks.contains(TaskName.GOLD_FRAMES) && !tasks.contains(TaskName.AUTOMATIC_FRAMES)))
				throw new IOException("Find arguments -> should specify how to assign the frames");
			if ((tasks.contains(TaskName.GOLD_ROLES) || tasks.contains(TaskName.AUTOMATIC_ROLES)) &&
				(!tasks.contains(TaskName.GOLD_ARGUMENTS) && !tasks.contains(TaskName.AUTOMATIC_ARGUMENTS)))
				throw new IOException("Assign roles -> should specify how to find the arguments");
			
			// read classifiers
			nl = doc.getDocumentElement().getElementsByTagName("classifier");
			// Classifiers are only valid in training mode; testing takes its classifiers from
			// elsewhere.
			if (nl.getLength()>0 && !tasks.contains(TaskName.TRAIN))
				throw new IOException("Should not specify classifiers in testing mode!");
			for (int i=0; i<nl.getLength(); i++)
			{
				Element el = (Element)nl.item(i);
				
				// read functions
				String funs = el.getAttribute("funcs").trim();
				// A classifier without a funcs attribute gets an empty string from getAttribute,
				// which is rejected here.
				if (funs.equals(""))
					throw new IOException("Must declare functions of classifier");
				for (String fun: funs.split("\\,\\s*"))
				{
					// The ordinal indexes the two-slot arrays, so ClassifierID must keep exactly
					// as many constants as their length. An unknown name throws
					// IllegalArgumentException.
					int f = ClassifierID.valueOf(fun).ordinal();
					// One element may serve several classifiers, e.g. funcs="LOCAL, NONLOCAL"
					// fills both slots; a later element naming the same classifier overwrites the
					// earlier one.
					methods[f] = el.getAttribute("method");
					args[f] = el.getAttribute("args");
				
					// read features
					NodeList nl2 = el.getElementsByTagName("features");
					// With several features elements, only the last one counts for this
					// classifier. With none, features stays null, meaning all features are kept.
					for (int j=0; j<nl2.getLength(); j++)
					{
						Element fs = (Element)nl2.item(j);
						String fstr = fs.getTextContent().trim();
						
						// strip trailing comma, if any
						if (fstr.endsWith(","))
							fstr = fstr.substring(0, fstr.length()-1);
						fstr = fstr.trim();
						
						// split string into features and pairs
						Pair<String[], HashSet<Pair<String, String>>> p = createFeaturesAndPairs(fstr);
						features[f] = p.left;
						pairs[f] = p.right;
					}
				}
			}
		}
		else
			throw new IOException("Must declare tasks");
	}
	
	/**
	 * Splits a comma list into single features and pairs joined by '+'; e.g. "a, b+c" gives
	 * features [a] and pairs {(b,c)}. An empty string gives no features, which keeps nothing
	 * rather than everything.
	 */
	private Pair<String[], HashSet<Pair<String, String>>> createFeaturesAndPairs(String s) throws IOException
	{
		s = s.trim();
		String[] ss = s.equals("") ? new String[0] : s.split("\\,\\s*");
		ArrayList<String> fs = new ArrayList<String>();
		HashSet<Pair<String, String>> ps = new HashSet<Pair<String, String>>();
		for (String f: ss)
		{
			int ix;
			if ((ix = f.indexOf('+'))!=-1)
			{
				String s1 = f.substring(0, ix);
				String s2 = f.substring(ix+1);
				// Only one '+' is allowed, so "a+b+c" is rejected.
				if (s2.contains("+"))
					throw new IOException("Only combinations of 2 allowed");
				ps.add(new Pair<String, String>(s1, s2));
			}
			else
				fs.add(f);
		}
		
		return new Pair<String[], HashSet<Pair<String, String>>>(fs.toArray(new String[0]), ps);
	}
	
	public void write(OutputStream out) throws IOException
	{
		// write document to the stream
		DOMUtils.writeDocument(doc, out);
	}
	
	public String toXMLString()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			write(bos);
			// Decodes as UTF-8; this assumes writeDocument emits that encoding.
			return bos.toString("UTF-8");
		}
		catch (Exception e)
		{
			// Wraps checked exceptions so callers of this accessor need not handle IOException.
			throw new RuntimeException(e);
		}
	}
	
	
	//--------------------------------
	// data access
	//--------------------------------
	
	/**
	 * Gets the name of the model.
	 */
	public String getModelName()
	{
		return modelName;
	}
	
	/**
	 * Gets the tasks to perform.
	 */
	public Set<TaskName> getTasks()
	{
		// A read-only view; the underlying set can still be read but not changed through it.
		return Collections.unmodifiableSet(tasks);
	}
	
	/**
	 * Gets the learning algorithm for a classifier.
	 */
	public LearningAlgorithm getAlgorithm(ClassifierID c)
	{
		// A new algorithm instance is created per call; for a classifier never configured, both
		// method and arguments are null.
		return new AlgorithmFactory<>().create(getClassifierMethod(c), getClassifierArguments(c));
	}
	
	/**
	 * Gets the algorithm to be used for a classifier.
	 */
	private String getClassifierMethod(ClassifierID c)
	{
		return methods[c.ordinal()];
	}
	
	/**
	 * Gets the algorithm arguments for a classifier.
	 */
	private String getClassifierArguments(ClassifierID c)
	{
		return args[c.ordinal()];
	}
	
	/**
	 * Gets the feature pairs to include for a classifier.
	 */
	public HashSet<Pair<String, String>> getClassifierPairs(ClassifierID c)
	{
		// Returns the stored set itself, not a copy, or null if no features element was given.
		return pairs[c.ordinal()];
	}
	
	/**
	 * Gets a subset of the full feature declaration.
	 */
	public FeatureDeclaration getClassifierFeatures(ClassifierID c)
	{
		return subset(LocalLinkClassifier.FEATURE_DECL, features[c.ordinal()]);
	}
	
	/**
	 * Gets a subset of the full feature declaration.
	 */
	private FeatureDeclaration subset(FeatureDeclaration decl, String[] fs)
	{
		// Null means no features element was given, so the full declaration applies.
		if (fs==null)
			return decl;
		return decl.subset(new HashSet<String>(Arrays.asList(fs)));
	}
}
