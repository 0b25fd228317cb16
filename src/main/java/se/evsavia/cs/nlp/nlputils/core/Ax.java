/*
 * Static helpers shared across the library: condition checks, temporary file names, whole-file and
 * line-wise text I/O, and opening possibly compressed input chosen by file suffix. It also runs
 * external commands with one background thread per output stream, counts significant bits, formats
 * durations with selectable fields, and classifies punctuation by Unicode category. Most members
 * are static and keep no shared state beyond the fixed tolerance constant.
 */
package se.evsavia.cs.nlp.nlputils.core;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Random;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

public class Ax {

	private Ax() {
	}

	/** 
	 * check a condition
	 * @param condition the condition to check
	 * @param message an error message 
	 */
	public static void check(boolean condition, String message) {
		if (!condition)
			throw new RuntimeException("Check failed: " + message);
	}
	
	/**
	 * @return a generated symbol on the format &lt;random int&gt;_&lt;timestamp&gt;
	 */
	public static String uniqueSymbol() {
		// The random int may be negative, so a symbol can begin with '-'; the nanosecond clock
		// makes repeats within one process unlikely.
		return "" + (new Random()).nextInt() + "_" + System.nanoTime();
	}

	/**
	 * @param prefix file prefix
	 * @return a file name in the java.io.tmpdir system directory, 
	 * with a unique suffix
	 */
	public static String getTempFileName(String prefix) {
		// Only builds a path; no file is created. The prefix and the unique symbol are joined
		// without a separator.
		return System.getProperty("java.io.tmpdir") 
		+ System.getProperty("file.separator") 
		+ prefix
		+ uniqueSymbol();
	}
	
	/**
	 * read a file into memory in full
	 * @param filename the name of the file
	 * @return a string with the contents of the file
	 * @throws IOException if the file could not be read
	 */
	public static String readFile(String filename) throws IOException {
		Scanner sc = new Scanner(new File(filename));
		StringBuilder sb = new StringBuilder();
		while (sc.hasNextLine()) {
			String l = sc.nextLine();
			// Every line, including the last, gets "\n", so the result always ends in a newline
			// when the file has any content, and \r\n endings become \n.
			sb.append(l + "\n");
		}
		sc.close();
		return sb.toString();
	}

	
	/**
	 * open a temporary file
	 * @param prefix the prefix (everything but unique suffix)
	 * @return a writer for the temp file
	 * @throws IOException if the temp file could not be created
	 */
	public static PrintWriter openTempFile(String prefix) 
	throws IOException {
		return new PrintWriter(new FileWriter(getTempFileName(prefix)));
	}

	/**
	 * Appends to the caller's collection and leaves the reader open for the caller to close.
	 */
	public static void readLines(BufferedReader r, Collection<String> coll)
	throws IOException {
		String line = r.readLine();
		while (line != null) {
			coll.add(line);
			line = r.readLine();
		}
	}

	public static void readLines(String filename, Collection<String> coll)
	throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(filename));
		readLines(br, coll);
		br.close();
	}

	public static void writeLines(PrintWriter w, Collection<String> coll) {
		for (String s : coll) {
			w.println(s);
		}
		
		// Flushes but does not close, so the caller can keep writing to the same writer.
		w.flush();
	}

	public static void writeLines(String filename, Collection<String> coll) 
	throws IOException {
		PrintWriter pw = new PrintWriter(filename);
		writeLines(pw, coll);
		pw.close();
	}

	public static BufferedReader openFileReader(String fileName) 
	throws IOException {
		return openFileReader(fileName, null);
	}

	public static BufferedReader openFileReader(String fileName, String encoding) 
	throws IOException {
		InputStream is = openFileStream(fileName);
		
		InputStreamReader ir;
		// A null encoding falls back to the platform default charset.
		if (encoding == null)
			ir = new InputStreamReader(is);
		else 
			ir = new InputStreamReader(is, encoding);

		return new BufferedReader(ir);
	}

	public static InputStream openFileStream(String fileName) 
		throws IOException {
	
		InputStream is = new FileInputStream(fileName);
		// Decompression is chosen only by suffix, case-sensitively, so "data.GZ" is read as raw
		// bytes.
		if (fileName.endsWith(".gz"))
			is = new GZIPInputStream(is);
		else if (fileName.endsWith(".bz2"))
			is = openBZip2InputStream(is);
		return is;
	}

	/**
	 * open a bzip2 input stream through org.apache.tools.bzip2.CBZip2InputStream,
	 * loaded by reflection; the "BZ" header bytes are read and checked first
	 */
	private static InputStream openBZip2InputStream(InputStream in) 
	throws IOException {
		// The two header bytes are consumed here so the reflected stream class receives input
		// positioned just after them.
		int b1 = in.read();
		int b2 = in.read();
		
		if (b1 == (int)'B' && b2 == (int)'Z') {
			try {
				Class cl = Class.forName("org.apache.tools.bzip2.CBZip2InputStream");
				Constructor con = cl.getConstructor(InputStream.class);
				return (InputStream)con.newInstance(in);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		
		throw new IllegalArgumentException("Should start with BZ");
	}

	/**
	 * Copies one stream to another byte by byte until end of stream; with a null target it still
	 * reads, which drains the pipe so the child process does not block on a full buffer.
	 */
	private static class StreamThread extends Thread {

		private InputStream in;
		private OutputStream out;

		StreamThread(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		@Override
		public void run() {
			try {
				while (true) {
					int c = in.read();
					if (c == -1)
						break;

					if (out != null)
						out.write(c);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static int system(String command, OutputStream out, OutputStream err)
			throws IOException {
		// Runtime.exec(String) splits the command on whitespace and runs it without a shell, so
		// quoting and pipes are not interpreted.
		Process process = Runtime.getRuntime().exec(command);

		Thread t1 = new StreamThread(process.getInputStream(), out);
		Thread t2 = new StreamThread(process.getErrorStream(), err);

		t1.start();
		t2.start();

		int status = -1;
		try {
			status = process.waitFor();
			// Joining after waitFor ensures all output has been copied into out and err before the
			// exit status is returned.
			t1.join();
			t2.join();
			return status;
		} catch (InterruptedException e) {
			// Interruption is reported as an IOException so callers handle a single checked type.
			throw new IOException(e.getMessage());
		}
	}

	public static int system(String command) throws IOException {
		return system(command, System.out, System.err);
	}

	public static Pair<String, Integer> fromSystem(String command) throws IOException {
		// Only standard output is captured; standard error still goes to System.err, and the bytes
		// are decoded with the default charset.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		int status = system(command, bs, System.err);
		return new Pair<String, Integer>(new String(bs.toByteArray()), status);
	}

	public static int msb(int n) {
		// Counts bits up to the highest set one: msb(0)=0, msb(1)=1, msb(8)=4; the unsigned shift
		// makes any negative value give 32.
		int nbits = 0;
		while (n != 0) {
			nbits++;
			n >>>= 1;
		}

		return nbits;
	}

	/**
	 * Bit flags combined by addition or OR to pick which units toTimeString prints.
	 */
	public static final int DAYS = 1;
	public static final int HOURS = 2;
	public static final int MINUTES = 4;
	public static final int SECONDS = 8;
	public static final int MILLISECONDS = 16;
	public static final int ALL_TIME_FIELDS = DAYS+HOURS+MINUTES+SECONDS+MILLISECONDS;

	/**
	 * Each unselected unit is folded into the next smaller one, and an unselected millisecond
	 * field discards the remainder. Zero units are omitted, so time 0 yields "". With main's
	 * 94266456 ms and MINUTES+MILLISECONDS, days and hours fold into 1571 minutes and seconds into
	 * 6456 milliseconds.
	 */
	public static String toTimeString(long time, int format) {
		long msecs = time % 1000;
		long secs = (time / 1000) % 60;
		long mins = (time / 1000 / 60) % 60;
		long hours = (time / 1000 / 60 / 60) % 24;
		long days = (time / 1000 / 60 / 60 / 24);
		
		if ((format & DAYS) == 0) {
			hours = days*24 + hours;
			days = 0;
		}

		if ((format & HOURS) == 0) {
			mins = hours * 60 + mins;
			hours = 0;
		}
		
		if ((format & MINUTES) == 0) {
			secs = mins * 60 + secs;
			mins = 0;
		}
		
		if ((format & SECONDS) == 0) {
			msecs = secs * 1000 + msecs;
			secs = 0;
		}
		
		if ((format & MILLISECONDS) == 0) {
			msecs = 0;
		}
		
		StringBuilder sb = new StringBuilder();
		if (days > 0) {
			sb.append(days + " day");
			if (days > 1)
				sb.append("s");
		}
		if (hours > 0) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(hours + " hour");
			if (hours > 1)
				sb.append("s");
		}
		if (mins > 0) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(mins + " minute");
			if (mins > 1)
				sb.append("s");
		}
		if (secs > 0) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(secs + " second");
			if (secs > 1)
				sb.append("s");
		}
		if (msecs > 0) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(msecs + " millisecond");
			if (msecs > 1)
				sb.append("s");
		}
		return sb.toString();
	}

	public static void main(String[] argv) {
		long t0 = System.currentTimeMillis();
		long t1 = t0 + 3*1000 + 71*60*1000 + 25*60*60*1000 + 3456;
		
		// Prints "1571 minutes, 6456 milliseconds": 25 h plus 71 min give 1571 minutes, and 3 s
		// plus 3456 ms give 6456 ms.
		int f = MINUTES + MILLISECONDS;
		System.out.println(toTimeString(t1-t0, f));
	}
	
	public static String charToString(char c) {
		switch(c) {
		case 10: return "\\n";
		case 13: return "\\r";
		default:
			// Other control characters below 32 are shown as their numeric code, e.g. tab as
			// "(9)".
			if (c < 32)
				return "(" + (int)c + ")";

			return "" + c;
		}
	}
	
	public static boolean isPunc(char c) {
		int type = Character.getType(c);
		// The category list also includes enclosing marks, spacing combining marks and control
		// characters; symbols such as '$' or '+' return false.
		switch(type) {
		case Character.FINAL_QUOTE_PUNCTUATION:
		case Character.INITIAL_QUOTE_PUNCTUATION:
		case Character.OTHER_PUNCTUATION:
		case Character.DASH_PUNCTUATION:
		case Character.CONNECTOR_PUNCTUATION:
		case Character.START_PUNCTUATION:
		case Character.END_PUNCTUATION:
		case Character.ENCLOSING_MARK:
		case Character.COMBINING_SPACING_MARK:
		case Character.CONTROL:
			return true;
		default:
			return false;
		}
	}

	public static void printFileBytes(String file) {
		try {
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
			byte[] buf = new byte[10000];
			int ix = 0;
			int n = is.read(buf);
			while (n != -1) {
				for (int i = 0; i < n; i++) {
					// ix carries the running file offset across buffer reads, so each printed
					// index is the byte's position in the whole file.
					System.out.format("%d\t%s\n", (ix + i), charToString((char) buf[i]));
				}
				
				ix += n;
				n = is.read(buf);
			}
			is.close();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Absolute tolerance with strict bounds: values exactly 1e-12 apart are not equal.
	 */
	private static double TOLERANCE = 1e-12;
	public static boolean equal(double x, double y) {

		double diff = x-y;
		return diff < TOLERANCE && diff > -TOLERANCE;
	}
	
	public static boolean equal(double x, double y, double tol) {

		double diff = x-y;
		return diff < tol && diff > -tol;
	}

	public <T> T[] makeArray(T t, int n) {
		// The array's element type is the runtime class of t, so t must be non-null.
		return (T[])Array.newInstance(t.getClass(), n);
	}

	public static boolean isNullFile(String file) {
		// Case-insensitive whole-string match, so "NONE" and "/dev/null" count, but "null.txt"
		// does not.
		return file == null || file.toLowerCase().matches("null|empty|none|/dev/null|/dev/zero");
	}
}
