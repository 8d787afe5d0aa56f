// Stand-in for the Siemens phone's disk API (com.siemens.mp.io.File):
// a phone path such as a:/books/x.txt is books/x.txt in folder a under
// the disk folder that the system property siemens.disk names.
// Names resolve regardless of case, as on the phone's FAT disk.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {

	static Hashtable files = new Hashtable(); // handle -> RandomAccessFile
	static int last = 0;

	// the disk folder
	static java.io.File disk() {
		String s = System.getProperty("siemens.disk");
		return new java.io.File(s == null ? "../disk" : s);
	}

	// phone path to a file on the disk, each part matched regardless of case
	public static java.io.File real(String name) {
		java.io.File f = disk();
		String part[] = name.replace(':', '/').split("/");
		for (int n = 0; n < part.length; n++) {
			if (part[n].length() == 0) {
				continue;
			}
			java.io.File g = new java.io.File(f, part[n]);
			String s[] = g.exists() ? null : f.list(); // only to match the case
			for (int i = 0; s != null && i < s.length; i++) {
				if (s[i].equalsIgnoreCase(part[n])) {
					g = new java.io.File(f, s[i]);
					break;
				}
			}
			f = g;
		}
		return f;
	}

	static RandomAccessFile get(int fd) throws IOException {
		RandomAccessFile f = (RandomAccessFile) files.get(new Integer(fd));
		if (f == null) {
			throw new IOException("bad handle " + fd);
		}
		return f;
	}

	// opens a file, made with its folders when missing; returns a handle > 0
	public int open(String name) throws IOException {
		java.io.File f = real(name);
		if (f.isDirectory()) {
			throw new IOException("folder " + name);
		}
		f.getParentFile().mkdirs();
		synchronized (files) {
			files.put(new Integer(++last), new RandomAccessFile(f, "rw"));
			return last;
		}
	}

	public int close(int fd) throws IOException {
		get(fd).close();
		files.remove(new Integer(fd));
		return 0;
	}

	// returns the count read, 0 at the end
	public int read(int fd, byte buf[], int off, int len) throws IOException {
		RandomAccessFile f = get(fd);
		int n = 0, e;
		while (n < len && (e = f.read(buf, off + n, len - n)) > 0) {
			n += e;
		}
		return n;
	}

	public int write(int fd, byte buf[], int off, int len) throws IOException {
		get(fd).write(buf, off, len);
		return len;
	}

	public int seek(int fd, int pos) throws IOException {
		get(fd).seek(pos);
		return pos;
	}

	public int length(int fd) throws IOException {
		return (int) get(fd).length();
	}

	// -1 when missing
	public static int exists(String name) {
		return real(name).exists() ? 1 : -1;
	}

	// names in a folder, folders without a slash
	public static String[] list(String name) throws IOException {
		String s[] = real(name).list();
		if (s == null) {
			throw new IOException("no folder " + name);
		}
		java.util.Arrays.sort(s);
		return s;
	}

	public static boolean isDirectory(String name) throws IOException {
		return real(name).isDirectory();
	}

	public static int delete(String name) throws IOException {
		if (!real(name).delete()) {
			throw new IOException("not deleted " + name);
		}
		return 1;
	}

	public static int spaceAvailable() throws IOException {
		disk().mkdirs();
		return (int) Math.min(Integer.MAX_VALUE, disk().getUsableSpace());
	}
}
