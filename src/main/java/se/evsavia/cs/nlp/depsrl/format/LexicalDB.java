package se.evsavia.cs.nlp.depsrl.format;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * PropBank / NomBank frame lexicon: the rolesets of every frame file (*.xml) of a folder.
 */
public class LexicalDB {

	private HashMap<String, Roleset> rolesets = new HashMap<String, Roleset>();

	/** Reads the frame files of dir; their DTD is not loaded. */
	public LexicalDB(String dir) throws IOException {
		File[] files = new File(dir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				// Only the name is tested; a folder named *.xml would be parsed too.
				return name.endsWith(".xml");
			}
		});
		if (files == null)
			throw new IOException("not a folder: " + dir);
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// A Xerces parser feature; a parser without it throws, and that becomes the
			// IOException below.
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = f.newDocumentBuilder();
			for (File file : files) {
				NodeList rss = db.parse(file).getElementsByTagName("roleset");
				for (int i = 0; i < rss.getLength(); i++) {
					Element e = (Element) rss.item(i);
					Roleset rs = new Roleset();
					// Finds role elements at any depth under the roleset.
					NodeList roles = e.getElementsByTagName("role");
					for (int j = 0; j < roles.getLength(); j++) {
						Element r = (Element) roles.item(j);
						Role role = new Role();
						role.id = r.getAttribute("n");
						role.descr = r.getAttribute("descr");
						NodeList vn = r.getElementsByTagName("vnrole");
						// Only the first vnrole is kept.
						if (vn.getLength() > 0)
							role.vntheta = ((Element) vn.item(0)).getAttribute("vntheta");
						rs.roles.add(role);
					}
					// A later roleset with the same id, from any file, replaces the earlier one.
					rolesets.put(e.getAttribute("id"), rs);
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** @return the roleset of a sense such as make.02, or null when unknown */
	public Roleset getRoleset(String sense) {
		return rolesets.get(sense);
	}
}
