package se.evsavia.cs.nlp.nlputils.core;

import java.io.Serializable;
import java.util.Arrays;

/**
 * a BigLongArray is like a large long[] 
 * array, stored as a set of power-of-2 sized chunks
 */
public class BigLongArray implements Serializable {

	private static final int DEFAULT_CHUNK = 
		1 << 24; // 128 MB
	
	private static final long serialVersionUID = 0;
	
	/** the long[] chunks */
	private long[][] arrs;
	
	/** number of elements */
	private int size;
	
	/** size bits */
	private int chunkSizeBits;
	
	/** chunk index mask */
	private int chunkIndexMask;
	
	/** 
	 * create BigLongArray
	 * @param size number of elements
	 * @param chunkSize the size of chunks
	 */
	public BigLongArray(int size, int chunkSize) {
		// Same chunk layout as BigDoubleArray. Elements live in chunks of a power-of-2 size, with
		// the last chunk shortened to the remainder.
		this.size = size;
		
		// For a power of two this is the exponent. For example, 1 << 24 gives bit 24 and mask 2^24
		// - 1.
		int bit = Ax.msb(chunkSize) - 1;
		
		if ((chunkSize & ~(1<<bit)) != 0)
			throw new IllegalArgumentException("Chunk size must be a power of 2.");
		
		chunkSizeBits = bit;
		chunkIndexMask = (1 << bit) - 1;
		
		// Example: size 10 with chunkSize 4 gives 3 chunks of 4, 4 and 2 elements.
		int nChunks = Math.max((int)Math.ceil((double)size/chunkSize), 1);
		
		arrs = new long[nChunks][];
		
		int lastSize = size - chunkSize * (nChunks-1);
		
		for (int i=0; i < nChunks-1; i++) {
			arrs[i] = new long[chunkSize];
		}
		
		// the last chunk holds the remaining elements
		arrs[nChunks-1] = new long[lastSize];
	}
	
	/** 
	 * create BigLongArray with default chunk size (2^24);
	 * @param size number of elements
	 */
	public BigLongArray(int size) {
		this(size, DEFAULT_CHUNK);
	}
	
	/**
	 * @return the size
	 */
	public int length() {
		return size;
	}
	
	/**
	 * set the value of an element
	 * @param index the element index to set
	 * @param value the value to set it to
	 */
	public void set(int index, long value) {
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException("illegal index: " + index);
		
		// Index 9 with chunkSize 4 lands in chunk 2 at offset 1. The bounds check above makes the
		// unsigned shift act like a signed one.
		int index1 = index >>> chunkSizeBits;	// unsigned shift
		int index2 = index & chunkIndexMask;
		
		arrs[index1][index2] = value;
	}
	
	/**
	 * fill the array
	 * @param value fill value
	 */
	public void fill(long value) {
		for (int i=0; i < arrs.length; i++)
			Arrays.fill(arrs[i], value);
	}
	
	/**
	 * add a value to the current value
	 * @param index the index to update
	 * @param value the value to add
	 * @return the new value
	 */
	public long modify(int index, long value) {
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException("illegal index: " + index);
		
		int index1 = index >>> chunkSizeBits;	// unsigned shift
		int index2 = index & chunkIndexMask;

		// A long addition that wraps on overflow. Returns the new value.
		arrs[index1][index2] += value;
		return arrs[index1][index2];
	}
	
	/**
	 * get a value
	 * @param index the element index 
	 * @return value
	 */
	public long get(int index) {
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException("illegal index: " + index);
		
		int index1 = index >>> chunkSizeBits;	// unsigned shift
		int index2 = index & chunkIndexMask;

		return arrs[index1][index2];
	}
}
