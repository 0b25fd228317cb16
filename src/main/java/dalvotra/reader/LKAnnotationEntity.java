/*
 * Annotation entity with character offsets (-1 until set), links to other entities, attached data
 * and a local URI; toString shows only the URI and data.
 */
package dalvotra.reader;

import java.util.ArrayList;

public class LKAnnotationEntity {
	public int cstart = -1;
	public int cend = -1;

	public ArrayList<LKAnnotationEntity> referred;

	public LKAnnotationEntity from;

	public LKAnnotationEntity to;

	public DataElementNode data = null;

	public String localURI;

	public String toString() {
		return "(E: localURI=" + localURI + ", data=" + data + ")";
	}
}
