package dalvotra.reader;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Holds an XML element as a node among other data nodes: its name, attributes and child nodes.
 */
public class DataElementNode extends DataNode {
	public String name;
	public ArrayList<DataNode> children = new ArrayList<DataNode>();
	/**
	 * Package-private; LKCollectionReader reads it to resolve references.
	 */
	HashMap<String,String> attributes = new HashMap<String,String>();

	/**
	 * Copies the element with its attributes; child elements and text become child nodes.
	 */
	DataElementNode(Element el) {
		name = el.getTagName();
		NamedNodeMap as = el.getAttributes();
		for (int i = 0; i < as.getLength(); i++)
			attributes.put(as.item(i).getNodeName(), as.item(i).getNodeValue());
		// Only element and text children are kept; comments and processing instructions are
		// dropped.
		for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element)
				children.add(new DataElementNode((Element) c));
			else if (c instanceof Text)
				children.add(new DataTextNode(c.getNodeValue()));
		}
	}

	/**
	 * The text of all text nodes below this element, in document order.
	 */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (DataNode c : children)
			sb.append(c instanceof DataTextNode ? ((DataTextNode) c).text : ((DataElementNode) c).getText());
		return sb.toString();
	}

	/**
	 * Returns attribute a of the first child element, or null when there is no such element or
	 * attribute.
	 */
	public String getTopAttribute(String a) {
		// Stops at the first element child, even when it lacks attribute a.
		for (DataNode c : children)
			if (c instanceof DataElementNode)
				return ((DataElementNode) c).attributes.get(a);
		return null;
	}

	@Override
	public String toString() {
		return "[" + name + " " + attributes + ": " + children + "]";
	}
}
