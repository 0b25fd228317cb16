package se.evsavia.cs.nlp.nlputils.framenet;

/**
 * FrameNet lexicon; only used as a type (always null).
 */
public class FrameNet {
}
