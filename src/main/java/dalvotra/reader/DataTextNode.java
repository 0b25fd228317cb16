/*
 * Data node holding a string of text, printed as "[TEXT: ...]".
 */
package dalvotra.reader;

public class DataTextNode extends DataNode {
  public String text;
  DataTextNode(String text)
  {
    this.text = text;
  }
  @Override
  public String toString() {
    return "[TEXT: "+text+"]";
  }
}
