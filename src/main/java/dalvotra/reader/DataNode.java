/*
 * Empty abstract base type shared by the reader's data nodes, such as text nodes.
 */
package dalvotra.reader;

public abstract class DataNode {
}
