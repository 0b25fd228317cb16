package dalvotra.reader;

import java.util.ArrayList;

/**
 * The entities of one annotation layer in file order.
 */
public class LKAnnotationLayer {
	/**
	 * The start and end references of LKCollectionReader index into this order.
	 */
	public ArrayList<LKAnnotationEntity> entityList = new ArrayList<LKAnnotationEntity>();
}
