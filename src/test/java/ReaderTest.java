/*
 * The tests drive ReadPlay on the headless Phone. They press keys, write files to its temporary
 * disk, and then check the program's fields: the text buffer, positions, menus, strings built from
 * ReadPlay.ini, and timers. Each test begins with start(true) on a fresh disk; a test that checks
 * saved state calls quit and then start(false), which starts again on the same disk. The helpers
 * go, sel and pick move through menus by pressing D until menupos reaches the wanted item, and
 * shown reads the visible list through the program's index arrays.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.siemens.mp.game.*;

// The reader's jobs, each through the program's keys, timers and disk
public class ReaderTest {

	/**
	 * Key codes handed to Phone.keys, which presses and releases each one and repaints before the
	 * next; digits and '#' are passed as their char values instead.
	 */
	static final int R = -4, L = -1, F = -26, U = -59, D = -60, LT = -61, X = -12;
	static final byte[] MID = hex("4d546864000000060000000100604d54726b000000068bdc00ff2f00"); // 1000 s
	/**
	 * Sixty numbered sentences, each with a CRLF inside it, so the book spans several pages; tests
	 * compare text() against it byte for byte.
	 */
	static final byte[] B = book(60);
	Phone p;
	ReadPlay r;

	/**
	 * Two hex digits per byte; values above 127 wrap when cast, so "ff" gives -1.
	 */
	static byte[] hex(String s) {
		byte b[] = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Deterministic, so book(9) written to disk can later be rebuilt and compared with text().
	 */
	static byte[] book(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append("Sentence " + i + " of an extraordinarily\r\nreadable book. ");
		return s.toString().getBytes();
	}

	/**
	 * The Random is seeded with n, so the same length always yields the same bytes.
	 */
	static byte[] rnd(int n) {
		byte b[] = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	// entries: name, bytes; a name starting with s is stored
	static byte[] zip(Object... e) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		for (int i = 0; i < e.length; i += 2) {
			byte d[] = (byte[]) e[i + 1];
			ZipEntry n = new ZipEntry((String) e[i]);
			n.setExtra(new byte[] { 1, 2, 1, 0, 9 }); // as most zip tools write
			n.setComment("c");
			// ZipOutputStream needs size and CRC before putNextEntry for a stored (method 0)
			// entry, because it writes them in the local header; without them it throws.
			if (n.getName().startsWith("s")) {
				CRC32 c = new CRC32();
				c.update(d);
				n.setMethod(0);
				n.setSize(d.length);
				n.setCrc(c.getValue());
			}
			z.putNextEntry(n);
			z.write(d);
		}
		z.close();
		return b.toByteArray();
	}

	static byte[] file(String n) throws IOException {
		// A name starting with / reads the program's resource of that name, anything else reads
		// the phone's disk.
		return Files.readAllBytes(new File(n.startsWith("/") ? "src/main/resources" + n : Phone.disk + "/" + n).toPath());
	}

	/**
	 * With fresh false the disk is kept, so what the last run saved is read again.
	 */
	void start(boolean fresh) throws Exception {
		p = new Phone(fresh);
		r = p.rp;
	}

	// a fresh phone with a book open
	void read(byte[] b) throws Exception {
		start(true);
		Phone.put("a/x.txt", b);
		open("x.txt");
	}

	void open(String s) {
		go(1);
		pick(s, F);
	}

	// the right soft key, then the menu items numbered
	void go(int... n) {
		p.keys(R);
		for (int i : n)
			sel(i, F);
	}

	/**
	 * n must be reachable by moving down, since this loop presses D until menupos equals it.
	 */
	void sel(int n, int... k) {
		while (r.menupos != n)
			p.keys(D);
		p.keys(k);
	}

	void pick(String s, int... k) {
		// List entries begin at menu position 2, so entry menupos-2 is compared, ignoring case.
		while (r.menupos < 2 || !s.equalsIgnoreCase(shown().get(r.menupos - 2)))
			p.keys(D);
		p.keys(k);
	}

	// names of the file list (or sound list) as shown
	List<String> shown() {
		// x[0] holds the count; each later entry, masked to its low 14 bits, indexes the name
		// array.
		boolean s = r.menunum == 2;
		short x[] = s ? r.soundidx : r.fileidx;
		List<String> l = new ArrayList<String>();
		for (int i = 1; i <= x[0]; i++)
			l.add((s ? r.soundlist : r.filelist)[x[i] & 16383]);
		return l;
	}

	// string k of group g in ReadPlay.ini, as the program filled it
	String str(int g, int k) {
		// fonidx[224+g] is where group g starts in fonidx; adding k picks the string, whose bytes
		// in sign run for strlen and are decoded as IBM866.
		int i = r.fonidx[r.fonidx[224 + g] + k];
		return new String(r.sign, i, r.strlen(r.sign, i), Charset.forName("IBM866"));
	}

	/**
	 * Only the bytes below textend count as the loaded text.
	 */
	byte[] text() {
		return Arrays.copyOf(r.text, r.textend);
	}

	@Test
	public void start() throws Exception {
		start(true);
		assertTrue(r.bstart);
		assertNull(r.filename);
		assertArrayEquals(file("/Help.txt"), text());
		assertArrayEquals(file("/Read.idx"), file("a/ReadPlay.idx"));
		Phone.put("a/x.txt", B);
		open("x.txt");
		p.keys('0', '0');
		// The position two pages in, which must survive the quit and restart below.
		int t = r.textpos;
		p.keys(L);
		sel(8);
		p.quit();
		start(false);
		assertEquals("X.TXT", r.filename);
		assertEquals(t, r.textpos);
		assertArrayEquals(B, text());
	}

	@Test
	public void page() throws Exception {
		// The trailing empty lines let the test reach the end mark with page turns.
		read((new String(B) + "\r\n\r\n\r\n\r\n").getBytes());
		int a = r.textpagepos;
		p.keys('0');
		assertEquals(a, r.textpos);
		int b = r.textpagepos;
		p.keys('9');
		assertEquals(b, r.textpos);
		p.keys(U);
		assertEquals(a, r.textpos);
		p.keys(-62);
		assertEquals(0, r.textpos);
		// At most 99 presses, so a text that never reaches textend fails at the assert instead of
		// looping.
		for (int i = 0; i < 99 && r.textpos < r.textend; i++)
			p.keys('0');
		p.keys('0'); // the end mark stays
		assertEquals(r.textend, r.textpos);
		assertEquals(r.textend, r.textcachepos);
		p.keys(U); // and is counted once
		assertTrue(r.textpos < r.textend);
	}

	@Test
	public void open() throws Exception {
		start(true);
		Phone.put("a/d/y.txt", book(9));
		Phone.put("a/x.txt", B);
		Phone.put("a/s.mid", MID);
		open("x.txt");
		p.keys('0', '0');
		int t = r.textpos;
		go(1);
		assertEquals(Arrays.asList("d", "x.txt"), shown());
		pick("d", F);
		assertEquals("a:/d/", r.path);
		pick("y.txt", F);
		assertArrayEquals(book(9), text());
		go(1);
		sel(1, F); // ..
		assertEquals("a:/", r.path);
		pick("x.txt", F);
		assertEquals(t, r.textpos);
	}

	@Test
	public void zip() throws Exception {
		// s is stored and d deflated; the random d stays large, so its entry really needs
		// inflating.
		byte s[] = book(700), d[] = rnd(40000);
		start(true);
		Phone.put("a/t.zip", zip("s.txt", s, "d.txt", d));
		Phone.put("a/b.zip", B); // not a zip: stays in the lists
		open("b.zip");
		assertEquals(0, r.menunum);
		p.keys(X, X, L, F);
		pick("b.zip", F);
		assertEquals(2, r.menunum);
		p.keys(X, X);
		open("t.zip");
		// Opening a zip shows its entries, in zip order, from menu item 2; item 3 is d.txt.
		assertEquals(-1, r.menunum);
		sel(3, F);
		assertArrayEquals(d, text());
		assertEquals("t.zip", r.filename);
		go(1);
		sel(2, F);
		assertArrayEquals(s, text());
		assertEquals("s.txt", new String(r.getsym, 256, r.strlen(r.getsym, 256)));
		p.keys(L);
		sel(8);
		p.quit();
		start(false); // the zip's entries, opened at the start
		go(1);
		sel(3, F);
		assertArrayEquals(d, text());
	}

	@Test
	public void delete() throws Exception {
		start(true);
		Phone.put("a/x.txt", B);
		File f = Phone.put("a/y.txt", B);
		go(1);
		// '#' then F leaves the file; '#' then L deletes it.
		pick("y.txt", '#', F); // not confirmed
		pick("y.txt", '#', L);
		assertFalse(f.exists());
		assertEquals(Arrays.asList("x.txt"), shown());
	}

	@Test
	public void extract() throws Exception {
		byte s[] = book(700), d[] = rnd(40000);
		start(true);
		// The empty "e/" entry makes the folder before its file arrives.
		Phone.put("a/t.zip", zip("s.txt", s, "e/", new byte[0], "e/d.bin", d));
		go(1);
		pick("t.zip", '9', L);
		assertArrayEquals(s, file("a/t/s.txt"));
		assertArrayEquals(d, file("a/t/e/d.bin")); // after its folder's entry
		assertEquals(Arrays.asList("t", "t.zip"), shown());
	}

	@Test
	public void stats() throws Exception {
		read(B);
		p.keys('0', F);
		assertTrue(r.fstat);
		int t = r.textpos, e = r.textend;
		assertTrue(str(2, 0).matches(".* \\d+:\\d\\d +"));
		// Positions are shown in units of 128 bytes, e.g. t=1000, e=5000 gives " 7/39 " and a
		// percentage of " 20.".
		assertTrue(str(2, 3).contains(" " + (t >> 7) + "/" + (e >> 7) + " "));
		assertTrue(str(2, 4).contains(" " + t * 100 / e + "."));
		assertTrue(str(2, 5).contains(" " + (e >> 10) + "Kb"));
		assertTrue(str(2, 6).contains("Kb"));
		p.keys('#', '0'); // locked
		assertTrue(r.fstat);
		p.keys('#', '0');
		assertFalse(r.fstat);
		assertEquals(t, r.textpos);
	}

	@Test
	public void slides() throws Exception {
		read(B);
		p.keys(F, '6');
		Phone.until(() -> r.textpos != 0);
		int t = r.textpos;
		// After '#' the position must hold for 500 ms and still move on later.
		Thread.sleep(100); // the turn is done
		p.keys('#');
		Thread.sleep(500);
		assertEquals(t, r.textpos);
		Phone.until(() -> r.textpos > t);
		p.keys(R); // none under the menu
		int u = r.textpos;
		Thread.sleep(1000);
		assertEquals(u, r.textpos);
		// Cancelled so the slide timer does not keep turning pages after the test.
		r.stimer.cancel();
	}

	@Test
	public void settings() throws Exception {
		read(B);
		int n = r.textpagepos, b = r.bkcolor;
		go(3, 1);
		// The three values 123, 0, 255 make 0x7b00ff, as checked below.
		p.keys('1', '2', '3', F, '0', F, '2', '5', '5', F, L); // kept
		sel(2, F);
		p.keys('9', F, '9', F, '9', F, F); // not kept
		for (int i = 6; i < 11; i++)
			sel(i, F);
		assertEquals(0x7b00ff, r.foncolor);
		assertEquals(b, r.bkcolor);
		assertTrue(str(4, 1).endsWith(" 7b00ff"));
		for (int i = 6; i < 10; i++)
			assertTrue(str(4, i).endsWith(i == 8 ? " ДА" : "НЕТ"));
		p.keys(X, X);
		assertTrue(r.textpagepos < n); // lines apart, wider spacing
		int c[] = { 0xe0, 0xa0, 0xd0 };
		for (int i = 0; i < 3; i++) {
			go(3, i + 3);
			p.keys(X, X);
			// In each code page the byte for а must map to glyph 192.
			assertEquals((byte) 192, r.getsym[c[i]]); // а
		}
	}

	@Test
	public void fonts() throws Exception {
		read(B);
		int n[] = new int[4];
		for (int i = 0; i < 4; i++) {
			go(4, i + 3);
			p.keys(X, X);
			assertEquals(i, r.foncur);
			// fonsizey of fonts 0 to 3 is 8, 8, 7, 6.
			assertEquals(new int[] { 8, 8, 7, 6 }[i], r.fonsizey);
			n[i] = r.textpagepos;
		}
		assertTrue(n[3] > n[0]);
		go(3, 3); // code page 1251
		p.keys(X, X);
		go(4, 1); // capitals; the menu keeps its 866 А
		assertEquals((byte) 160, r.getsym[0x80]);
		p.keys(X, X);
		assertEquals(r.getsym['Z'], r.getsym['z']);
		assertEquals(r.getsym[0xdf], r.getsym[0xff]); // Я я in 1251
	}

	@Test
	public void labels() throws Exception {
		read(B);
		p.keys('0');
		int t = r.textpos;
		go(2, 2); // set label 1
		p.keys('0', '0');
		go(2);
		assertTrue(str(5, 2).endsWith("*"));
		sel(2, L); // go to it
		assertEquals(t, r.textpos);
		go(2, 1);
		p.keys('1', '0', F);
		// '1','0' gives 10 units of 128 bytes, 1280; '999' is past the end and lands on textend-1.
		assertEquals(1280, r.textpos);
		go(2, 1);
		p.keys('9', '9', '9', F);
		assertEquals(r.textend - 1, r.textpos);
	}

	@Test
	public void rotate() throws Exception {
		read(B);
		p.keys(X);
		int s[] = r.screen.clone(), n = s.length;
		p.keys(X);
		// The screen after the second press is the first screen reversed.
		for (int i = 0; i < n; i++)
			assertEquals(s[n - 1 - i], r.screen[i]);
		p.keys(X, '0', LT); // left goes back when turned
		assertTrue(r.frotate);
		assertEquals(0, r.textpos);
	}

	@Test
	public void help() throws Exception {
		read(B);
		p.keys('0', '0');
		int t = r.textpos;
		go(8);
		assertNull(r.filename);
		assertFalse(r.fmenu);
		assertArrayEquals(file("/Help.txt"), text());
		open("x.txt"); // back at its place
		assertEquals(t, r.textpos);
	}

	@Test
	public void exit() throws Exception {
		read(B);
		Phone.put("a/s.mid", MID);
		p.keys(L);
		sel(1, F);
		pick("s.mid", F);
		go(3, 8); // justify
		p.keys(X, X, '0');
		int t = r.textpos;
		go(2, 3); // label 2
		p.keys('0', R);
		int u = r.textpos;
		sel(11);
		p.quit();
		start(false);
		assertTrue(r.fshirina);
		assertEquals("S.MID", r.soundname);
		// Label 2's position is kept at page[pagemax+2].
		assertEquals(t, r.page[ReadPlay.pagemax + 2]);
		assertEquals(u, r.textpos);
		go(5, 6); // autosave 5
		p.keys(X, X, '0');
		t = r.textpos;
		// Each run stands for one minute, so five runs reach the autosave of 5.
		for (int i = 0; i < 5; i++)
			r.timerminute.run();
		start(false);
		assertEquals(t, r.textpos);
	}

	@Test
	public void timers() throws Exception {
		read(B);
		go(5, 4); // backlight 1
		sel(5, F); // auto exit 10
		sel(8, F); // eye guard 10
		p.keys(X, X);
		Vibrator.last = 0;
		int m = Calendar.getInstance().get(Calendar.MINUTE);
		r.timerminute.run();
		assertFalse(Light.on);
		// The expected vibration comes from the minute read just before the run: 800 on the hour,
		// 500 on any other tenth minute, else none.
		assertEquals(m == 0 ? 800 : m % 10 == 0 ? 500 : 0, Vibrator.last);
		p.keys('0');
		assertTrue(Light.on);
		for (int i = 0; i < 9; i++)
			r.timerminute.run();
		assertSame(Phone.main, MIDletBridge.getCurrentMIDlet());
		// The tenth minute reaches auto exit 10.
		r.timerminute.run(); // leaves in the screen's thread
		Phone.until(() -> Phone.main != MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void other() throws Exception {
		start(true);
		Phone.put("a/x.txt", B);
		Phone.put("a/s.mid", MID);
		go(1); // read before the settings
		p.keys(X, X);
		go(7);
		for (int i = 1; i < 6; i++)
			sel(i, F);
		p.keys(X, X);
		go(1);
		assertEquals(Arrays.asList("ReadPlay.idx", "s.mid", "x.txt"), shown());
		sel(1, F); // the drives
		assertEquals("a:", shown().get(0));
		pick("a:", F);
		pick("x.txt", F);
		p.keys('2', '5');
		assertFalse(r.fstat);
		int t = r.textpos;
		assertTrue(t > r.page[0]);
		p.keys(L);
		sel(1, F);
		pick("s.mid", F);
		p.keys(LT); // down
		assertTrue(r.textpos > t);
	}

	// a line ends in a word broken after a vowel or between consonants, the
	// hyphen within the line; without hyphenation at a space, justified
	@Test
	public void lines() throws Exception {
		byte b[] = "Then extraordinarilyunreadablyextraordinarily long, long words and many more short words to fill a line".getBytes();
		read(b);
		for (int k = 0; k < 2; k++) {
			r.btab = r.bperenos = false;
			// For the first line w starts with fon[13], the room kept for the hyphen; with
			// fshirina each space counts 1+spaces widths, and g sums the plain space widths.
			int p0 = k * 46, m = r.getlastpos(p0), w = k == 0 ? r.fon[13] : 0, c = r.sign[r.getsym[b[m - 1]]], g = 0;
			for (int i = p0; i < m; i++) {
				w += r.fon[r.getsym[b[i]]] * (b[i] == ' ' ? 1 + r.spaces : 1);
				g += b[i] == ' ' ? r.fon[0] : 0;
			}
			assertTrue(w <= r.height);
			if (k == 0)
				assertTrue(r.bperenos && (c == 1 || c == 0 && r.sign[r.getsym[b[m]]] == 0));
			else
				assertTrue(b[m] == ' ' && r.height - w < g); // no room for a space more each
			r.fperenos = false;
			r.fshirina = true;
		}
		r.fperenos = true; // the last line ends with the text, unbroken
		assertEquals(b.length, r.getlastpos(b.length - 20));
		assertFalse(r.bperenos);
		StringBuilder s = new StringBuilder(); // each line has room for its hyphen
		for (int i = 0; i < 60; i++)
			s.append("extraordinarily ".substring(0, 2 + i % 14)).append("militarily ");
		read(b = s.toString().getBytes());
		// Advancing by at least one byte makes the loop end even if getlastpos returns p0.
		for (int p0 = 0, m; p0 < r.textend; p0 = Math.max(m, p0 + 1)) {
			r.btab = r.bnextab;
			r.bnextab = r.bperenos = false;
			m = r.getlastpos(p0);
			int w = r.btab ? r.tab : 0, k = 0;
			for (int i = p0; i < m; i++)
				w += k != 0 | (k = r.getsym[b[i] & 255] & 255) != 0 ? r.fon[k] : 0;
			assertTrue(!r.bperenos || w + r.fon[13] < r.height);
		}
		String u = new String(new char[60]).replace('\0', '_'); // runs wider than a line
		read(("Signed:" + u + "\r\n" + u.replace('_', '-') + "\r\nend").getBytes());
		for (int p0 = 0, m, n = 0; p0 < r.textend; p0 = m, n++) { // the lines go on, full
			r.btab = r.bnextab;
			r.bnextab = r.bperenos = false;
			// Each runless 60-character line must still be split with progress, in fewer than 8
			// lines.
			assertTrue((m = r.getlastpos(p0)) > p0 && n < 8);
		}
	}
}
