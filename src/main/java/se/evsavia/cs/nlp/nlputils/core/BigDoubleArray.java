package se.evsavia.cs.nlp.nlputils.core;

import java.io.Serializable;
import java.util.Arrays;

/**
 * a BigDoubleArray is like a large double[] 
 * array, stored as a set of power-of-2 sized chunks
 */
public class BigDoubleArray implements Serializable {

	private static final int DEFAULT_CHUNK = 
		1 << 24; // 128 MB
	
	private static final long serialVersionUID = 0;
	
	/** the double[] chunks */
	private double[][] arrs;
	
	/** number of elements */
	private int size;
	
	/** size bits */
	private int chunkSizeBits;
	
	/** chunk index mask */
	private int chunkIndexMask;
	
	/** 
	 * create BigDoubleArray
	 * @param size number of elements
	 * @param chunkSize the size of chunks
	 */
	public BigDoubleArray(int size, int chunkSize) {
		// Indices above the int range cannot be used, so the gain is avoiding one huge contiguous
		// allocation, not a larger capacity.
		this.size = size;
		
		// A power of two has only its top bit set. For example, 32 gives msb 6, so bit is 5 and
		// the mask is 31.
		int bit = Ax.msb(chunkSize) - 1;
		
		if ((chunkSize & ~(1<<bit)) != 0)
			throw new IllegalArgumentException("Chunk size must be a power of 2.");
		
		chunkSizeBits = bit;
		chunkIndexMask = (1 << bit) - 1;
		
		// Example: size 100 with chunkSize 32 gives 4 chunks, the last holding 4 elements.
		int nChunks = Math.max((int)Math.ceil((double)size/chunkSize), 1);
		
		arrs = new double[nChunks][];
		
		int lastSize = size - chunkSize * (nChunks-1);
		
		for (int i=0; i < nChunks-1; i++) {
			arrs[i] = new double[chunkSize];
		}
		
		// the last chunk holds the remaining elements
		arrs[nChunks-1] = new double[lastSize];
	}
	
	/** 
	 * create BigDoubleArray with default chunk size (2^24);
	 * @param size number of elements
	 */
	public BigDoubleArray(int size) {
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
	public void set(int index, double value) {
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException("illegal index: " + index);
		
		// The high bits select the chunk and the low bits the offset. Index 70 with chunk size 32
		// is chunk 2, offset 6.
		int index1 = index >>> chunkSizeBits;	// unsigned shift
		int index2 = index & chunkIndexMask;
		
		arrs[index1][index2] = value;
	}
	
	/**
	 * fill the array
	 * @param value fill value
	 */
	public void fill(double value) {
		for (int i=0; i < arrs.length; i++)
			Arrays.fill(arrs[i], value);
	}
	
	/**
	 * add a value to the current value
	 * @param index the index to update
	 * @param value the value to add
	 * @return the new value
	 */
	public double modify(int index, double value) {
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException("illegal index: " + index);
		
		int index1 = index >>> chunkSizeBits;	// unsigned shift
		int index2 = index & chunkIndexMask;

		// Returns the value after the addition.
		arrs[index1][index2] += value;
		return arrs[index1][index2];
	}
	
	/**
	 * get a value
	 * @param index the element index 
	 * @return value
	 */
	public double get(int index) {
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException("illegal index: " + index);
		
		int index1 = index >>> chunkSizeBits;	// unsigned shift
		int index2 = index & chunkIndexMask;

		return arrs[index1][index2];
	}
	
	/**
	 * Benchmark. dt1 times an empty loop body and is subtracted from the other two timings as
	 * overhead. The last loop checks that both arrays hold the same values.
	 */
	public static void main(String[] argv) {
		int size = 100000000;
		int chunkSize = 32;
		double[] arr = new double[size];
		BigDoubleArray barr = new BigDoubleArray(size, chunkSize);
		
		long l0 = System.currentTimeMillis();
		double tmp=0;
		for (int i=0; i < size; i++) {
			tmp = i / 10.0;
		}
		long l1 = System.currentTimeMillis();
		for (int i=0; i < size; i++) {
			arr[i] = i / 10.0;
		}
		long l2 = System.currentTimeMillis();
		for (int i=0; i < size; i++) {
			barr.set(i, i / 10.0);
		}
		long l3 = System.currentTimeMillis();
		
		long dt1 = l1 - l0;
		long dt2 = l2 - l1 - dt1;
		long dt3 = l3 - l2 - dt1;
		
		System.out.println("dt1 = " + dt1);
		System.out.println("dt2 = " + dt2);
		System.out.println("dt3 = " + dt3);
		
		for (int i=0; i < size; i++) {			
			if (Math.abs(arr[i]-barr.get(i)) > 1.0e-9)
				throw new RuntimeException("Error");
		}
		
	}
}
