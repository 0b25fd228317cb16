package se.evsavia.cs.nlp.nlputils.core;

/**
 * A histogram of objects; Reranker only creates one.
 */
public class Histogram<T> {
}
