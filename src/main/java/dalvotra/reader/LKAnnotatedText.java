package dalvotra.reader;

import java.util.HashMap;

/**
 * One LK document: its layers by the name they provide and the meta tags of all its files.
 */
public class LKAnnotatedText {
	/**
	 * A later tag of the same name, in any file, overwrites an earlier one.
	 */
	public HashMap<String,String> metaInfo = new HashMap<String,String>();

	/**
	 * A later layer with the same provides name replaces the earlier one.
	 */
	HashMap<String,LKAnnotationLayer> layers = new HashMap<String,LKAnnotationLayer>();

	/**
	 * Returns null when the document has no such layer.
	 */
	public LKAnnotationLayer getLayer(String provides) {
		return layers.get(provides);
	}
}
