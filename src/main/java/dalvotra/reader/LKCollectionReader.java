package dalvotra.reader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the LK documents below a folder one at a time, in name order. A document is the set of
 * files named name.layer.xml; its name is the path below the folder without ".layer.xml".
 */
public class LKCollectionReader {
	/**
	 * Group 1 is the document name. The layer part holds no dot or slash, so "a/doc1.tok.xml"
	 * belongs to document "a/doc1".
	 */
	private static final Pattern FILE_PAT = Pattern.compile("(.+)\\.[^./]+\\.xml");

	/**
	 * Iterates the TreeMap values, so documents come in name order.
	 */
	private Iterator<ArrayList<File>> docs;

	public LKCollectionReader(String dir) throws IOException {
		this(dir, null);
	}

	/**
	 * Reads only the documents whose names are in selectedFiles (all of them when it is null).
	 */
	public LKCollectionReader(String dir, List<String> selectedFiles) throws IOException {
		TreeMap<String,ArrayList<File>> byName = new TreeMap<String,ArrayList<File>>();
		// The root has prefix "", so names use "/" below it on any platform.
		collect(new File(dir), "", byName);
		if (selectedFiles != null)
			byName.keySet().retainAll(selectedFiles);
		docs = byName.values().iterator();
	}

	/**
	 * Adds the files below folder, in name order, to the documents they belong to; prefix is the
	 * folder's path below the root.
	 */
	private static void collect(File folder, String prefix, TreeMap<String,ArrayList<File>> byName) throws IOException {
		File[] files = folder.listFiles();
		// listFiles gives null for a non-folder or on an I/O error.
		if (files == null)
			throw new IOException("not a folder: " + folder);
		// Sorted so the files of a document stay in name order.
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, prefix + f.getName() + "/", byName);
				continue;
			}
			Matcher m = FILE_PAT.matcher(prefix + f.getName());
			if (f.isFile() && m.matches()) {
				ArrayList<File> l = byName.get(m.group(1));
				if (l == null) {
					l = new ArrayList<File>();
					byName.put(m.group(1), l);
				}
				l.add(f);
			}
		}
	}

	public boolean hasNext() {
		return docs.hasNext();
	}

	/**
	 * Reads the next document; a file that cannot be read or parsed gives a RuntimeException.
	 */
	public LKAnnotatedText next() {
		try {
			return read(docs.next());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads all layers and meta tags of the files, then resolves the references: "#N" is the
	 * entity with id N in the file the layer's scope names (the entity's own file without scope).
	 */
	private static LKAnnotatedText read(ArrayList<File> files) throws IOException, SAXException, ParserConfigurationException {
		LKAnnotatedText out = new LKAnnotatedText();
		// One builder parses all files of the document.
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		HashMap<String,HashMap<String,LKAnnotationEntity>> ids = new HashMap<String,HashMap<String,LKAnnotationEntity>>();
		HashMap<LKAnnotationEntity,LKAnnotationLayer> layerOf = new HashMap<LKAnnotationEntity,LKAnnotationLayer>();
		HashMap<LKAnnotationEntity,String> scopeOf = new HashMap<LKAnnotationEntity,String>();
		for (File f : files) {
			Element root = db.parse(f).getDocumentElement();
			HashMap<String,LKAnnotationEntity> fileIds = new HashMap<String,LKAnnotationEntity>();
			// Keyed by bare file name, so a scope must name a file of the same document.
			ids.put(f.getName(), fileIds);
			NodeList tags = root.getElementsByTagName("tag");
			for (int i = 0; i < tags.getLength(); i++) {
				Element t = (Element) tags.item(i);
				out.metaInfo.put(t.getAttribute("name"), t.getTextContent());
			}
			NodeList ans = root.getElementsByTagName("annotation");
			for (int i = 0; i < ans.getLength(); i++) {
				Element an = (Element) ans.item(i);
				String scope = an.hasAttribute("scope") ? an.getAttribute("scope") : f.getName();
				LKAnnotationLayer layer = new LKAnnotationLayer();
				out.layers.put(an.getAttribute("provides"), layer);
				NodeList es = an.getElementsByTagName("e");
				for (int j = 0; j < es.getLength(); j++) {
					LKAnnotationEntity e = new LKAnnotationEntity();
					e.data = new DataElementNode((Element) es.item(j));
					// An entity without an id attribute is stored under the null key.
					e.localURI = e.data.attributes.get("id");
					layer.entityList.add(e);
					fileIds.put(e.localURI, e);
					layerOf.put(e, layer);
					scopeOf.put(e, scope);
				}
			}
		}
		// Resolved only after every file is read, so forward references and references to other
		// files work. Each entity is resolved on its own, so map order does not matter.
		for (Map.Entry<LKAnnotationEntity,String> en : scopeOf.entrySet()) {
			LKAnnotationEntity e = en.getKey();
			HashMap<String,LKAnnotationEntity> target = ids.get(en.getValue());
			HashMap<String,String> a = e.data.attributes;
			if (a.containsKey("on")) {
				e.referred = new ArrayList<LKAnnotationEntity>();
				// substring(1) drops the leading "#".
				e.referred.add(target.get(a.get("on").substring(1)));
			}
			// start and end span the entities between them in the order of their layer.
			if (a.containsKey("start")) {
				LKAnnotationEntity s = target.get(a.get("start").substring(1));
				List<LKAnnotationEntity> l = layerOf.get(s).entityList;
				int end = l.indexOf(target.get(a.get("end").substring(1)));
				// The end is inclusive: with a layer order of ids 1 to 5, start "#2" and end "#4"
				// give the entities with ids 2, 3 and 4. A "start" overrides an "on" set above.
				e.referred = new ArrayList<LKAnnotationEntity>(l.subList(l.indexOf(s), end + 1));
			}
			if (a.containsKey("from"))
				e.from = target.get(a.get("from").substring(1));
			if (a.containsKey("to"))
				e.to = target.get(a.get("to").substring(1));
		}
		return out;
	}
}
