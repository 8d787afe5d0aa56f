// Stand-in for jazzlib's Inflater, which no registry serves:
// hands the work on to java.util.zip.Inflater.
package net.sf.jazzlib;

public class Inflater {

	java.util.zip.Inflater inf;

	public Inflater(boolean nowrap) {
		inf = new java.util.zip.Inflater(nowrap);
	}

	public void reset() {
		inf.reset();
	}

	public void setInput(byte buf[], int off, int len) {
		inf.setInput(buf, off, len);
	}

	public int inflate(byte buf[]) throws DataFormatException {
		return inflate(buf, 0, buf.length);
	}

	public int inflate(byte buf[], int off, int len) throws DataFormatException {
		try {
			return inf.inflate(buf, off, len);
		} catch (java.util.zip.DataFormatException e) {
			throw new DataFormatException(e.getMessage());
		}
	}
}
