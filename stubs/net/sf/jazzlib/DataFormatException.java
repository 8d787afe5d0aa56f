// Stand-in for jazzlib's DataFormatException, which no registry serves.
package net.sf.jazzlib;

public class DataFormatException extends Exception {

	public DataFormatException(String msg) {
		super(msg);
	}
}
