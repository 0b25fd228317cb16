/*
 * Holds a text's source string, its sentences and its agents.
 */
package bririfen.io;

import java.util.ArrayList;

public class MPQAText {
  public String source;
  public ArrayList<MPQASentence> sentences;
  public ArrayList<MPQAAgent> agents;
}
