/*
 * Implements a full-screen reader canvas that pages through text files, plays sound files, browses
 * folders and zip archives, and shows a Z80 emulator screen. start() loads the resource strings
 * and tables into sign[], indexed through fonidx[], then restores saved settings, reopens the last
 * text and sound, and renders pages into the int buffer screen[], which paint() wraps in image.
 * Key events go through keys(), which passes them in turn to an open dialog (yesno), the sound
 * controls, the statistics screen, a menu (menuaction/menuexit) or page turning (PgUp/PgDn). Three
 * timers drive the slideshow, per-minute housekeeping and emulator repaints. saveparam() and
 * loadparam() keep settings and per-file bookmarks in a file whose name comes from the resource
 * strings.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import net.sf.jazzlib.DataFormatException;
import net.sf.jazzlib.Inflater;

/**
 * Runnable only for the emulator: z80start() starts a thread on this object, and run() hands that
 * thread to z80.execute().
 */
class ReadPlay extends Canvas implements Runnable {

	/**
	 * Also the split point inside fonidx[]: entries below it hold glyph column offsets, and
	 * entries from it up point to groups of resource strings. sign[fonmax..] is used as scratch
	 * space by showzxkey() and unpack().
	 */
	static final int fonmax = 224; // Base count always 224
	/**
	 * page[] holds pagemax ring slots with the starts of recently shown pages, followed by zaklmax
	 * labels; label 0 (page[pagemax]) is the saved reading position.
	 */
	static final int pagemax = 32; // Book screen count
	static final int zaklmax = 6;

	/**
	 * getsym[] has symmax entries mapping a text byte to a glyph, followed by symnamemax bytes
	 * that hold the zero-terminated name of the open zip entry for the statistics screen.
	 */
	static final int symmax = 256; // Total number available characters
	static final int symnamemax = 44; // Maximum length of file name
	/**
	 * Offsets in sign[] of two 44-entry tables indexed by an emulator key code (0..43, see
	 * getkeyval): at zxcstart the keyboard-matrix code or a negative pan command, at zxkstart the
	 * character shown for that key.
	 */
	static final int zxcstart = 256;
	static final int zxkstart = 300;

	static final int datamaxstr = 150;
	static final int volumestep = 25; // sound volume step %

	/**
	 * Flags or-ed into getidx() entries; the low 14 bits (f3ff) give the index into the name list,
	 * so a list can address at most 16384 names.
	 */
	static final int fdir = 32768; // Folders
	static final int fzip = 16384; // Zip archive
	static final int f3ff = 16383; // File number mask

	/**
	 * Negative device key codes; in menus and text K_RIGHT is handled together with K_UP, and
	 * K_LEFT together with K_DOWN.
	 */
	static final int K_LEFT = -61; // Keyboard
	static final int K_RIGHT = -62;
	static final int K_UP = -59;
	static final int K_DOWN = -60;
	static final int K_FIRE = -26;
	static final int K_CALL = -11;
	static final int K_EXIT = -12;
	static final int K_SOFT_LEFT = -1;
	static final int K_SOFT_RIGHT = -4;
	static final int K_GARNITURE = -39;

	/**
	 * Pixel offsets in the sideways layout used by textout/inverse: menux is the row where menu
	 * and statistics text starts, menuxx the row for the full paths, and menux0 the inset of the
	 * cursor band from the top row and from the right edge.
	 */
	static final int menux = 55; // Menu offset x
	static final int menuxx = 8;
	static final int menux0 = 3; // Cursor offset
	static final int menuy0 = 3; // form image edge

	/**
	 * Number of attempts nextsound() makes to find a playable entry before it gives up.
	 */
	static final int tryloop = 20;

	/**
	 * Column step between lines of the statistics screen.
	 */
	static final int staty = 14;

	static final int MID = 1145654574;

	/**
	 * In keys(), a key different from the last one is dropped if it comes within this many
	 * milliseconds of the last new key.
	 */
	static final int keydelay = 300; // delay for autorepeat

	static final int paramlength = 72; // length of parameter record in the
										// ini file
	static final int tab = 6;

	static final int textrezerv = 2000;

	/**
	 * Chunk size of compressed bytes read per inflate round.
	 */
	static final int zipbufsize = 24576;
	/**
	 * sound[] gets this size when unpack() writes straight into outfile, so the buffer is reused
	 * for each chunk.
	 */
	static final int outfilesize = 77824; // buffer if sound data is written to file

	static final int pk0506size = 22; // zip end of central directory
	static final int pk0506 = 0x06054b50;
	static final int pk0102size = 46; // zip central directory entry
	static final int pk0102 = 0x02014b50;

	Main main;
	Random random = new Random();
	/**
	 * timer runs timerminute once a minute, stimer runs timerslide every 100 ms once the slideshow
	 * starts, and zxtimer runs timerrepaint while the emulator is shown. A TimerTask can be
	 * scheduled only once, so z80start() creates a new TimerRepaint each time and the slide task
	 * is scheduled only the first time.
	 */
	Timer timer = new Timer();
	Timer stimer = new Timer();
	Timer zxtimer = new Timer();
	TimerTask timerrepaint = new TimerRepaint(this);
	TimerTask timerminute = new TimerMinute(this);
	TimerTask timerslide = new TimerSlide(this);

	Player player = null;

	File txtfile = new File();
	File inifile = new File();
	File soundfile = new File();
	File outfile = new File();

	/**
	 * A handle of 0 means no file is open. loadzipdir() leaves an archive open in txthandle or
	 * soundhandle so that unpack() can later seek into it.
	 */
	int txthandle;
	int inihandle;
	int soundhandle;
	int outhandle;

	/**
	 * Raw-deflate inflater (nowrap true), as zip entries carry no zlib header; created in start()
	 * and reset before each entry.
	 */
	Inflater inflater = null;

	Thread thread = null;
	/**
	 * Central-directory bytes of the open text archive and of the open sound archive.
	 */
	byte zipdir[] = null;
	byte soundzipdir[] = null;

	/**
	 * Index [0] holds the entry count, and index k the offset of entry k inside the matching
	 * directory bytes.
	 */
	short zipidx[] = null; // Buffer with offsets of files in catalog
	short soundzipidx[] = null;

	/**
	 * Also reused as the write buffer when unzip() extracts entries to files.
	 */
	byte sound[] = null; // Sound data

	/**
	 * Holds the whole text; textend is the number of bytes used.
	 */
	byte text[] = null; // reads file fully
	byte zipbuf[] = null;

	Calendar calendar;
	VolumeControl volume;

	/**
	 * Rendering uses width as the row stride and measures the length of a text line against
	 * height, because lines are drawn as vertical strips.
	 */
	int width; // device screen width and height at start
	int height;
	int screenlength;

	/**
	 * Rebuilt with Image.createRGBImage from screen[] after each change; before start completes it
	 * holds the title picture.
	 */
	Image image = null; // Image (used as backbuffer)

	/**
	 * Name lists from File.list; setting one to null makes the next menu paint read the folder
	 * again.
	 */
	String filelist[] = null;
	String soundlist[] = null;

	/**
	 * Display order built by getidx(): [0] is the count, later entries are list indexes with
	 * fdir/fzip flags.
	 */
	short fileidx[] = null;
	short soundidx[] = null;

	/**
	 * One int per pixel, rows of width ints. With frotate on, the buffer is left turned by 180
	 * degrees after each full draw, so any partial update first calls rotate() to bring it back.
	 */
	int screen[] = null; // Screen pixel buffer
	/**
	 * The first fonmax bytes are glyph widths in columns; after them come one byte per glyph
	 * column, whose low bits (at most 8 are drawn) are the pixels.
	 */
	byte fon[] = null; // Array of all characters of the font

	/**
	 * Entries 0..fonmax-1 give where each glyph's columns start in fon[]; entries fonmax.. point
	 * to the first string offset of each string group, and those offsets follow from index 240 on.
	 */
	short fonidx[] = null; // Buffer of font offsets

	/**
	 * Starts with per-glyph class bytes and the two key tables; after that come CR-separated
	 * strings, which loadini() zero-terminates in place. Menus and messages are edited here
	 * directly to show current values.
	 */
	byte sign[] = null; // Strings loaded from ReadPlay.ini

	/**
	 * Glyph 0 is the space glyph: it also counts as a word break, and control bytes and unmapped
	 * high bytes fall onto it.
	 */
	byte getsym[] = null; // The codepage conversion table to the table of
							// characters

	int page[] = null; // Array of bookmarks
	/**
	 * pagestart..pageend bound the page ring, with pageend as the next free slot; equal values
	 * mean an empty ring, and when the ring fills, the oldest entry is dropped.
	 */
	int pagestart, pageend, pagetmp; // Cursor record and reading pages
	/**
	 * textpos is the start of the shown page, textnextpos the first byte after the last drawn
	 * page, textpagepos the start that the next PgDn records, textcachepos the page now held in
	 * image (-1 for none), and textend the text length.
	 */
	int textpos, textnextpos, textpagepos, textcachepos, textend; // Cursor
																		// reading

	int menuy, menunum, menuold, menupos, menutmp;
	/**
	 * menunum picks the list: -2 sound zip, -1 text zip, 0 text files, 2 sound files, other values
	 * a resource menu group. menupos is the 1-based cursor row, menuy the row count, menupage the
	 * first index on the shown page, and menuold the highlighted row.
	 */
	int menupage = 0; // Cursors in menu
	/**
	 * fonsizey is the glyph height in pixels; spaces is the number of extra space glyphs per space
	 * on a justified line; cmessage is the message of the color field being typed.
	 */
	int fonsizey, spaces, tmp, color, cmessage;
	/**
	 * inputpos counts the digits typed into a message field; onpage is the number of list rows per
	 * menu page.
	 */
	int inputpos, onpage;
	int lastkey;

	/**
	 * soundnamenum is the list position of the playing sound and soundlastnum the one before it,
	 * used by "back" in nextsound().
	 */
	int soundnamenum, soundlastnum, soundcachenum; // Current and last sound
													// file numbers

	long timelastkey = 0;

	/**
	 * Drawn with textout(); the ".." row is drawn after mark character 92, the same mark that tags
	 * folder rows.
	 */
	byte slash[] = { '.', '.' }; // Up directory sign
	byte symup[] = { 0x3c }; // Up, down screen mark
	byte symdn[] = { 0x3e };
	byte eof[] = { 'E', 'N', 'D' }; // End of text mark

	/**
	 * Counters advanced by the minute and slide timers: minutes since the last key for light,
	 * exit, save and stop, and 100 ms ticks left (timeslide) before the next slideshow page.
	 */
	byte timelight, timeexit, timesave, timeguard, timestop, timeslide, timetmp;

	String path = "a:/";
	String soundpath = "a:/";

	String curfile = null; // File name to put the list cursor on

	// Current open files
	String filename = null;
	String filenamepath = null;

	String soundname = null;
	String soundnamepath = null;

	String zipname = null;
	String zipnamepath = null;

	String emptystr = "";

	/**
	 * fmessage is the index in string group 0 of a message shown on the next paint (0 for none);
	 * fyesno is the dialog state handled by yesno().
	 */
	int fmessage, fyesno, foncolor, bkcolor; // Message, dialog and colors
	/**
	 * lastcodepage records which codepage table getsym[] currently holds, so that bookscreen()
	 * rebuilds it only after menus swapped in table 0.
	 */
	byte foncur, codepage, lastcodepage, fondeltay;
	/**
	 * vol runs 0..100; repeat goes to Player.setLoopCount, where -1 loops without end.
	 */
	byte vol, repeat; // Sound volume and repeat
	/**
	 * light, autoexit, autosave and autostop are counts of minutes (0 is off), and eyeguard is the
	 * minute period of the vibration; slideshow1..3 are page delays in 100 ms ticks, and slideshow
	 * is the one in use.
	 */
	byte light, autoexit, eyeguard, slideshow1, slideshow2, slideshow3,
			slideshow;
	byte autosave, autostop;
	/**
	 * offile is the offset of this text's record in the settings file (0 if none); offsound is the
	 * offset where the sound name and the next new record go. numinzip/filenuminzip and
	 * soundnuminzip are entry numbers in the text and sound archives (0 for a plain file).
	 */
	int offile, offsound, numinzip, filenuminzip, soundnuminzip;

	// Zx Spectrum
	Z80 z80 = null;
	/**
	 * Set by z80start() and cleared by stop() and z80stop().
	 */
	boolean znostop = false;
	public int fps = 1;
	public int mhz = 4;
	/**
	 * 17 keypad mappings followed by 17 used when the alt layer is on, each an emulator key code
	 * 0..43.
	 */
	public byte key[] = new byte[34];
	int fzxkey = 0;
	/**
	 * keynumber is the keypad key being configured, keydata the keypad key whose values are being
	 * cycled, and fzxkey the number of presses on it.
	 */
	int keydata, keynumber;
	boolean zxkeyalt;
	/**
	 * One byte-like row mask per keyboard half-row: a cleared bit means pressed, and
	 * resetKeyboard() sets every bit.
	 */
	public int keylines[] = new int[8];
	/**
	 * Entries 0-7 are the normal colors and 8-15 the bright ones; the zxpaint methods select them
	 * from attribute bits.
	 */
	public int colors[] = { 0x000000, 0x0000EE, 0xEE0000, 0xEE00EE, 0x00EE00,
			0x00EEEE, 0xEEEE00, 0xEEEEEE, 0x000000, 0x0000FF, 0xFF0000,
			0xFF00FF, 0x00FF00, 0x00FFFF, 0xFFFF00, 0xFFFFFF };
	/**
	 * minx/miny are the first emulated character column and row shown by zxpaint (0..10 and 0..8);
	 * maxx/maxy are how many 8-pixel cells fit along the height and width.
	 */
	public int minx = 0, miny = 0, maxx, maxy;
	/**
	 * fzx is emulator mode; fdelcr joins single line breaks so only a blank line ends a paragraph;
	 * fperenos hyphenates; fshirina justifies; ftab also breaks at sentence ends; fbigfont shows
	 * lower case as upper; frotate turns the screen 180 degrees; fmenu, fstat and fpaint select
	 * the screen state; flock locks keys; bstart becomes true once start() finishes.
	 */
	boolean fzx = false, fdelcr, fperenos, fshirina, ftab, fbigfont, frotate,
			frnd, fmute, fupdn, fautoplay, fhidden, fshowidx, f123down,
			fshowmid, fzxrotate, fzxsmall, flock, fmenu, fpaint, fstat, fplay,
			fslideshow, faltkey, bperenos, btab, bnextab, bissym, ballspace,
			bsoftr, bstart, bpgup, bcolor;

	/**
	 * Allocates emulator memory only once: 64 KB of address space, the ROM copy at 65536, and room
	 * for snapshot data from 81920. A failed ROM read is ignored, which leaves zeros.
	 */
	void loadrom() {
		if (z80.mem == null) {
			z80.mem = new byte[65536 + 65536 + 60];
			z80.reset();
			try {
				InputStream is = this.getClass().getResourceAsStream(
						"/SPECTRUM.ROM");
				is.read(z80.mem, 65536, 16384);
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * With from_txt, a snapshot already sits at z80.mem[81920..]; the ROM is copied to address 0
	 * first so that loadZ80() starts from a clean ROM. Without it, the current memory just
	 * resumes. A failed load shows message 15 but the emulator still starts.
	 */
	public void z80start(boolean from_txt) {
		if (z80.mem == null) {
			loadrom();
			System.arraycopy(z80.mem, 65536, z80.mem, 0, 16384);
		}

		if (from_txt) {
			System.arraycopy(z80.mem, 65536, z80.mem, 0, 16384);
			try {
				z80.loadZ80();
			} catch (Exception e) {
				fmessage = 15;
				repaint();
				serviceRepaints();
			}
		}

		// All keys are released and the buffer is cleared, so the smaller display modes leave no
		// remains of the page.
		resetKeyboard();
		znostop = true;
		fzx = true;
		for (int n = 0; n < screenlength; n++) {
			screen[n] = 0;
		}

		thread = new Thread(this); // starts processor ZX Spectrum
		thread.start();

		// The period is 1000/fps ms; fps 4 gives a repaint every 250 ms.
		zxtimer.schedule(timerrepaint = new TimerRepaint(this), 1000 / fps,
				1000 / fps);

		repaint();
	}

	/**
	 * Leaves the emulator for its own menu (group 9, row 1) with a full redraw; textcachepos -1
	 * makes the page draw again once the menu closes.
	 */
	public void z80stop() {

		fzx = false;
		znostop = false;
		thread = null;

		// A cancelled Timer accepts no new tasks, so a fresh one is created for the next
		// z80start().
		zxtimer.cancel(); // a repeating task may not cancel alone
		zxtimer = new Timer();

		textcachepos = -1;
		menupage = -1;
		menunum = 9;
		menupos = 1;
		fmenu = true;
		fpaint = true;

		repaint();
	}

	public void stop() {
		znostop = false;
	}

	// //// Processor ZX Spectrum

	public void run() {
		z80.execute();
	}

	// ** initialization **
	//
	ReadPlay(Main main) {
		this.main = main;
		z80 = new Z80(main, this);
		setFullScreenMode(true);

		width = getWidth();
		height = getHeight();

		screenlength = width * height;
		screen = new int[screenlength];

		// Counts of 8-pixel emulator cells: width 132 gives maxy 16.
		maxy = width >> 3;
		maxx = height >> 3;

		page = new int[pagemax + zaklmax];
		fonidx = new short[390];
		zipbuf = new byte[zipbufsize];
		getsym = new byte[symmax + symnamemax];
	}

	/**
	 * The order matters: strings come before settings, because the settings file name and the font
	 * names are resource strings. Settings come before the text and sound they name, and the font
	 * and codepage table come before the first page is measured.
	 */
	void start() {

		repaint();

		frnd = true;

		ftab = true;
		// Chained assignment: both fperenos and fdelcr become true.
		fperenos = // Line wrapping
		fdelcr = true; // remove break from text files

		// Defaults only; loadparam() overwrites them from the settings file.
		fbigfont = bpgup = bstart = fslideshow = f123down = fshowidx = fhidden = fautoplay = fupdn = fplay = fstat = fpaint = fmenu = fmute = flock = frotate = fshirina = faltkey = false;

		timeslide = timestop = timeguard = timesave = timeexit = timelight = 0;
		fyesno = fmessage = filenuminzip = soundhandle = outhandle = 0;
		inihandle = txthandle = 0;
		fonsizey = 0;
		lastkey = 0;
		soundcachenum = soundlastnum = soundnamenum = soundnuminzip = 0;
		numinzip = 0;

		lastcodepage = 0;

		inflater = new Inflater(true);

		loadini();

		bstart = false;
		// With bstart false, loadparam() opens the settings file and reads every setting, the last
		// text's name and labels, and the sound name.
		offile = loadparam();

		if (offile > 0 && filename != null && filenamepath != null
				&& File.exists(filenamepath + filename) >= 0) {
			path = filenamepath;
			// The text came from an archive: its directory is read again so loadtext() can unpack
			// entry numinzip, and the file list opens at that entry.
			if (numinzip > 0) {
				txthandle = loadzipdir(txtfile, txthandle,
						(zipnamepath = filenamepath) + (zipname = filename),
						true, false);
				menunum = -1;
				menupos = numinzip;
			}
			if (!loadtext(filenamepath, filename, numinzip)) {
				loadtext(null, "/Help.txt", 0);
			}
		} else {
			loadtext(null, "/Help.txt", 0);
		}

		if (offsound > 0 && soundname != null && soundnamepath != null
				&& File.exists(soundnamepath + soundname) >= 0) {
			soundpath = soundnamepath;
			// The sound came from an archive: the entry is inflated into sound[] before
			// loadsound() plays it.
			if (soundnuminzip > 0) {
				soundhandle = loadzipdir(soundfile, soundhandle, soundnamepath
						+ soundname, false, false);

				unpack(soundfile, soundhandle, soundzipdir,
						soundzipidx[soundnuminzip], false, false, false);
				menunum = -2;
				menupos = soundnuminzip + 1;
			} else {
				// For a plain sound file, the folder list is built now so that nextsound() has an
				// index to step through.
				menupos = 1;
				try {
					soundlist = File.list(soundpath);
					soundidx = getidx(soundpath, soundlist, false);
				} catch (IOException e) {
				}
			}
			// bstart is still false here, so loadsound() starts playback only when autoplay is on.
			loadsound(soundnamepath, soundname, soundnuminzip);
		} else {
			soundnuminzip = 0; // no zip of sounds is read
		}

		loadfon(foncur);
		prepgetsym(codepage);

		// Draws the first page; PgDn(true, true) then records it in the ring and renders the next
		// page ahead.
		textnextpos = textpagepos = textpos;
		bookscreen(textpos);

		bstart = true;

		PgDn(true, true);

		if (light != 0) {
			Light.setLightOn();
		}
		// First run after 60 s, then once a minute.
		timer.schedule(timerminute, 60000, 60000);
	}

	/**
	 * Timers are cancelled first so that no task runs during teardown. Settings are saved only if
	 * the settings file was opened, and then main.exit() finishes the application.
	 */
	void exit() {

		timer.cancel();
		timer = null;
		stimer.cancel();
		stimer = null;
		zxtimer.cancel();
		zxtimer = null;

		timerminute = null;
		timerslide = null;
		timerrepaint = null;

		if (inihandle > 0) {
			saveparam();
			try {
				inifile.close(inihandle);
			} catch (IOException e) {
			}
			inifile = null;
		}
		if (txthandle > 0) {
			try {
				txtfile.close(txthandle);
			} catch (IOException e) {
			}
			txtfile = null;
		}
		if (outhandle > 0) {
			try {
				outfile.close(outhandle);
			} catch (IOException e) {
			}
			outfile = null;
		}
		if (soundhandle > 0) {
			try {
				soundfile.close(soundhandle);
			} catch (IOException e) {
			}
			soundfile = null;
		}
		if (player != null) {
			player.deallocate();
			player.close();
			player = null;
		}

		image = null;
		screen = null;
		fon = null;
		fonidx = null;
		text = null;
		page = null;
		sign = null;
		getsym = null;
		filelist = null;
		soundlist = null;
		fileidx = null;
		soundidx = null;
		zipbuf = null;
		sound = null;

		inflater.reset();
		inflater = null;

		z80.mem = null;
		z80.rom = null;
		z80 = null;

		main.exit();
	}

	// ** load text file **
	//
	boolean loadtext(String filenamepath, String filename, int numinzip) {
		// Clears the archive entry name, so the statistics screen shows none unless an archive
		// entry sets it below.
		getsym[symmax] = 0; // no name of file in zip
		try {
			if (filenamepath == null) { // Help.txt
				filenuminzip = 0;
				InputStream is = this.getClass().getResourceAsStream(filename);
				if (is == null) {
					return false;
				}
				text = new byte[is.available()];
				textend = is.read(text, 0, text.length);
				is.close();
				// Help is no file: no name, no labels, no record; fdelcr is cleared so its line
				// breaks are kept as they are.
				this.filenamepath = this.filename = null;
				fdelcr = false;
				for (int n = 0; n < zaklmax; n++) {
					page[pagemax + n] = 0;
				}
				offile = 0;
				textcachepos = pageend = pagestart = textpagepos = textnextpos = textpos = this.numinzip = 0;
				textcachepos--;
			} else { // opens the file

				// No file was open, as with help, so joining of single line breaks is switched
				// back on.
				if (this.filename == null) {
					fdelcr = true;
				}

				// Saved before the name changes, so the old file's position and labels go into its
				// own record.
				if (bstart) {
					saveparam();
				}

				// put name of new file
				this.filenamepath = filenamepath;
				this.filename = filename;
				this.numinzip = numinzip;

				// bookmarks and parameters new file
				if (bstart) {
					// Finds the new name's record and sets textpos from its label 0, or 0 if there
					// is no record.
					offile = loadparam();
				}

				textpagepos = textnextpos = textpos;
				textcachepos = pageend = pagestart = 0;

				textcachepos--; // cachepos<0: nothing cached
				// The old text and the emulator memory are released before allocating the new
				// text.
				text = null;
				z80.mem = null; // Release memory

				System.gc();

				filenuminzip = this.numinzip;

				// A plain file is read whole and closed at once; no handle is kept.
				if (filenuminzip == 0) { // Regular text file

					if (txthandle > 0) {
						txtfile.close(txthandle);
					}

					txthandle = txtfile.open(this.filenamepath + this.filename);
					text = new byte[txtfile.length(txthandle)];
					textend = txtfile.read(txthandle, text, 0, text.length);
					txtfile.close(txthandle);
					txthandle = 0;
				} else { // Text file in .zip archive
					// The archive handle stays open from loadzipdir(), so the entry is inflated
					// straight from it.
					unpack(txtfile, txthandle, zipdir, zipidx[this.numinzip],
							true, false, false);
					if (zipdir != null) {
						int namelen;
						// The entry name (length at central-directory offset 28, name at 46) is
						// copied behind the codepage table, cut to 43 bytes and zero-terminated.
						System.arraycopy(zipdir, zipidx[this.numinzip]
								+ pk0102size, getsym, symmax,
								Math.min(symnamemax - 1, namelen = getshort(
										zipdir, zipidx[this.numinzip] + 28)));
						getsym[symmax + Math.min(symnamemax - 1, namelen)] = 0;
					}
				}
			}
		} catch (IOException e) {
			textpos = textend = offile = 0;
			return false;
		}
		// A saved position past the end, for example after the file got shorter, restarts at the
		// beginning.
		if (textpos >= textend) {
			textpos = 0;
		}
		return true;
	}

	// ** Load a font **
	//
	boolean loadfon(int nfon) {

		pageend = pagestart = 0;

		// The font's resource name is string nfon+3 of string group 1, the font menu, whose first
		// rows are other items.
		short i = fonidx[fonidx[fonmax + 1] + nfon + 3];
		int i0, n;

		try {
			InputStream is = this.getClass().getResourceAsStream(
					new String(sign, i, strlen(sign, i)));
			if (is == null) {
				return false;
			}
			fon = new byte[is.available()];
			is.read(fon);
			is.close();
		} catch (IOException e) {
			return false;
		}
		// Running sum of the widths: with widths 3 and 5, glyph 0 starts at 224, glyph 1 at 227
		// and glyph 2 at 232.
		for (i0 = fonmax, n = 0; n < fonmax; n++) {
			fonidx[n] = (short) i0;
			i0 += fon[n];
		}
		// The first character of the name string is a digit one less than the glyph height: '7'
		// gives fonsizey 8.
		fonsizey = sign[i] - '0' + 1;
		foncur = (byte) nfon;
		return true;
	}

	// ** Load the strings of ReadPlay.ini and index them **
	//
	boolean loadini() {
		short i0, i, n;

		try {
			InputStream is = this.getClass().getResourceAsStream("ReadPlay.ini");
			sign = new byte[is.available()];
			is.read(sign);
			is.close();
			// The table bytes are skipped: the strings start after the first CR at or after index
			// 344.
			i0 = 343;
			n = fonmax;
			i = 240;
		} catch (IOException e) {
			return false;
		}
		do {
			i0++;
		} while (i0 < sign.length && sign[i0] != 13);
		short first = i0;
		while (true) {
			fonidx[n++] = i; // start of a group of strings
			do {
				// Skips the CR LF, so each string starts two bytes after the previous terminator.
				i0 += 2;
				fonidx[i++] = i0;
				while (i0 < sign.length && sign[i0] != 13) {
					i0++;
				}
				// At the end of the data, the last group is closed and given a 0 entry after its
				// last offset.
				if (i0 >= sign.length) {
					fonidx[n] = i;
					fonidx[i] = 0;
					return true;
				}
				sign[i0] = 0;
			} while (sign[i0 - 2] != ((i0 - 2 > first) ? 0 : -1));
		}
	}

	/**
	 * Replaces the current player with a new one for either the bytes in sound[] (when
	 * soundnuminzip > 0) or a file URL. The new player is realized, prefetched, set to the repeat
	 * and volume settings, and started unless this is startup without autoplay.
	 */
	void loadsound(String soundnamepath, String soundname, int soundnamenum) {

		if (player != null) {
			player.deallocate();
			player.close();
			player = null;
		}

		// Remembers the previous list position for "back" in nextsound().
		soundlastnum = this.soundnamenum;
		this.soundnamenum = soundnamenum;

		try {
			if (soundnuminzip > 0) {
				// Archive entries are always handed over with the content type audio/x-mid.
				player = Manager.createPlayer(
						new ByteArrayInputStream(sound), "audio/x-mid");
			} else {
				// Only this branch records the path and name; for an archive entry they keep
				// naming the archive.
				player = Manager.createPlayer("file:///"
						+ (this.soundnamepath = soundnamepath)
						+ (this.soundname = soundname));
			}
			player.addPlayerListener(main);
			player.realize();
			player.prefetch();
			player.setLoopCount(repeat);
			volume = (VolumeControl) player.getControl("VolumeControl");
			volume.setLevel(vol); // %

			if (bstart || fautoplay) {
				player.start();
				fplay = true;
			}

		} catch (IOException e) {
		} catch (MediaException e) {
		}
		// Any failure above is ignored; a player that did not reach PREFETCHED is closed and
		// dropped.
		if (player != null && player.getState() < Player.PREFETCHED) {
			player.close(); // half made: not kept
			player = null;
		}
	}

	// ****** Secondary functions ******
	//
	// ## Remove the file from the list ##
	//
	void delete(String path, String filelist[], short fileidx[]) {
		try {
			File.delete(path + filelist[fileidx[menupos - 1] & f3ff]);
		} catch (IOException e) {
		}
	}

	// ## Input ## Replaces the characters with blanks in message j
	//
	void inputdel(int j, int num, int maxlength) {

		if (inputpos > 0) {
			int i = fonidx[fonidx[fonmax] + j];
			while (sign[++i] != 0) {
			}
			int msgpos = i - (maxlength - inputpos);
			if (num == 1) {
				msgpos++;
			}

			while (--num >= 0 && inputpos > 0) {
				sign[--msgpos] = ' ';
				inputpos--;
			}
		}
	}

	// ## Input ## add digit k to message j
	//
	void inputadd(int j, int k, int maxlength) {
		if (inputpos < maxlength - 1) {
			int i = fonidx[fonidx[fonmax] + j];
			while (sign[++i] != 0) {
			}
			int msgpos = i - (maxlength - inputpos);
			sign[++msgpos] = (byte) (k + '0');
			inputpos++;
		}
	}

	/**
	 * Shows the character for emulator key code key as the last character of message 13.
	 */
	void inputkey(byte key) {
		int i = fonidx[fonidx[fonmax] + 13];
		while (sign[++i] != 0) {
		}
		sign[i - 1] = sign[zxkstart + (0xff & key)];
	}

	/**
	 * Turns a keypad key and a press count into an emulator key code. Keys 1-6 cycle through 4
	 * codes each (0..23), and 7, 8, 9 and 0 through 5 each (24..43). Key 8 pressed twice gives 24
	 * + 5 + 1 = 30, and a sixth press wraps back to 29.
	 */
	byte getkeyval(int nk, int fak) {
		switch (nk) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return (byte) ((nk - 1) * 4 + (fak - 1) % 4);
		case 7:
		case 8:
		case 9:
			return (byte) (24 + (nk - 7) * 5 + (fak - 1) % 5);
		case 0:
			nk = 10;
			return (byte) (24 + (nk - 7) * 5 + (fak - 1) % 5);
		}
		return 0;
	}

	// ## get color from the three strings (RRR GGG BBB) at sign[]
	//
	int getcolor() {
		int i = 0, n, k, m, c;
		for (n = 0; n < 3; n++) {
			m = fonidx[fonidx[fonmax] + n + 6];
			while (sign[++m] != 0) {
			}
			m -= 4;
			k = 0;
			while ((c = sign[++m]) != 0 && c != ' ') {
				k = k * 10 + c - '0';
			}
			i = (i << 8) | (k & 255);
		}
		return i;
	}

	/**
	 * Reads the digits typed at the end of message 5, up to the first space; the number is a label
	 * in 128-byte units.
	 */
	int getnlabel() {
		int i = 0, k = 0, m = fonidx[fonidx[fonmax] + 5];
		while (sign[++m] != 0) {
		}
		m -= 7;
		while ((i = sign[++m]) != 0 && i != ' ') {
			k = k * 10 + i - '0';
		}
		return k;
	}

	// ## go to or set label
	//
	void golabels(int j) {
		if (lastkey == -1) {
			gotos(page[pagemax + j]);
		} else {
			page[pagemax + j] = textpos;
		}
		fmenu = false;
	}

	// ## Go to cursor position
	//
	void gotos(int j) {
		if (j >= textend) {
			j = textend - 1;
		}
		textcachepos = pageend = pagestart = 0;
		textcachepos--; // nothing cached
		textpos = j;
		textnextpos = textpagepos = j;
		bookscreen(j);
		PgDn(true, true);
	}

	// ## Answers to dialogs, input of label number, colors and keys
	//
	void yesno(int j) {
		switch (fyesno) {

		case 1: // delete?
			fyesno = 0;
			if (j == -1) {
				fmessage = 2;
				repaint();
				serviceRepaints();
				if (menunum == 0) {
					delete(path, filelist, fileidx);
					filelist = null;
				} else {
					delete(soundpath, soundlist, soundidx);
					soundlist = null;
				}
				menupos = 1;
			}
			break;

		case 2: // extract?
			fyesno = 0;
			if (j == -1) {
				fmessage = 2;
				repaint();
				serviceRepaints();
				if (menunum == 0) {
					// Extracting uses the sound archive fields, so afterwards the playing sound's
					// own archive is read again.
					unzip(path + filelist[fileidx[menupos - 1] & f3ff]);
					filelist = null;
				} else {
					unzip(soundpath
							+ soundlist[soundidx[menupos - 1] & f3ff]);
					soundlist = null;
				}
				if (soundnuminzip > 0) { // the sound's own zip again
					soundhandle = loadzipdir(soundfile, soundhandle,
							soundnamepath + soundname, false, false);
				}
				menupos = 1;
			}
			break;

		case 3: // Go to label?
			// Digits edit the label field in message 5; other keys not listed are ignored without
			// a repaint.
			if (j >= '0' && j <= '9') {
				fmessage = 5;
				inputadd(5, j - '0', 7);
				break;
			}
			switch (j) {
			case K_FIRE:
			case K_SOFT_RIGHT:
				fyesno = 0;
				fmenu = false;
				// The typed label is in 128-byte units, as on the statistics screen: label 10 goes
				// to byte 1280.
				gotos(getnlabel() << 7);
				return;
			case K_EXIT:
				fyesno = 0;
				break;
			case K_SOFT_LEFT:
				fmessage = 5;
				inputdel(5, 1, 7);
				break;
			default:
				return;
			}
			break;

		case 4: // input of color components
			if (j >= '0' && j <= '9') {
				fmessage = cmessage;
				inputadd(fmessage, j - '0', 4);
				break;
			}
			switch (j) {
			case K_FIRE:
			case K_SOFT_RIGHT:
				// Moves to the next color field (messages 6, 7, 8). After the last one, the new
				// color takes effect, the old one is kept in color, and dialog 5 asks whether to
				// keep it.
				cmessage++;
				if (cmessage < 9) {
					fmessage = cmessage;
					inputpos = 4;
					inputdel(cmessage, 4, 4);
					break;
				}
				if (bcolor) {
					color = foncolor;
					foncolor = getcolor();
				} else {
					color = bkcolor;
					bkcolor = getcolor();
				}
				fyesno++;
				fmessage = 9;
				break;
			case K_EXIT:
				fyesno = 0;
				break;
			case K_SOFT_LEFT:
				fmessage = cmessage;
				inputdel(cmessage, 1, 4);
				break;
			default:
				return;
			}
			break;

		case 5: // choose/cancel selected color (finish)
			fyesno = 0;
			// Any key but soft-left restores the previous color.
			if (j != K_SOFT_LEFT) {
				if (bcolor) {
					foncolor = color;
				} else {
					bkcolor = color;
				}
			}
			break;

		case 6: // load .z80 state

			fyesno = 0;
			if (j == K_SOFT_RIGHT || j == K_FIRE
					|| (j >= '0' && j <= '9')) {

				if (z80.mem == null) {
					loadrom();
				}
				// Only digit keys pick a slot file; fire and soft-right reload the snapshot data
				// already at z80.mem[81920].
				if (j - '0' >= 0) {
					loadsave(j - '0', false);
				}

				try {
					z80.loadZ80();
				} catch (Exception e) {
				}

				z80start(false);
				return;
			}

			break;

		case 7: // save .z80 state
			fyesno = 0;
			if (j == K_SOFT_RIGHT || j == K_FIRE
					|| (j >= '0' && j <= '9')) {
				if (z80.mem != null) {
					z80.saveZ80();
					if (j - '0' >= 0) {
						fmessage = 2;
						repaint(); // Save in two stages for
						serviceRepaints(); // the "Wait" screen to appear
						// Writes the data prepared by saveZ80() to the slot file of the chosen
						// digit.
						loadsave(j - '0', true);
					}
				}

				repaint();
				serviceRepaints();
				z80start(false);
				return;
			}
			break;

		case 8: // dialog configure key (start)
			// The first key chosen is the keypad key to configure; its current value is shown in
			// message 13.
			if ((keynumber = getkey(j)) < 0) {
				fyesno = 0;
				break;
			}
			inputkey(key[keynumber + (zxkeyalt ? 17 : 0)]);
			fyesno++;
			fmessage = 13;
			fzxkey = 0;
			break;

		case 9: // configure key (repeated)
			int i;

			// Soft-right or fire ends the dialog and stores the last value shown, if the key was
			// pressed at least once.
			if ((i = getkey(j)) == -2 || i == 12) {
				fyesno = 0;
				if (fzxkey > 0) {
					key[keynumber + (zxkeyalt ? 17 : 0)] = getkeyval(keydata,
							fzxkey);
				}

			} else {
				if (i < 0) {
					fyesno = 0;
					break;
				}

				// Pressing a different keypad key restarts the cycle on that key's codes.
				if (keydata != i) {
					fzxkey = 0;
					keydata = i;
				}

				inputkey(getkeyval(keydata, ++fzxkey));

				fmessage = 13;
			}

			break;

		default: {
			fyesno = 0;
			return;
		}
		}
		fpaint = true;
		repaint();
		serviceRepaints();
	}

	// ******* Functions handling ******************

	// *** Save/load state (0-9) .z80 ***
	//
	void loadsave(int fz80, boolean mod) {
		if (fz80 < 0 || fz80 > 9) {
			return;
		}

		short i0, i = i0 = fonidx[fonidx[fonmax] + 1];
		while (sign[++i] != 0) {
		}
		sign[i - 5] = (byte) (fz80 + '0');
		String zxname = new String(sign, i0, strlen(sign, i0));
		try {
			if (mod) {
				// With 60000 bytes or less free, nothing is written and no message is shown.
				if (File.spaceAvailable() > 60000) {
					if (outhandle > 0) {
						outfile.close(outhandle);
					}
					outhandle = outfile.open(zxname);
					outfile.write(outhandle, z80.mem, 81920, z80.zxfilesize);
					outfile.close(outhandle);
					outhandle = 0;
				}
			} else {
				if (File.exists(zxname) >= 0) {
					outhandle = outfile.open(zxname);
					// The read is capped at the space after offset 81920.
					z80.zxfilesize = outfile.read(outhandle, z80.mem, 81920,
							Math.min(z80.mem.length - 81920,
									outfile.length(outhandle)));
					outfile.close(outhandle);
					outhandle = 0;
				}
			}
		} catch (IOException e) {

		}
	}

	/**
	 * Fills the screen white and lists the 17 keypad keys with the characters they send, in two
	 * columns starting at row 20 and at height - 50. Each row is built as a five-character string
	 * in the scratch bytes at sign[fonmax].
	 */
	void showzxkey(boolean alt) {
		int y = 8, x = 20;
		byte j = ' ';

		for (int n = 0; n < screenlength; n++) {
			screen[n] = 0xFFFFFF;
		}
		for (int n = 0; n < 17; n++) {
			if (n < 10) {
				j = (byte) (n + '0');
			} else
				switch (n) {
				case 10:
					j = '#';
					x = height - 50;
					y = 8;
					break;
				case 11:
					j = '*';
					break;
				case 12:
					j = 'X';
					break;
				case 13:
					j = '_';
					break;
				case 14:
					j = '^';
					break;
				case 15:
					j = '<';
					break;
				case 16:
					j = '>';
					break;
				}

			sign[fonmax] = j;
			sign[fonmax + 1] = ' ';
			sign[fonmax + 2] = '=';
			sign[fonmax + 3] = ' ';
			sign[fonmax + 4] = sign[zxkstart + key[n + (alt ? 17 : 0)]];
			textout(x, y, sign, fonmax, 0, 5);
			y += 12;
		}
		if (frotate) {
			rotate();
		}
	}

	/**
	 * Maps key codes to keypad indexes: digits 0-9, # 10, * 11, fire 12, left 13, right 14, up 15,
	 * down 16; soft-right -2, soft-left -3, and any other key -1.
	 */
	int getkey(int j) {
		switch (j) {
		case K_UP:
			j = 15;
			break;
		case K_DOWN:
			j = 16;
			break;
		case K_LEFT:
			j = 13;
			break;
		case K_RIGHT:
			j = 14;
			break;
		case K_FIRE:
			j = 12;
			break;
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			j = j - '0';
			break;
		case '#':
			j = 10;
			break;
		case '*':
			j = 11;
			break;
		case K_SOFT_RIGHT:
			j = -2;
			break;
		case K_SOFT_LEFT:
			j = -3;
			break;
		default:
			j = -1;
		}
		return j;

	}

	//
	// keyPressed once
	//
	public void keyPressed(int j) {
		keys(j, true, false);
	}

	//
	// keyReleased once
	//
	public void keyReleased(int j) {
		// Releases matter only to the emulated keyboard, which tracks both press and release.
		if (fzx) {
			keys(j, false, false);
		}
	}

	//
	// keyRepeated autorepeat
	//
	public void keyRepeated(int j) {
		// Repeats are dropped in emulator mode, where a held key already stays pressed in
		// keylines.
		if (!fzx) {
			keys(j, true, true);
		}
	}

	/**
	 * Dispatches a key in a fixed order: emulator keys, debounce, key lock, open dialog, key
	 * remapping, sound controls, statistics screen, menu, then page turning. mod is false only for
	 * releases, which reach here only in emulator mode; period marks autorepeat.
	 */
	void keys(int j, boolean mod, boolean period) { // mod=true PRESS, =false
													// RELEASE

		if (timelight == light) {
			Light.setLightOn();
		}
		timestop = timeexit = timelight = 0;

		if (fzx) {
			switch (j) {

			case K_GARNITURE:
				if (mod) {
					if (player != null) {
						if (player.getState() == Player.STARTED) {
							nextsound(true);
						}
					}
				}
				return;

			case K_SOFT_LEFT:
				if (mod) {
					faltkey = !faltkey;
				}
				return;

			case K_SOFT_RIGHT:
				if (mod) {
					fpaint = true;
					fmenu = true;
					menunum = 9;
					menupos = 1;
					z80stop();
					repaint();
					serviceRepaints();
				}
				return;

			case K_CALL:
				if (mod) {
					if (player != null) {
						try {
							if (player.getState() == Player.STARTED) {
								player.stop();
								fplay = false;
							} else {
								player.start();
								fplay = true;
							}
						} catch (MediaException e) {
						}
					}
				}
				return;
			}

			int i;

			// Keypad keys go through the key table; the alt layer adds 17.
			if ((i = getkey(j)) < 0) {
				return;
			}

			if (faltkey) {
				i += 17;
			}

			// Negative table entries pan the full-size view within its limits instead of pressing
			// a key.
			switch (sign[zxcstart + key[i]]) {
			case -1:
				if (minx > 0) {
					minx--;
				}
				return;
			case -2:
				if (minx < 10) {
					minx++;
				}
				return;
			case -3:
				if (miny > 0) {
					miny--;
				}
				return;
			case -4:
				if (miny < 8) {
					miny++;
				}
				return;
			}

			// Bits 4-6 of the code pick the keyboard line and bits 0-2 the bit. Code 0x23 pressed
			// clears bit 3 of keylines[2], and its release sets it again.
			int a = sign[zxcstart + key[i]];
			int l = (a >> 4) & 7;

			if (mod) {
				keylines[l] &= ~(1 << (a & 7));
			} else {
				keylines[l] |= 1 << (a & 7);
			}
			return;
		}

		// Debounce: a new key within keydelay ms of the last new key is dropped, while repeats of
		// the same key pass.
		if (j != lastkey) {
			if (System.currentTimeMillis() - timelastkey < keydelay) {
				return;
			}
			lastkey = j;
			timelastkey = System.currentTimeMillis();
		}

		if (!flock) {

			if (fyesno != 0) {
				yesno(j);
				return;
			}

			// Option to turn pages with 1, 2, 3 and 5 as well, mapped to 8 while reading.
			if (f123down && !fstat && !fmenu) {
				switch (j) {
				case KEY_NUM1:
				case KEY_NUM2:
				case KEY_NUM3:
				case KEY_NUM5:
					j = KEY_NUM8;
					break;
				}
			}

			// A page turned by 180 degrees swaps left/right and 4/6.
			if (frotate) {
				switch (j) {
				case K_LEFT:
					j = K_RIGHT;
					break;
				case K_RIGHT:
					j = K_LEFT;
					break;
				case KEY_NUM4:
					j = KEY_NUM6;
					break;
				case KEY_NUM6:
					j = KEY_NUM4;
					break;
				}
			}
			// Rotates the arrow keys by a quarter turn.
			if (fupdn)
				switch (j) {
				case K_RIGHT:
					j = K_UP;
					break;
				case K_LEFT:
					j = K_DOWN;
					break;
				case K_DOWN:
					j = K_LEFT;
					break;
				case K_UP:
					j = K_RIGHT;
					break;
				}
			if (!fmute) {
				if (j == K_CALL) {
					if (player != null) {
						try {
							if (player.getState() == Player.STARTED) {
								player.stop();
								fplay = false;
							} else {
								player.start();
								fplay = true;
							}
						} catch (MediaException e) {
						}
					}
					return;
				}

				// While sound plays, these keys control the player instead of pages: right goes
				// back to the previous sound, left, * and the extra key go to the next, and 1 and
				// 3 change the volume by 25 within 0..100.
				if (fplay) {
					switch (j) {
					case K_RIGHT:
						if (player != null) {
							if (player.getState() == Player.STARTED) {
								nextsound(false);
								if (fstat) {
									repaint();
									serviceRepaints();
								}
							}
						}
						return;

					case K_LEFT:
					case K_GARNITURE:
					case KEY_STAR:
						if (player != null) {
							if (player.getState() == Player.STARTED) {
								nextsound(true);
							}
						}
						return;

					case KEY_NUM1:
						vol -= volumestep;
						if (vol < 0) {
							vol = 0;
						}
						if (player != null) {
							volume.setLevel(vol);
						}
						return;

					case KEY_NUM3:
						vol += volumestep;
						if (vol > 100) {
							vol = 100;
						}
						if (player != null) {
							volume.setLevel(vol);
						}
						return;
					}
				}
			}

			// On the statistics screen, # toggles the key lock; 4, 2 and 6 start the slideshow
			// with delay 3, 2 and 1 (by falling through to the next case); any key closes the
			// screen.
			if (fstat) {
				timetmp = 0;
				switch (j) {
				case KEY_POUND:
					flock = !flock;
					return;
				case KEY_NUM4:
					timetmp++;
				case KEY_NUM2:
					timetmp++;
				case KEY_NUM6:
					timetmp++;
					slideshow = timeslide = (timetmp == 1 ? slideshow1
							: timetmp == 2 ? slideshow2 : slideshow3);
					// The slide task is scheduled only the first time, since a TimerTask can't be
					// scheduled twice.
					if (!fslideshow) { // 100 ms a tick
						stimer.schedule(timerslide, 100, 100);
					}
					fslideshow = true;
				}
				// textcachepos -1 forces the page to draw again.
				fstat = !fstat;
				textcachepos = -1;
				PgDn(false, true);
				return;
			}

			if (fmenu) {
				switch (j) {

				case K_FIRE:
				case K_SOFT_RIGHT:
				case K_SOFT_LEFT:
				case KEY_NUM5:
					fpaint = true;
					menuaction();
					break;

				case K_EXIT: // Cancel
					menuexit();
					break;

				case K_RIGHT:
				case K_UP:
				case KEY_NUM2:
				case KEY_NUM6:
					// A move that crosses a page boundary sets fpaint for a full redraw; otherwise
					// only the cursor band moves.
					menutmp = (menupos - 1) / onpage;
					menupos--;
					if (menupos < 1) {
						// Wraps to the last row; an empty menu (menuy 0) stays on row 1.
						menupos = menuy;
						if (menupos == 0) {
							menupos++;
						}
					}
					if ((menupos - 1) / onpage != menutmp) {
						fpaint = true;
					}
					break;

				case K_LEFT:
				case K_DOWN:
				case KEY_NUM0:
				case KEY_NUM4:
				case KEY_NUM8:
					menutmp = (menupos - 1) / onpage;
					menupos++;
					if (menupos > menuy) {
						menupos = 1;
					}
					if ((menupos - 1) / onpage != menutmp) {
						fpaint = true;
					}
					break;

				// Delete is offered only in the two file lists, and not on the ".." row.
				case KEY_POUND:
					if (menupos > 1 && (menunum == 0 || menunum == 2)) { // Only in
																	// file lists
						fyesno = 1; // Dialog delete
						fmessage = 3;
					}
					break;

				// Extract is offered only for names ending in .ZIP.
				case KEY_NUM9:
					if (menupos < 2) {
						return;
					}
					if (menunum == 0
							&& (filelist != null)
							&& (filelist[fileidx[menupos - 1] & f3ff].toUpperCase()
									.endsWith(".ZIP"))) {
						fyesno = 2; // Dialog extract
						fmessage = 4;
					} else {
						if (menunum == 2
								&& soundlist != null
								&& (soundlist[soundidx[menupos - 1] & f3ff]
										.toUpperCase().endsWith(".ZIP"))) {
							fyesno = 2; // Dialog extract
							fmessage = 4;
						} else {
							return;
						}
					}
					break;

				case KEY_NUM7:

					return;

				// Any other key closes or leaves the menu.
				default:
					menuexit();
					break;

				}
				repaint();
				serviceRepaints();
				return;

			}

			// ### Cursor in text ###
			//
			switch (j) {

			case K_RIGHT:
			case K_UP:
			case KEY_NUM2:
				// With no earlier page in the ring, PgUp() measures backwards through the text
				// instead.
				if (pagestart == pageend) {
					PgUp();
				} else {
					// Drops the page on screen from the ring and shows the entry before it, which
					// stays as the last entry.
					pageend--;
					pagetmp = pageend;
					if (pageend < 0) {
						pageend = pagemax - 1;
					}
					if (pagestart == pageend) {
						PgUp();
					} else {
						pagetmp--;
						if (pagetmp < 0) {
							pagetmp = pagemax - 1;
						}
						textpos = page[pagetmp];
						PgDn(false, false);
					}
				}
				break;

			case K_FIRE:
			case KEY_NUM5:
				fstat = true;
				repaint();
				serviceRepaints();
				break;
			case K_EXIT:
				frotate = !frotate;
				textcachepos = -1;
				PgDn(false, true);
				break;
			case K_SOFT_RIGHT:
				// onpage is preset to the resource menus' row count, and table 0 is loaded because
				// menu strings use codepage 0.
				onpage = 11;
				if (lastcodepage != 0) {
					prepgetsym(0);
				}
				menunum = 3;
				menupos = 1; // Go to Menu
				fpaint = true;
				fmenu = true;
				repaint();
				serviceRepaints();
				break;
			case K_SOFT_LEFT:
				onpage = 11;
				if (lastcodepage != 0) {
					prepgetsym(0);
				}
				bsoftr = false;
				menunum = 6;
				menupos = 1; // Go to Menu
				fpaint = true;
				fmenu = true;
				repaint();
				serviceRepaints();
				break;
			case KEY_POUND:
				// While the slideshow runs, # delays the next page by 6 ticks; otherwise it falls
				// through to page down.
				if (fslideshow) {
					timeslide += tab;
					break;
				}
			default:
				PgDn(true, true);
			}
		} else if (fstat && j == KEY_POUND) {
			flock = false;
		}
		return;
	}

	// end key

	void PgUp() {

		int i, y, k = 0;
		// Lines per screen: width 132 with fonsizey 8 and spacing 0 gives 16.
		int bold = 0, lines = width / (fonsizey + fondeltay);

		if ((i = Math.min(textpos, textend - 1)) > 0) {

			do {

				// y is the length of the line being built, starting from the indent.
				y = ftab ? tab : 0;
				do {

					// A paragraph break ends the line: any CR, or with fdelcr only a CR with
					// another CR two bytes earlier.
					if (!fdelcr) {
						if (text[i] == 13) {
							i--;
							break;
						}
					} else {
						if (text[i] == 13 && i - 2 > 0 && text[i - 2] == 13) {
							i--;
							break;
						}
					}

					if (ftab && text[i] == '.' && i > 0 && text[i - 1] != '.') {
						i--;
						break;
					}
					// A run of spaces counts once: a space adds width only when the character
					// after it (already seen) is not a space.
					k = getsym[text[i] & 255] & 255;

					if (k != 0 || bold != 0) {
						y += fon[k];
					}

					bold = k;

					if (y >= height || --i <= 0) {
						break;
					}

				} while (true);

				if (--lines <= 0 || i <= 0) {
					break;
				}

			} while (true);

			// Unless hyphenation is on with one of fonts 0..2, the start moves 20 bytes forward.
			if (i > 0) {
				if (!fperenos || foncur > 2) {
					i += 20;
				}
			}

			pageend = pagestart = 0;
			textpos = textpagepos = i;
			PgDn(true, false);
		}
	}

	//
	//
	//
	void PgDn(boolean mod, boolean mod1) {
		if (mod) {
			if (textpos != textend) { // the end mark is a page of its own
				page[pageend] = textpos = textpagepos;
				pageend++;
				if (pageend >= pagemax) {
					pageend = 0;
				}
				// When the ring is full, the oldest entry is dropped.
				if (pageend == pagestart) {
					pagestart++;
					if (pagestart >= pagemax) {
						pagestart = 0;
					}
				}
			}
		}
		repaint();
		serviceRepaints();

		// textnextpos was set by paint's bookscreen() for the page just shown.
		textpagepos = textnextpos;

		// Rendering ahead sets textcachepos to the next page's start, so the next PgDn finds
		// textpos equal to it and shows image without drawing.
		if (mod1) {
			bookscreen(textnextpos);
		}
	}

	//
	// rotate the screen by 180 degrees
	//
	void rotate() {
		int tmp;
		int j, l;

		j = l = screenlength >> 1;
		l--;
		while (j > 0) {
			tmp = screen[--j];
			screen[j] = screen[++l];
			screen[l] = tmp;
		}
	}

	//
	// preparation of Russian characters for the selected code page
	// in the conversion table getsym
	//
	void prepgetsym(int npage) {
		int cp1, cp2, cp3, cp4;
		lastcodepage = (byte) npage;
		if (npage == 0) {
			cp1 = 0x80;
			cp2 = 0x90;
			cp3 = 0xa0;
			cp4 = 0xe0;
		} else if (npage == 1) {
			cp1 = 0xc0;
			cp2 = 0xd0;
			cp3 = 0xe0;
			cp4 = 0xf0;
		} else {
			cp1 = 0xb0;
			cp2 = 0xc0;
			cp3 = 0xd0;
			cp4 = 0xe0;
		}
		// Printable ASCII maps to glyph byte - 0x20 ('A', 0x41, gives glyph 0x21); control bytes
		// and high bytes fall onto glyph 0 unless a block below sets them.
		for (int n = 0; n < 256; n++) {
			if (n < 0x20) {
				getsym[n] = 0;
			} else if (n < 0x80) {
				getsym[n] = (byte) (n - 0x20);
			} else {
				getsym[n] = 0;
			}
		}
		for (int n = 0x00; n < 0x10; n++) {
			getsym[cp1 + n] = (byte) (0xa0 + n);
		}
		for (int n = 0x00; n < 0x10; n++) {
			getsym[cp2 + n] = (byte) (0xb0 + n);
		}
		for (int n = 0x00; n < 0x10; n++) {
			// With the big font, the last two blocks reuse the glyphs of the first two, just as
			// a..z reuse A..Z below.
			getsym[cp3 + n] = (byte) ((fbigfont ? 0xa0 : 0xc0) + n);
		}
		for (int n = 0x00; n < 0x10; n++) {
			getsym[cp4 + n] = (byte) ((fbigfont ? 0xb0 : 0xd0) + n);
		}

		if (fbigfont) { // for big font
			for (int n = 0x61; n < 0x7b; n++) {
				getsym[n] = (byte) (n - 0x40);
			}
		}
		// For codepages 0 and 2, bytes 0xf0 and 0xf1 reuse the glyphs of 'E' (0x25) and 'e'
		// (0x45).
		if (npage != 1) {
			getsym[0xf0] = '%';
			getsym[0xf1] = 'E';
		}
	}

	//
	// returns the end position of the line starting at n
	//
	int getlastpos(int n) {

		int bold = 0, k, p0, sw = 0, leftspace, j, k0;

		p0 = n;

		// An indented line starts tab pixels in.
		leftspace = btab ? tab : 0;

		n--;

		while (leftspace < height) { // read line string

			if (++n >= textend) {
				return textend; // the rest of the text fits the line
			}

			if (!fdelcr) {
				if (text[n] == 13) {
					bnextab = true;
					n++;
					break;
				}

			} else {
				// With fdelcr, only a CR that has another CR two bytes later (an empty line) ends
				// a paragraph; single breaks flow on.
				if (text[n] == 13 && n < textend - 3 && text[n + 2] == 13) {
					bnextab = true;
					n++;
					break;
				}
			}

			// With ftab, a period ends the line if a non-dot character sits two before it, the
			// character before is not a digit, and a space or CR follows. This keeps "..." and
			// numbers like "3.5" on the line.
			if (ftab && text[n] == '.' && n > 1 && n < textend - 2
					&& getsym[text[n - 2] & 255] != 0 && text[n - 2] != '.'
					&& (text[n - 1] < '0' || text[n - 1] > '9')
					&& (text[n + 1] == 32 || text[n + 1] == 13)) {
				bnextab = true;
				n++;
				leftspace += fon[14];
				break;
			}

			k = getsym[text[n] & 255] & 255;

			if (k != 0) {
				bissym = true; // Not free line
			}

			// Runs of spaces count once; sw counts the spaces used for justification.
			if (k != 0 || bold != 0) {
				leftspace += fon[k];
				if (k == 0) {
					sw++;
				}
			}
			bold = k;

		}

		if (n > textend - 1) {
			n = textend - 1;
		}

		// A paragraph end that fits is final; if the line overflowed first, normal wrapping
		// applies.
		if (bnextab) {
			if (leftspace < height) {
				return n;
			} else {
				bnextab = false;
			}
		}

		j = n;
		int e = j; // the line cut at its width
		n++;

		// A space at the cut point is not stretched when justifying.
		if (fshirina) {
			if (getsym[text[j] & 255] == 0) {
				sw--;
			}
		}

		// step back to the beginning of the last word
		while (--n > p0 && (k = getsym[text[n] & 255] & 255) != 0) {
			leftspace -= fon[k];
		}

		if (n <= p0) { // one word wider than the line
			n = p0;
			if (!fperenos) {
				return j;
			}
		}

		if (!fperenos) { // spaces between words
			// Extra spaces per gap = free room / (gaps * space width): 20 px free, 4 gaps and a 3
			// px space give 1 extra space glyph each.
			if (fshirina && sw > 0) {
				spaces = ((height - leftspace) / (sw * fon[0]));
			}
			return n;
		}

		k0 = n;

		bperenos = false;

		// The class bytes at the start of sign[] decide where a word may be split; k0 is moved
		// back over characters of class below 2.
		while (k0 > 0 && sign[getsym[text[k0] & 255] & 255] < 2) {
			k0--;
		}

		k0++;
		if (j - k0 < 2) {
			return k0;
		}
		j--;
		// Recomputes the line length up to j before scanning back for a split.
		for (k = n; k < j;) { // leftspace: the line up to j
			leftspace += fon[getsym[text[++k] & 255] & 255];
		}
		// A split needs room for the hyphen glyph (13). It is taken after a class-1 character, or
		// between two class-0 characters.
		while (--j > k0 && j >= p0) { // look for a place to break the word
			if ((leftspace -= fon[getsym[text[j + 1] & 255] & 255])
					+ fon[13] >= height) { // a line holds height - 1 columns
				continue; // no room for the hyphen
			}
			bold = sign[getsym[text[j] & 255] & 255];
			if (bold == 1) {
				bperenos = true;
				break;
			}
			if (bold == 0 && sign[getsym[text[j + 1] & 255] & 255] == 0) {
				bperenos = true;
				break;
			}
		}
		if (bperenos) {
			return j + 1;
		} else {
			return n > p0 ? k0 : e; // a word wider than the line: cut
		}

	}

	// ** draws page of the book to the screen buffer **
	//
	void bookscreen(int pos) {
		int i, m, fs, maxloop, n, y, x, k, p;
		int j = 0; // first bit of the glyph column drawn

		// y is the index of the strip's first pixel in screen row 1. Each line subtracts one
		// strip, and drawing stops once a strip would begin left of that row.
		y = width + width;
		y += fondeltay;

		if (lastcodepage != codepage) {
			prepgetsym(codepage);
		}

		// At most 8 pixels per glyph column are drawn, as each column is one byte.
		maxloop = ((fonsizey > 8) ? 8 : fonsizey);

		// clear screen
		for (int f = 0; f < screenlength; f++) {
			screen[f] = bkcolor;
		}

		if (pos < 0) {
			// nothing to draw
		} else if (pos < textend) {

			textcachepos = pos;
			ballspace = bnextab = btab = false;

			while (true) {

				y -= fonsizey + fondeltay;

				if (y < width - 1) {
					break;
				}

				// A strip starting one pixel left of the row has its first pixel skipped (j = 1),
				// so it doesn't wrap into row 0.
				if (y == width - 1) {
					j = 1;
				}

				i = 0;

				spaces = 0;

				btab = bnextab;

				// After a blank line, further blank lines are skipped, so runs of empty lines take
				// one strip.
				do { // skip empty lines after an empty line

					bissym = bnextab = bperenos = false;

					m = getlastpos(pos);

					if (bissym) {
						break; // No free line
					}

					if (!ballspace) {
						break;
					}

					pos = m + 1;

				} while (m < textend - 1);

				ballspace = !bissym;

				n = y;

				// A line that starts a paragraph is moved tab rows down.
				if (btab) {
					n += tab * width;
				}

				for (; pos < m && pos < textend; pos++) { // draw line

					// A space after a space is not drawn; a justified space is drawn spaces extra
					// times.
					if ((k = getsym[text[pos] & 255] & 255) != 0 || i != 0) {
						p = spaces;

						do {

							// Glyphs that would run past the end of the buffer are dropped.
							if (n + width * (fon[k] - 1) < screenlength) {
								for (int r = 0; r < fon[k]; r++) {
									fs = fon[fonidx[k] + r] >> j;
									for (x = j; x < maxloop; x++) {
										if ((fs & 1) != 0) {
											screen[n + x] = foncolor;
										}
										fs >>= 1;
									}
									n += width;
								}
							}

						} while (k == 0 && p-- > 0);
					}
					i = k;
				}

				if (bperenos) { // hyphen
					if (n + width * (fon[13] - 1) < screenlength) {
						for (int r = 0; r < fon[13]; r++) {
							fs = fon[fonidx[13] + r] >> j;
							for (x = j; x < maxloop; x++) {
								if ((fs & 1) != 0) {
									screen[n + x] = foncolor;
								}
								fs >>= 1;
							}
							n += width;
						}
					}
				}

				if (pos >= textend - 1) {
					break;
				}

			}

			textnextpos = Math.min(pos, textend);

		} else {
			// At or past the end, only the END mark is drawn.
			textcachepos = textend;
			textnextpos = textend;
			textout(0, 0, eof, 0, 0, 0);
		}

		if (frotate) {
			rotate();
		}

		image = Image.createRGBImage(screen, width, height, false);

	} // end bookScreen

	/**
	 * Before startup finishes, it shows the title picture. In emulator mode, one of the three zx
	 * painters draws. Otherwise a pending message overlays the buffer, or the statistics screen or
	 * menu is drawn, or the page is drawn if image doesn't hold it yet.
	 */
	public void paint(Graphics g) {

		if (bstart) {
			if (fzx) {
				if (fzxrotate) {
					zxpaintrotate(g);
				} else if (fzxsmall) {
					zxpaintsmall(g);
				} else {
					zxpaint(g);
				}
				return;
			}

			if (fmessage != 0) { // message window
				// message() draws in the unturned layout, so the buffer is turned back first.
				if (frotate) {
					rotate();
				}
				if (lastcodepage != 0) {
					prepgetsym(0);
				}
				message(sign, fonidx[fonidx[fonmax] + fmessage], 0, 3);
				fmessage = 0;
				fpaint = true;
				image = Image.createRGBImage(screen, width, height, false);
			} else if (fstat) {
				statistic();
			} else if (fmenu) {
				// fpaint requests a full redraw of the list or menu; otherwise the buffer still
				// holds the menu, and only the cursor moves.
				if (fpaint) {
					fpaint = false;
					cls();
					border();
					switch (menunum) {
					case -2:
						showzip(soundzipdir, soundzipidx, false); // .zip
						break;
					case -1:
						showzip(zipdir, zipidx, true); // .zip
						break;
					case 0:
						if (filelist == null) {
							try {
								filelist = File.list(path);
								fileidx = getidx(path, filelist, true);
							} catch (IOException e) {
							}
						}
						showlist(filelist, fileidx);
						break;
					case 2:
						if (soundlist == null) {
							try {
								soundlist = File.list(soundpath);
								soundidx = getidx(soundpath, soundlist, false);
							} catch (IOException e) {
							}
						}
						showlist(soundlist, soundidx);
						break;
					default:
						showsystem();
						break;
					}
				} else {
					// The menu buffer was left turned at the end of the last paint, so it is
					// turned back before menucursor() edits it.
					if (frotate) {
						rotate();
					}
				}
				menucursor();
			} else {
				if (textpos != textcachepos) {
					bookscreen(textpos);
					textpagepos = textnextpos;
				}
			}

			if (fstat || fmenu) {
				// Menus and statistics are drawn unturned and turned once at the end.
				if (frotate) {
					rotate();
				}
				image = Image.createRGBImage(screen, width, height, false);
			}

		} else {
			if (image == null) { // title screen
				try {
					image = Image.createImage("/Title.png");
				} catch (IOException e) {
				}
			}
		}

		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// **** draw graphics ********
	//
	// ## Inverse rectangle
	//
	void inverse(int y, int x, int h, int w) {
		int i = (y + 1) * width - x - w;
		do {
			for (int n = 0; n < w; n++) {
				screen[i + n] = (screen[i + n] == bkcolor) ? foncolor : bkcolor;
			}
			i += width;
		} while (--h > 0);
	}

	void cls() {
		for (int n = 0; n < screenlength; n++) {
			screen[n] = bkcolor;
		}
	}

	// ## Display the border of the menu ##
	//
	void border() {
		int i, j;
		int n, j1;
		int k, k1;

		n = 1;

		j1 = width * 3;
		j = screenlength - j1;

		for (int i1 = 0; i1 < width; i1++) {
			screen[j++] = screen[j1--] = bkcolor;
		}

		j = 0;
		i = 3;
		while (j < height) {
			screen[i] = bkcolor;
			j++;
			i += width;
		}

		j = 0;
		j1 = screenlength;
		for (i = 0; i < 3; i++) {
			for (int i1 = 0; i1 < width; i1++) {
				screen[j++] = screen[--j1] = (n != 0) ? bkcolor : foncolor;
				n = (n == 0) ? 1 : 0;
			}
			n = (n == 0) ? 1 : 0;
		}

		n = 1;
		k = 0;
		k1 = width - 3;
		for (i = 0; i < height - 3; i++) {
			if (n != 0) {
				screen[k] = screen[k + 2] = screen[k1 + 1] = bkcolor;
				screen[k + 1] = screen[k1 + 2] = screen[k1] = foncolor;
			} else {
				screen[k] = screen[k + 2] = screen[k1 + 1] = foncolor;
				screen[k + 1] = screen[k1 + 2] = screen[k1] = bkcolor;
			}
			k += width;
			k1 += width;
			n = (n == 0) ? 1 : 0;
		}
	}

	// ## Draw a framed window
	//
	void window(int y, int x, int h, int w) {

		int j;

		if (h > height - y) {
			h = height - y;
		}

		j = (y + 1) * width - x - w;

		for (int n = 0; n < h; n++) {
			for (int f = 0; f < w; f++) {
				screen[j + f] = (n == 0 || n == h - 1 || f == 0 || f == w - 1) ? foncolor
						: bkcolor;
			}
			j += width;
		}
	}

	// ## Display the message string from offset m
	//
	void message(byte msg[], int m, int msgl, int p) {
		int i = textsize(msg, m, msgl) + p + p;
		int j = (height - i) >> 1;
		int x = (width - fonsizey - p - p) >> 1;
		if (j < 0) {
			j = 0;
		}
		if (i > height) {
			i = height;
		}
		window(j, x, i, fonsizey + p + p);
		textout(j + p, x + p, msg, m, 0, msgl);
	}

	// ## Return the width of the string at offset m
	//
	int textsize(byte msg[], int m, int msgl) {
		int i = 0;
		m--;
		if (msgl != 0) {
			msgl++;
		}
		do {
			m++;
			if (m >= msg.length || --msgl == 0 || msg[m] == 0) {
				return i;
			}
			i += fon[getsym[msg[m] & 255] & 255];
		} while (true);
	}

	// ## Display the string at offset m (mc: a character drawn first)
	//
	void textout(int j, int i, byte msg[], int m, int mc, int msgl) {
		int i0, n, k, p, lh, n0 = 0;
		i0 = (j + 1) * width - i - fonsizey;
		lh = ((fonsizey > 8) ? 8 : fonsizey);
		m--;
		if (msgl != 0) {
			msgl++;
		}
		do {
			if (mc == 0) {
				m++;
				if (m >= msg.length || --msgl == 0 || msg[m] == 0) {
					break;
				}
			}

			if (mc != 0) {
				k = getsym[mc & 255] & 255;
				mc = 0;
			} else {
				k = getsym[msg[m] & 255] & 255;
			}

			if (i0 + width * (fon[k] - 1) >= screenlength) {
				break;
			}

			for (p = 0; p < fon[k]; p++) {
				n0 = fon[fonidx[k] + p];
				for (n = 0; n < lh; n++) {
					if ((n0 & 1) != 0) {
						screen[i0 + n] = foncolor;
					}
					n0 >>= 1;
				}
				i0 += width;
			}

		} while (true);

	}

	// ## Is the file sound file .MID,.WAV,.IMY,.AMR,.MP3,.ACC
	//
	boolean issoundfile(String sfn) {
		if (sfn.endsWith(".MID") || sfn.endsWith(".WAV") || sfn.endsWith(".IMY")
				|| sfn.endsWith(".AMR") || sfn.endsWith(".MP3")
				|| sfn.endsWith(".ACC")) {
			return true;
		} else {
			return false;
		}
	}

	// ## Build index of dir names and files to display
	//
	short[] getidx(String path, String filelist[], boolean txt) {
		int m, j = 0;
		short i[] = new short[(filelist == null ? 1 : filelist.length + 1)];
		if (i.length > 1) {
			try {
				for (m = 0; m < filelist.length; m++) {
					if (File.isDirectory(path + filelist[m])) {
						j++;
						i[j] = (short) (m | fdir);
					}
				}
				for (m = 0; m < filelist.length; m++) {
					if (!File.isDirectory(path + filelist[m])) {
						if (filelist[m].toUpperCase().endsWith(".ZIP")) {
							j++;
							i[j] = (short) (m | fzip);
						} else if (fshowidx
								|| !filelist[m].toUpperCase().endsWith(".IDX")) {
							if (txt) {

								if (fshowmid
										|| !issoundfile(filelist[m]
												.toUpperCase())) {
									j++;
									i[j] = (short) m;
								}
							} else {
								if (issoundfile(filelist[m].toUpperCase())) {
									j++;
									i[j] = (short) m;
								}
							}
						}
					}
				}
			} catch (IOException e) {
			}
		}

		i[0] = (short) j;
		return i;
	}

	// ## Line length
	//
	int strlen(byte[] str, int m) {
		int n = m;
		while (n < str.length && str[n] != 0) {
			n++;
		}
		return n - m;
	}

	/**
	 * Fills the statistics strings (time, position and size in 128-byte units, percent, text size
	 * and free space in KB) and draws them with both full paths. Entry names from the archives
	 * take an extra line each.
	 */
	void statistic() {
		int i, j, n;
		int y = 3;
		n = fonidx[fonmax + 2];
		if (lastcodepage != 0) {
			prepgetsym(0);
		}
		cls();
		border();

		calendar = Calendar.getInstance();
		da2net(0, calendar.get(Calendar.HOUR_OF_DAY), ':',
				calendar.get(Calendar.MINUTE), ' ', 2);
		da2net(3, textpos >> 7, '/', textend >> 7, ' ', 1);

		int inp, inp0;
		if (textend != 0) {
			// Percent with two decimals: textpos 1234 and textend 5000 give inp 24 and inp0 (1234
			// - 1200) * 2 = 68, shown as "24.68%".
			inp = (textpos * 100) / textend;
			inp0 = (textpos - inp * textend / 100) * 10000 / textend;
		} else {
			inp = inp0 = 0;
		}

		da2net(4, inp, '.', inp0, '%', 2);

		// size of the text
		da2net(5, textend >> 10, 'K', 0, 'b', 0);
		// free memory
		int bzfree;
		try {
			bzfree = File.spaceAvailable();
		} catch (IOException e) {
			bzfree = 0;
		}
		da2net(6, bzfree >> 10, 'K', 0, 'b', 0);

		j = 0;

		// Lines are drawn until the empty string that ends the group.
		while (true) {
			i = fonidx[n + j];
			if (sign[i] == 0) {
				break;
			}
			textout(menux, y, sign, i, 0, 0);

			if (j == 1) { // name of the sound in zip
				if (soundnuminzip > 0 && soundzipdir != null
						&& soundnuminzip <= soundzipidx[0]) {
					textout(menux + textsize(sign, i, 0), y, soundzipdir,
							soundzipidx[soundnuminzip] + pk0102size, 0,
							getshort(soundzipdir, soundzipidx[soundnuminzip]
									+ 28));
				}
				y += staty;
			} else if (j == 2) { // name of the text in zip
				if (getsym[symmax] != 0) {
					textout(menux + textsize(sign, i, 0), y, getsym,
							symmax, 0, 0);
				}
				y += staty;
			}
			y += staty;
			j++;
		}

		if (soundname != null) {
			textout(menuxx, 31,
					tobytes((soundnamepath + soundname).toUpperCase()), 0, 0, 0);
		}

		if (filename != null) {
			textout(menuxx, 59,
					tobytes((filenamepath + filename).toUpperCase()), 0, 0, 0);
		}

		inverse(menux0, menux0,
				height - menux0 - menux0, fonsizey);
	}

	// ## Show file list ##
	//
	void showlist(String[] filelist, short[] fileidx) {
		int i, maxloop, x;

		int y;

		// Rows per page, less the title: width 132 and fonsizey 8 give 126 / 10 - 1 = 11.
		onpage = (width - (menux0 << 1)) / (fonsizey + 2) - 1;

		if (curfile != null && filelist != null) {
			menupos = 1;
			for (int n = 1; n <= fileidx[0]; n++) {
				if (filelist[fileidx[n] & f3ff].equalsIgnoreCase(curfile)) {
					menupos = n + 1;
					break;
				}
			}
			curfile = null;
		}

		y = menux0;

		textout(menux, y, sign, fonidx[fonidx[fonmax + 3] + 1], 0, 0);
		y += 2;

		if (menupos == 0) {
			menupos++;
		}
		// First index on the page holding the cursor: menupos 13 with 11 rows gives 11.
		menupage = ((menupos - 1) / onpage) * onpage;

		if (filelist == null || fileidx == null || filelist.length <= 0
				|| fileidx.length <= 0) {

			x = 0;

		} else {
			x = fileidx[0];
		}

		for (i = menupage, maxloop = 0; i <= x && maxloop < onpage; i++, maxloop++) {

			if (i == 0) { // Folder Up
				textout(menux, (y += fonsizey + 2), slash, 0, 92, 0);
			} else {
				textout(menux, (y += fonsizey + 2),
						tobytes((filelist[fileidx[i] & f3ff].toUpperCase())), 0,
						((fileidx[i] & fdir) == 0 ? 0 : 92), 0); // directory
																	// or
																	// file
			}
		}

		// Row count including "..".
		menuy = x + 1;

		// Arrows mark that rows exist above or below this page.
		if (menupage != 0) {
			textout(10, fonsizey + 7, symup, 0, 0, 0);
		}
		if (menupage + onpage < menuy) {
			textout(10, width - 10, symdn, 0, 0, 0);
		}

		menuold = 0;
	}

	// ## Show files of the zip archive ##
	//
	void showzip(byte[] zipdir, short[] zipidx, boolean istxt) {
		int i, n, x;
		int y;

		onpage = (width - (menux0 << 1)) / (fonsizey + 2) - 1;

		y = menux0;

		textout(menux, y, sign, fonidx[fonidx[fonmax + 3] + 1], 0, 0);

		y += 2;

		if (menupos == 0) {
			menupos++;
		}
		menupage = ((menupos - 1) / onpage) * onpage;

		x = zipidx[0];
		for (i = menupage, n = 0; i <= x && n < onpage; i++, n++) {

			if (i == 0) { // Folder Up
				textout(menux, y += fonsizey + 2, slash, 0, 92, 0);
			} else {
				textout(menux, y += fonsizey + 2, zipdir, zipidx[i]
						+ pk0102size, 0, getshort(zipdir, zipidx[i] + 28));
			}
		}
		menuy = x + 1;
		if (menupage != 0) {
			textout(10, fonsizey + 7, symup, 0, 0, 0);
		}
		if (menupage + onpage < menuy) {
			textout(10, width - 10, symdn, 0, 0, 0);
		}
		menuold = 0;
	}

	// ## Show system menu ##
	//
	void showsystem() {

		int y;

		menupage = 0;
		menudanet();

		int s = fonidx[fonmax + menunum];
		int s0;

		y = menux0;

		textout(menux, y, sign, fonidx[s], 0, 0);

		y += 2;

		menuy = 1;
		while (sign[s0 = fonidx[s + menuy]] != 0) {
			textout(menux, y += fonsizey + 2, sign, s0, 0, 0);
			menuy++;
		}
		menuy--;

		menuold = 0;
	}

	// ## Draw cursor in the menu ##
	//
	void menucursor() {

		if ((menuold != 0) && (menuold >= menupage)
				&& (menuold <= menupage + onpage)) {
			inverse(menux0, menux0 + (menuold - menupage) * (fonsizey + 2),
					height - menux0 - menux0, fonsizey + 2);
		} else {
			inverse(menux0, menux0,
					height - menux0 - menux0, fonsizey);
		}
		menuold = menupos;
		inverse(menux0, menux0 + (menuold - menupage) * (fonsizey + 2),
				height - menux0 - menux0, fonsizey + 2);
	}

	// ## Select a menu item ##
	//
	void menuaction() {

		int i;

		switch (menunum) {

		case -2: // sound zip
			fmessage = 2;
			repaint(); // Save in two stages for
			serviceRepaints(); // the "Wait" screen to appear
			// Row 1 (..) leaves the archive for the plain sound list.
			if (menupos == 1) {
				menunum = 2;
				soundnuminzip = 0;
				menupos = 1;
			} else {
				fmenu = false;
				PgDn(false, true);

				unpack(soundfile, soundhandle, soundzipdir,
						soundzipidx[soundnuminzip = menupos - 1], false, false,
						false);
				loadsound(null, null, soundnuminzip);
			}
			return;

		case -1: // text zip
			fmessage = 2;
			repaint();
			serviceRepaints();
			if (menupos == 1) {
				numinzip = 0;
				menunum = 0;
				menupos = 1;
			} else {
				// last four characters of the name in lower case
				int s = getlong(zipdir, zipidx[menupos - 1] + pk0102size
						+ getshort(zipdir, zipidx[menupos - 1] + 28) - 4)
						| 0x20202020;

				// Or-ing 0x20 into each byte lowers ASCII letters and leaves '.' and digits as
				// they are.
				if ((s != 0x30387a2e) && (s != 0x616e732e)) { // not .z80, .sna
					loadtext(zipnamepath, zipname, menupos - 1);
					fmenu = false;
					PgDn(false, true);
				} else {
					if (z80.mem == null) {
						loadrom();
					}
					// A snapshot inside an archive is inflated straight into z80.mem[81920..].
					z80.zxfilesize = unpack(txtfile, txthandle, zipdir,
							zipidx[menupos - 1], true, false, true);
					z80start(true);
				}
			}
			return;

		case 0: // text files
			fmessage = 2;
			repaint();
			serviceRepaints();
			path = openfile(path, filelist, fileidx, true);
			return;

		case 2: // sound files
			fmessage = 2;
			repaint();
			serviceRepaints();
			soundpath = openfile(soundpath, soundlist, soundidx, false);
			return;

		}

		fpaint = true; // redraw the menu

		switch (i = (menunum << 4) | menupos) {
		case 0x11:
			fbigfont = !fbigfont;
			pageend = pagestart = 0;
			prepgetsym(0); // the menu's table; bookscreen makes the book's
			break;
		case 0x12:
			menuexit();
			break;
		case 0x13:
		case 0x14:
		case 0x15:
		case 0x16:
		case 0x17:
		case 0x18:
		case 0x19:
		case 0x1a:
		case 0x1b:
		case 0x1c:
			// Rows 3..12 of the font menu select fonts 0..9.
			loadfon(i - 0x13);
			break;
		case 0x31:
		case 0x93:
			fmessage = 2;
			repaint();
			serviceRepaints();
			// Opens the text list, or the archive list when the text came from an archive, with
			// the cursor on the current entry.
			menunum = (numinzip == 0) ? 0 : -1;
			menupos = numinzip + 1;
			break;
		case 0x32:
			menunum = 5;
			menupos = 1;
			break;
		case 0x33:
			menunum = 4;
			menupos = 1;
			break;
		case 0x34:
			menunum = 1;
			menupos = 1;
			break;
		case 0x35:
			menunum = 7;
			menupos = 1;
			break;
		case 0x36:
			menunum = 6;
			menupos = 1;
			bsoftr = true;
			break;
		case 0x37:
			menunum = 8;
			menupos = 1;
			break;
		case 0x38:
			saveparam(); // the book's place
			codepage = 0;
			loadtext(null, "/Help.txt", 0);
			menuexit();
			break;
		case 0x39:
			menunum = 9;
			menupos = 1;
			break;
		case 0x3a:
			menuexit();
			break;
		case 0x3b:
			exit();
			break;
		case 0x41:
		case 0x42:
			bcolor = (i == 0x41);
			fyesno = 4;
			inputpos = 4;
			inputdel(6, 4, 4);
			fmessage = cmessage = 6;
			break;
		case 0x43:
			codepage = 1;
			pageend = pagestart = 0;
			fpaint = false;
			break;
		case 0x44:
			codepage = 0;
			pageend = pagestart = 0;
			fpaint = false;
			break;
		case 0x45:
			codepage = 2;
			pageend = pagestart = 0;
			fpaint = false;
			break;
		case 0x46:
			fdelcr = !fdelcr;
			pageend = pagestart = 0;
			break;
		case 0x47:
			fperenos = !fperenos;
			pageend = pagestart = 0;
			break;
		case 0x48:
			fshirina = !fshirina;
			pageend = pagestart = 0;
			break;
		case 0x49:
			ftab = !ftab;
			pageend = pagestart = 0;
			break;
		case 0x4a:
			fondeltay++;
			if (fondeltay > 2) {
				fondeltay = -2;
			}
			pageend = pagestart = 0;
			break;
		case 0x4b:
			menuexit();
			break;
		case 0x51:
			inputpos = 7;
			inputdel(5, 7, 7);
			fyesno = 3;
			fmessage = 5;
			break;
		case 0x52:
			golabels(1); // label 1..5
			break;
		case 0x53:
			golabels(2);
			break;
		case 0x54:
			golabels(3);
			break;
		case 0x55:
			golabels(4);
			break;
		case 0x56:
			golabels(5);
			break;
		case 0x57:
			menuexit();
			break;
		case 0x61:
			fmessage = 2;
			repaint();
			serviceRepaints();

			menunum = (soundnuminzip == 0) ? 2 : -2;
			menupos = soundnuminzip + 1;
			break;
		case 0x62:
			// Cycles 1, 2, 3, 4, 5, -1 (endless), then back to 1; 0 is skipped.
			repeat++;
			if (repeat > 5) {
				repeat = -1;
				break;
			}
			if (repeat == 0) {
				repeat++;
			}
			break;

		case 0x63:
			frnd = !frnd;
			break;
		case 0x64:
			fmute = !fmute;
			break;
		case 0x65:
			fautoplay = !fautoplay;
			break;
		case 0x66:
			// Cycles 0, 25, 50, 75, 100, then 0.
			if (vol == 100) {
				vol = 0;
			} else if ((vol += volumestep) > 100) {
				vol = 100;
			}
			if (player != null) {
				volume.setLevel(vol);
			}
			break;
		case 0x67:
			menuexit();
			break;
		case 0x68:
			exit();
			break;
		case 0x71:
			slideshow1++;
			if (slideshow1 > 10) {
				slideshow1 = 0;
			}
			break;
		case 0x72:
			slideshow2++;
			if (slideshow2 > 10) {
				slideshow2 = 0;
			}
			break;
		case 0x73:
			slideshow3++;
			if (slideshow3 > 10) {
				slideshow3 = 0;
			}
			break;
		case 0x74:
			light++;
			if (light > 7) {
				light = 0;
			}
			break;
		case 0x75:
			autoexit += 10;
			if (autoexit > 60) {
				autoexit = 0;
			}
			break;
		case 0x76:
			autosave += 5;
			if (autosave > 30) {
				autosave = 0;
			}
			break;
		case 0x77:
			autostop += 10;
			if (autostop > 60) {
				autostop = 0;
			}
			break;
		case 0x78:
			// Cycles 0, 10, 15, 20, 30, 60, then 0: from 0 and 20 the value gets +5 twice, and 10
			// and 15 get +5 once.
			switch (eyeguard) {
			case 20:
			case 0:
				eyeguard += 5;
				break;
			case 10:
			case 15:
				break;
			case 30:
				eyeguard = 60;
				return;
			default:
				eyeguard = 0;
				return;
			}
			eyeguard += 5;
			break;
		case 0x79:
			menuexit();
			break;
		case 0x81:
			fupdn = !fupdn;
			break;
		case 0x82:
			fhidden = !fhidden;
			filelist = null; // read again as set
			break;
		case 0x83:
			fshowidx = !fshowidx;
			filelist = null; // read again as set
			break;
		case 0x84:
			fshowmid = !fshowmid;
			filelist = null; // read again as set
			break;
		case 0x85:
			f123down = !f123down;
			break;
		case 0x86:
			menuexit();
			break;
		case 0x91:
			fyesno = 6;
			fmessage = 10;
			if (fzxsmall) {
				for (int n = 0; n < screenlength; n++) {
					screen[n] = 0;
				}
			}
			break;
		case 0x92:
			fyesno = 7;
			fmessage = 11;
			break;
		case 0x94:
			z80start(false);
			break;
		case 0x95:
			showzxkey(zxkeyalt = faltkey);
			fzxkey = 0;
			fyesno = 8;
			fmessage = 12;
			break;
		case 0x96:
			showzxkey(zxkeyalt = !faltkey);
			fzxkey = 0;
			fyesno = 8;
			fmessage = 12;
			break;
		case 0x97:
			fzxrotate = !fzxrotate;
			if (fzxrotate) {
				fzxsmall = true;
			}
			break;
		case 0x98:
			fzxsmall = !fzxsmall;
			break;
		case 0x99:
			fps++;
			if (fps > 9) {
				fps = 1;
			}
			break;
		case 0x9a:
			// Cycles 1, 2, 4, 8, 16, then 1; each step sets tstatesPerInterrupt to mhz * 10000.
			mhz *= 2;
			if (mhz > 16) {
				mhz = 1;
			}
			z80.tstatesPerInterrupt = mhz * 10000;
			break;
		case 0x9b:
			menunum = 3;
			menupos = 9;
			break;
		default:
			break;
		}

	}

	// ## Put current values into the menu strings
	//
	void menudanet() {
		switch (menunum) {
		case 1:
			danet(1, fbigfont);
			break;
		case 4:
			danet(1, foncolor, 6, 16);
			danet(2, bkcolor, 6, 16);
			danet(6, fdelcr);
			danet(7, fperenos);
			danet(8, fshirina);
			danet(9, ftab);
			danet(10, fondeltay, 2, 10);
			break;
		case 5:
			danet(2, 1);
			danet(3, 2);
			danet(4, 3);
			danet(5, 4);
			danet(6, 5);
			break;
		case 6:
			danet(2, repeat, 2, 10);
			danet(3, frnd);
			danet(4, fmute);
			danet(5, fautoplay);
			danet(6, vol, 3, 10);
			break;
		case 7:
			danet(1, slideshow1 * 100, 4, 10);
			danet(2, slideshow2 * 100, 4, 10);
			danet(3, slideshow3 * 100, 4, 10);
			danet(4, light, 1, 10);
			danet(5, autoexit, 2, 10);
			danet(6, autosave, 2, 10);
			danet(7, autostop, 2, 10);
			danet(8, eyeguard, 2, 10);
			break;
		case 8:
			danet(1, fupdn);
			danet(2, fhidden);
			danet(3, fshowidx);
			danet(4, fshowmid);
			danet(5, f123down);
			break;
		case 9:
			danet(7, !fzxrotate);
			danet(8, fzxsmall);
			danet(9, fps, 1, 10);
			danet(10, mhz, 2, 10);
			break;
		default:
			break;
		}
	}

	// ## Leave the current menu
	//
	void menuexit() {
		menupos = 1;
		fpaint = true;
		switch (menunum) {
		case 0:
			break;
		case 1:
			menupos += 3;
			break;
		case 2:
			menunum = 6;
			return;
		case 4:
			menupos += 2;
			break;
		case 5:
			menupos++;
			break;
		case 6:
			if (bsoftr) {
				menunum = 3;
				menupos = 6;
				return;
			}
			// back to the text
		default:
			fmenu = false;
			fpaint = false;
			textcachepos = -1;
			PgDn(false, true);
			return;
		case 8:
			menupos += 2;
			// and as for 7
		case 7:
			menupos += 4;
			break;
		case 9:
			z80start(false);
			return;
		}
		menunum = 3; // back to the main menu
	}

	// ## Open the selected entry of the file list, returns the new path
	//
	String openfile(String dir, String[] list, short[] idx, boolean txt) {
		// Turns the row into an index into idx; row 1 (..) becomes 0.
		if (--menupos == 0) { // Folder Up
			// At a drive root: without fhidden, the list closes; with it, a fixed list of drive
			// names replaces the folder.
			if (dir.length() < 4) {
				if (!fhidden || dir.length() <= 0) {
					menuexit();
					return dir;
				}
				dir = "";
				if (txt) {
					fileidx = new short[5];
					fileidx[0] = 4;
					fileidx[1] = (short) fdir;
					fileidx[2] = (short) (fdir + 1);
					fileidx[3] = (short) (fdir + 2);
					fileidx[4] = (short) (fdir + 3);
					filelist = new String[4];
					filelist[0] = "a:";
					filelist[1] = "b:";
					filelist[2] = "a:";
					filelist[3] = "3:";
				} else {
					soundidx = new short[5];
					soundidx[0] = 4;
					soundidx[1] = (short) fdir;
					soundidx[2] = (short) (fdir + 1);
					soundidx[3] = (short) (fdir + 2);
					soundidx[4] = (short) (fdir + 3);
					soundlist = new String[4];
					soundlist[0] = "a:";
					soundlist[1] = "b:";
					soundlist[2] = "a:";
					soundlist[3] = "3:";
				}
			} else {
				// Going up from "a:/books/sf/" gives curfile "sf" and the folder "a:/books/".
				int i = dir.lastIndexOf('/', dir.length() - 2) + 1;
				curfile = dir.substring(i, dir.length() - 1);
				dir = dir.substring(0, i);
				if (txt) {
					filelist = null;
				} else {
					soundlist = null;
				}
			}
		} else {
			if (menupos > idx[0]) {
				return dir;
			}
			if ((idx[menupos] & fdir) == 0) {
				if ((idx[menupos] & fzip) == 0) {
					if (txt) {
						if (!list[idx[menupos] & f3ff].toUpperCase().endsWith(".Z80")
								&& !list[idx[menupos] & f3ff].toUpperCase().endsWith(".SNA")) {
							// A snapshot (.Z80 or .SNA) goes to the emulator; any other name opens
							// as text.
							loadtext(dir, filelist[fileidx[menupos] & f3ff], 0);
							fpaint = false;
							fmenu = false;
							bookscreen(textpos);
							PgDn(true, true);
						} else { // ZX Spectrum snapshot
							if (z80.mem == null) {
								loadrom();
							}
							try {
								if (txthandle > 0) {
									txtfile.close(txthandle);
								}
								txthandle = txtfile.open(dir
										+ list[idx[menupos] & f3ff]);
								z80.zxfilesize = txtfile.read(txthandle,
										z80.mem, 81920, Math.min(
												z80.mem.length - 81920,
												txtfile.length(txthandle)));
								txtfile.close(txthandle);
								txthandle = 0;
								z80start(true);
							} catch (IOException e) {
							}
						}
					} else {
						soundnuminzip = 0;
						loadsound(dir, list[idx[menupos] & f3ff], menupos);
						fpaint = false;
						fmenu = false;
						PgDn(false, true);
					}
				} else if (txt) { // zip with texts
					if ((txthandle = loadzipdir(txtfile, txthandle, dir
							+ list[idx[menupos] & f3ff], txt, false)) == 0) {
						// Also restores the row number lowered on entry.
						menupos++; // not a zip: stays in the list
						return dir;
					}
					zipnamepath = dir;
					zipname = list[idx[menupos] & f3ff];
					menunum = -1;
					numinzip = 1;
					menupos = 1;
				} else { // zip with sounds
					if ((soundhandle = loadzipdir(soundfile, soundhandle, dir
							+ list[idx[menupos] & f3ff], txt, false)) == 0) {
						menupos++; // not a zip: stays in the list
						return dir;
					}
					soundnamepath = dir;
					soundname = list[idx[menupos] & f3ff];
					menunum = -2;
					soundnuminzip = 1;
					menupos = 1;
				}
			} else { // folder
				dir = dir + list[idx[menupos] & f3ff] + "/";
				// Entering the folder of the playing sound puts the cursor on that sound.
				if (dir.equals(soundnamepath)) {
					curfile = soundname;
				} else {
					menupos = 1;
				}
				if (txt) {
					filelist = null;
				} else {
					soundlist = null;
				}
			}
		}
		return dir;
	}

	// ## Set yes/no mark of a menu row
	//
	void danet(int row, boolean mod) {
		int i = fonidx[fonidx[fonmax + menunum] + row];
		while (sign[++i] != 0) {
		}
		i -= 3;
		if (mod) {
			sign[i++] = ' ';
			sign[i++] = (byte) 132;
			sign[i] = (byte) 128;
		} else {
			sign[i++] = (byte) 141;
			sign[i++] = (byte) 133;
			sign[i] = (byte) 146;
		}
	}

	// ## Mark of a set label
	//
	void danet(int row, int numpos) {
		int i = fonidx[fonidx[fonmax + menunum] + row];
		while (sign[++i] != 0) {
		}

		sign[i - 1] = (page[pagemax + numpos] == 0) ? (byte) ' ' : (byte) '*';
	}

	/**
	 * Writes d in radix r, left-aligned, into the last l characters of row m; a longer number is
	 * cut to l digits. bkcolor 0xff8000 with l 6 and r 16 shows "ff8000".
	 */
	void danet(int m, int d, int l, int r) {
		int k, i = fonidx[fonidx[fonmax + menunum] + m];
		while (sign[++i] != 0) {
		}
		for (k = 0; k < l; k++) {
			sign[--i] = ' ';
		}
		byte str[] = Integer.toString(d, r).getBytes();
		for (k = 0; k < l && k < str.length; k++) {
			sign[i++] = str[k];
		}
	}

	/**
	 * Writes h, the separator h0, p zero-padded to l digits (skipped if l is 0) and the suffix p0
	 * into the last 12 characters of statistics string m. For example, (9, ':', 5, ' ', 2) gives
	 * "9:05 ".
	 */
	void da2net(int m, int h, int h0, int p, int p0, int l) {
		int k, i = fonidx[fonidx[fonmax + 2] + m];
		while (sign[++i] != 0) {
		}
		for (k = 0; k < 12; k++) {
			sign[--i] = ' ';
		}
		byte str[] = Integer.toString(h).getBytes();
		for (k = 0; k < str.length; k++) {
			sign[i++] = str[k];
		}
		sign[i++] = (byte) h0;
		if (l != 0) {
			str = Integer.toString(p).getBytes();
			while (str.length < l--) {
				sign[i++] = '0';
			}
			for (k = 0; k < str.length; k++) {
				sign[i++] = str[k];
			}
		}
		sign[i] = (byte) p0;
	}

	/**
	 * mod true goes to the next sound, at random with frnd or to the following entry otherwise;
	 * mod false goes back to the previous one. Folders are skipped, and zip entries are skipped
	 * outside an archive.
	 */
	void nextsound(boolean mod) {
		short[] idx;
		if (soundnuminzip > 0) {
			idx = soundzipidx;
		} else {
			idx = soundidx;
		}
		if (idx == null || idx[0] == 0) { // no sound in the list
			return;
		}
		int i = 1, n;
		if (mod) {
			if (frnd) {
				for (n = 0; n < tryloop; n++) {
					// Gives 1..count; with count 5, any nextInt maps to 1..5.
					i = Math.abs(random.nextInt() % idx[0]) + 1;
					if (i == soundnamenum) {
						continue;
					}
					if ((idx[i] & (soundnuminzip > 0 ? fdir : fdir | fzip)) != 0) {
						continue;
					}
					break;
				}
				if (n == tryloop) {
					return;
				}
			} else {

				for (i = soundnamenum, n = 0; n < tryloop; n++) {
					if (mod) {
						i++;
					} else {
						i--;
					}
					if (i > idx[0]) {
						i = 1;
					}
					if (i < 1) {
						i = idx[0];
					}
					if ((idx[i] & (soundnuminzip > 0 ? fdir : fdir | fzip)) != 0) {
						continue;
					}
					break;
				}
				if (n == tryloop) {
					return;
				}
			}
		} else {
			i = soundlastnum; // back to the previous sound
			if (i < 1 || i > idx[0]) {
				i = 1;
			}
		}
		// The list position is kept, so an open menu gets its cursor back afterwards.
		n = menupos;
		if (soundnuminzip > 0) {
			unpack(soundfile, soundhandle, soundzipdir, soundzipidx[i], false,
					false, false);
			loadsound(null, null, (soundnuminzip = i));
			menupos = i;
		} else {
			loadsound(soundpath, soundlist[soundidx[menupos = i] & f3ff],
					menupos);
		}
		if (fmenu) { // a menu open meanwhile keeps its cursor
			menupos = n;
		}
		if (fstat) {
			repaint();
			serviceRepaints();
		}
	}

	// **** service functions *********

	// ## bytes of the font code page to a string
	static String tostring(byte[] b, int m, int max) {
		char[] str = new char[max];
		for (int n = 0; n < max; n++) {
			int cp;
			if ((cp = b[m + n] & 0xff) >= 128) {
				if (cp < 176) {
					cp -= 112;
				} else if (cp >= 224 && cp < 240) {
					cp -= 160;
				} else if (cp == 240) {
					cp = 1;
				} else if (cp == 241) {
					cp = 81;
				} else {
					cp = -992;
				}
				cp += 1024;
			}
			str[n] = (char) cp;
		}
		return new String(str);
	}

	// ## string to zero terminated bytes of the font code page
	static byte[] tobytes(String str) {
		char[] chars;
		int cp, n;
		chars = str.toCharArray();
		byte[] bytes = new byte[chars.length + 1];
		for (n = 0; n < chars.length; n++) {
			if ((cp = chars[n]) > 1024) {
				cp -= 1024;
				if (cp >= 16 && cp < 64) {
					cp += 112;
				} else if (cp >= 64 && cp < 80) {
					cp += 160;
				} else if (cp == 1) {
					cp = 240;
				} else if (cp == 81) {
					cp = 241;
				}
			}
			bytes[n] = (byte) cp;
		}
		bytes[n] = 0;
		return bytes;
	}

	// ## Restore labels in memory
	//
	void getlabels(byte data[], int off) {
		for (int n = 0; n < zaklmax; n++) {
			page[pagemax + n] = getint3b(data, off);
			off += 3;
		}
		textpos = page[pagemax];
	}

	int memcmp(byte[] src1, int off1, byte src2[], int off2, int max) {
		for (int n = 0; n < max; n++) {
			if (src1[off1 + n] != src2[off2 + n]) {
				return (src1[off1 + n] - src2[off2 + n]);
			}
		}
		return 0;
	}

	/**
	 * Little-endian reads and writes; positions are kept in 3 bytes, so at most 16777215.
	 */
	public int getlong(byte[] data, int off) {
		return data[off] & 255 | (data[off + 1] & 255) << 8
				| (data[off + 2] & 255) << 16 | (data[off + 3] & 255) << 24;
	}

	void int2bytes(int i, byte data[], int off) {
		data[off] = (byte) i;
		data[off + 1] = (byte) (i >> 8);
		data[off + 2] = (byte) (i >> 16);
	}

	int getint3b(byte[] data, int off) {
		return data[off] & 255 | (data[off + 1] & 255) << 8 | (data[off + 2] & 255) << 16;
	}

	short getshort(byte[] data, int off) {
		return (short) (data[off] & 255 | (data[off + 1] & 255) << 8);
	}

	// ## Read the central directory of a zip archive
	//
	int loadzipdir(File file, int handle, String fn, boolean istxt,
			boolean srcont) {

		int i, n, j = 0, i0 = 0;

		try {
			if (handle > 0) {
				file.close(handle);
			}
			i = file.open(fn); // Open archive
		} catch (IOException e) {
			return 0;
		}

		byte buffer[] = new byte[pk0506size];
		boolean bzip = false; // read whole: the archive stays open

		try {
			// end of central directory record
			if ((n = file.length(i) - pk0506size) < 0) {
				return 0;
			}
			file.seek(i, n);
			file.read(i, buffer, 0, pk0506size);

			if (getlong(buffer, 0) != pk0506) {
				return 0;
			}

			int dirsize = getlong(buffer, 12);
			int diroff = getlong(buffer, 16);
			int count = getshort(buffer, 8) & 0xffff;
			// The directory must lie inside the file before the end record, and the entry count
			// must fit its size.
			if (dirsize < 0 || diroff < 0 || dirsize > n - diroff
					|| count > dirsize / pk0102size) {
				return 0;
			}

			file.seek(i, diroff);

			if (istxt) {

				zipdir = new byte[dirsize];
				zipidx = new short[count + 1];
				file.read(i, zipdir, 0, zipdir.length);
				j = 1;
				// Walks the entries: each one is 46 bytes plus its name, extra field and comment.
				// Offsets must fit in a short and stay inside the directory.
				for (n = 1; n < zipidx.length; n++) {
					if (i0 > Short.MAX_VALUE
							|| i0 > zipdir.length - pk0102size
							|| getlong(zipdir, i0) != pk0102) {
						return 0;
					}
					zipidx[j++] = (short) i0;
					int namelen = getshort(zipdir, i0 + 28);
					if (namelen < 0
							|| namelen > zipdir.length - i0 - pk0102size) {
						return 0;
					}
					i0 += pk0102size + namelen + getshort(zipdir, i0 + 30)
							+ getshort(zipdir, i0 + 32); // extra field, comment
				}
				zipidx[0] = (short) (j - 1);
			} else {

				soundzipdir = new byte[dirsize];
				soundzipidx = new short[count + 1];
				file.read(i, soundzipdir, 0, soundzipdir.length);
				j = 1;
				for (n = 1; n < soundzipidx.length; n++) {
					if (i0 > Short.MAX_VALUE
							|| i0 > soundzipdir.length - pk0102size
							|| getlong(soundzipdir, i0) != pk0102) {
						return 0;
					}
					soundzipidx[j++] = (short) i0;
					int namelen = getshort(soundzipdir, i0 + 28);
					if (namelen < 0
							|| namelen > soundzipdir.length - i0 - pk0102size) {
						return 0;
					}
					i0 += pk0102size + namelen + getshort(soundzipdir, i0 + 30)
							+ getshort(soundzipdir, i0 + 32); // extra field, comment
				}
				soundzipidx[0] = (short) (j - 1);
			}
			bzip = true;

		} catch (IOException e) {
			return 0;
		} finally {
			if (!bzip) { // not a zip: no handle is kept
				try {
					file.close(i);
				} catch (IOException e) {
				}
			}
		}
		return i;
	}

	// Unpack a file from zip archive
	int unpack(File file, int handle, byte[] zipdir, int i0, boolean istxt,
			boolean filetmp, boolean zxz80) {

		int m, c, e, j, m0 = 0;

		m = getlong(zipdir, i0 + 42); // offset of local header
		c = getlong(zipdir, i0 + 20); // compressed size
		j = getlong(zipdir, i0 + 24); // uncompressed size

		// Sizes that read as negative are treated as an empty entry.
		if (c < 0 || j < 0) {
			c = j = 0;
		}

		inflater.reset();

		if (istxt) {
			if (!zxz80) {
				textend = j;
				text = new byte[j];
			}
		} else {
			sound = new byte[filetmp ? outfilesize : j];
		}

		try {
			// skip local header
			file.seek(handle, m);
			// The 30-byte local header is read into scratch space; its name and extra lengths at
			// offsets 26 and 28 give where the data starts.
			file.read(handle, sign, fonmax, 30);
			file.seek(handle, m + 30 + getshort(sign, fonmax + 26)
					+ getshort(sign, fonmax + 28));

			// Equal sizes are taken as a stored entry, which is copied without inflating.
			if (c == j) { // stored
				if (istxt) {
					if (zxz80) {
						return z80.zxfilesize = file.read(handle, z80.mem,
								81920, Math.min(c, z80.mem.length - 81920));
					}
					textend = file.read(handle, text, 0, c);
					return m0;
				}
				if (filetmp) { // copy at once to file
					do {
						e = file.read(handle, sound, 0, Math.min(zipbufsize, j - m0));
						outfile.write(outhandle, sound, 0, e);
						m0 += e;
					} while (e > 0 && m0 < j);
					return m0;
				}
				return file.read(handle, sound, 0, c);
			}

			// Feeds compressed chunks of zipbufsize until j bytes are produced or inflate returns
			// nothing; c tracks how much compressed data is left.
			do {
				file.read(handle, zipbuf, 0, (c < zipbufsize ? c : zipbufsize));
				inflater.setInput(zipbuf, 0, c < zipbufsize ? c : zipbufsize);
				c -= zipbufsize;
				try {
					if (!istxt && filetmp) { // Unpack immediately into file
						// Inflates into sound[] repeatedly while it fills, writing each chunk to
						// the output file.
						do {
							e = inflater.inflate(sound);
							outfile.write(outhandle, sound, 0, e);
							m0 += e;
						} while (e == sound.length);
					} else if (zxz80) {
						e = inflater.inflate(z80.mem, m0 + 81920,
								z80.mem.length - m0 - 81920);
						m0 += e;
					} else {
						e = inflater.inflate(istxt ? text : sound, m0,
								(istxt ? text.length : sound.length) - m0);
						m0 += e;
					}
				} catch (DataFormatException e0) {
					fmessage = 14;
					repaint();
					serviceRepaints();
					return 0;
				}
			} while (m0 < j && e != 0);
			return m0;
		} catch (IOException e0) {
			return 0;
		}
	}

	// ## Unzip all files of the archive into the subdirectory
	// with the same name as the archive
	//
	void unzip(String fn) {

		if (player != null) {
			player.deallocate();
			player.close();
			player = null;
		}

		soundhandle = loadzipdir(soundfile, soundhandle, fn, false, true);
		if (soundhandle == 0) {
			return;
		}

		String path = fn.substring(0, fn.length() - 4) + "/";

		int n, i;

		try {
			for (n = 1; n <= soundzipidx[0]; n++) {
				i = soundzipidx[n];
				// Each entry needs its uncompressed size plus 10000 bytes free.
				if (File.spaceAvailable() < getlong(soundzipdir, i + 24)
						+ 10000) {
					break;
				}
				String name = new String(soundzipdir, i + pk0102size,
						getshort(soundzipdir, i + 28));
				if (name.indexOf("..") >= 0 || name.endsWith("/")) {
					continue; // stay inside the folder; folders come with files
				}
				outhandle = outfile.open(path + name);

				if (outhandle <= 0) {
					break;
				}

				unpack(soundfile, soundhandle, soundzipdir, i, false, true,
						false);
				outfile.close(outhandle);
				outhandle = 0;
			}
			if (soundhandle > 0) {
				soundfile.close(soundhandle);
				soundhandle = 0;
			}

			sound = null;
		} catch (IOException e) {
		}
	}

	// ** Save parameters and labels **
	//
	// ini file = parameters [72] + records of files with labels + sound name
	//
	void saveparam() {

		if (filename == null) {
			filenuminzip = 0;
			offile = 0;
		}

		// No record yet: the record takes the place of the old sound name, at namelength + 22
		// bytes.
		boolean fnewname = offile == 0 && filename != null;

		if (fnewname) {
			offile = offsound;
			offsound += (filenamepath + filename).length() + 1 + 22;
		}

		int slen;

		if (soundname == null) {
			soundnuminzip = slen = 0;
		} else {
			slen = (soundnamepath + soundname).length() + 1;
		}

		// Header: format byte, offsound, offile, two flag bytes, sound name length, two colors,
		// then one byte per setting from font to faltkey, and 4 zero bytes. These 38 bytes plus
		// the 34-byte key table make 72.
		byte[] data = {
				72, // format of the file
				(byte) offsound, (byte) (offsound >> 8),
				(byte) (offsound >> 16),
				(byte) offile, (byte) (offile >> 8), (byte) (offile >> 16),
				(byte) ((fdelcr ? 1 : 0) | (fperenos ? 2 : 0)
						| (fshirina ? 4 : 0) | (ftab ? 8 : 0)
						| (fbigfont ? 16 : 0) | (frotate ? 32 : 0)
						| (frnd ? 64 : 0) | (fmute ? 128 : 0)),
				(byte) ((fupdn ? 1 : 0) | (fautoplay ? 2 : 0)
						| (fhidden ? 4 : 0) | (fshowidx ? 8 : 0)
						| (fzxrotate ? 16 : 0) | (f123down ? 32 : 0)
						| (fshowmid ? 64 : 0) | (fzxsmall ? 128 : 0)),
				(byte) slen,
				(byte)foncolor,
				(byte)(foncolor>>8), (byte)(foncolor>>16),
				(byte)bkcolor,
				(byte)(bkcolor>>8), (byte)(bkcolor>>16),
				foncur,
				codepage, fondeltay,
				vol,
				(byte) fps,
				repeat,
				light,
				autoexit,
				autosave,
				eyeguard,
				autostop,
				slideshow1,
				slideshow2,
				slideshow3,
				(byte) soundnuminzip, (byte) (soundnuminzip >> 8), (byte) mhz,
				(byte) (faltkey?1:0),
				0, 0, 0, 0
		};

		try {

			inifile.seek(inihandle, 0);
			inifile.write(inihandle, data, 0, data.length);
			inifile.write(inihandle, key, 0, key.length);

			int n, i;

			if (filename != null) {
				// For an existing record, the 4 leading bytes are skipped and only the labels are
				// rewritten.
				inifile.seek(inihandle, offile + (fnewname ? 0 : 4));
				if (fnewname) {
					data[0] = (byte) ((filenamepath + filename).length() + 1);
					data[1] = 0;
					data[2] = (byte) filenuminzip;
					data[3] = (byte) (filenuminzip >> 8);
					i = 4;
				} else {
					i = 0;
				}
				// Label 0 stores the current reading position.
				page[pagemax] = textpos;
				for (n = 0; n < zaklmax; n++) {
					int2bytes(page[pagemax + n], data, i);
					i += 3;
				}
				inifile.write(inihandle, data, 0, i);
				if (fnewname) {
					byte str[] = tobytes((filenamepath + filename)
							.toUpperCase());
					inifile.write(inihandle, str, 0, str.length);
				}
			}

			if (slen > 0) {
				inifile.seek(inihandle, offsound);
				inifile.write(
						inihandle,
						tobytes((soundnamepath + soundname).toUpperCase()), 0,
						slen);
			}

		} catch (IOException e) {
		}
	}

	/**
	 * On the first call (bstart false), it opens the settings file named by string 0 of group 0
	 * and loads every setting, the last text and its labels, and the sound name. If the file is
	 * missing or invalid, defaults come from the Read.idx resource. Later calls only look up the
	 * record of the current file. Returns the record offset or 0.
	 */
	int loadparam() { // sets variables
		byte str[] = null;
		int i0 = 0, i = 0;
		try {
			if (!bstart) {
				i0 = fonidx[fonidx[fonmax]];
				inihandle = inifile.open(new String(sign, i0,
						strlen(sign, i0)));
			} else {
				inifile.seek(inihandle, 0);
			}

			str = new byte[i = inifile.length(inihandle)];

			// Shorter than the header, unreadable, or of another format byte: treated as no
			// settings.
			if (i < paramlength) {
				throw new IOException("");
			}
			if (inihandle < 0) {
				throw new IOException("");
			}
			if (inifile.read(inihandle, str, 0, i) < i) {
				throw new IOException("");
			}
			if (str[0] != 72) { // Incompatible config
				throw new IOException("");
			}
		} catch (IOException e) {

			// Later calls without a valid file just report no record.
			if (bstart) {
				return 0;
			}

			try {

				InputStream is = this.getClass().getResourceAsStream("Read.idx");
				i = paramlength;
				str = new byte[paramlength];
				is.read(str, 0, paramlength);
				is.close();
				inifile.write(inihandle, str, 0, paramlength);
			} catch (IOException e0) {
			}
		}

		// An offsound beyond the data read means the header is unusable.
		if ((offsound = getint3b(str, 1)) > i) {
			return 0;
		}
		if (!bstart) {
			byte b = str[7];
			fdelcr = ((b & 1) != 0);
			fperenos = ((b & 2) != 0);
			fshirina = ((b & 4) != 0);
			ftab = ((b & 8) != 0);
			fbigfont = ((b & 16) != 0);
			frotate = ((b & 32) != 0);
			frnd = ((b & 64) != 0);
			fmute = ((b & 128) != 0);
			b = str[8];
			fupdn = ((b & 1) != 0);
			fautoplay = ((b & 2) != 0);
			fhidden = ((b & 4) != 0);
			fshowidx = ((b & 8) != 0);
			fzxrotate = ((b & 16) != 0);
			f123down = ((b & 32) != 0);
			fshowmid = ((b & 64) != 0);
			fzxsmall = ((b & 128) != 0);

			faltkey = (str[33]&1) != 0;

			foncolor = getint3b(str, 10);
			bkcolor = getint3b(str, 13);
			foncur = str[16];
			codepage = str[17];
			fondeltay = str[18];
			vol = str[19];
			fps = str[20] & 255;
			repeat = str[21];
			light = str[22];
			autoexit = str[23];
			autosave = str[24];
			eyeguard = str[25];
			autostop = str[26];
			slideshow1 = str[27];
			slideshow2 = str[28];
			slideshow3 = str[29];
			soundnuminzip = getshort(str, 30);
			mhz = str[32] & 255;

			System.arraycopy(str, 38, key, 0, key.length);

			// offsound 0 means no records yet, so they start right after the header.
			if ((offsound = getint3b(str, 1)) == 0) {
				offsound = paramlength;
			}
			offile = getint3b(str, 4);
			if (offile > 0) {
				numinzip = getshort(str, offile + 2);
				getlabels(str, offile + 4);
				// The name sits 22 bytes into the record; the stored length counts the terminator.
				String tmp = tostring(str, offile + 22,
						(str[offile] & 255) - 1);
				i0 = tmp.lastIndexOf('/') + 1;
				filenamepath = tmp.substring(0, i0);
				filename = tmp.substring(i0);
			}
			if (str[9] != 0) { // length of sound name
				String tmp = tostring(str, offsound,
						(str[9] & 255) - 1 );
				i0 = tmp.lastIndexOf('/') + 1;
				soundnamepath = tmp.substring(0, i0);
				soundname = tmp.substring(i0);
			}
		} else {
			// look for the record of the current file
			byte name[] = tobytes((filenamepath + filename).toUpperCase());
			int n, len = name.length;
			for (offile = paramlength; offile < offsound; offile += n + 22) {
				n = str[offile] & 255;
				// Cheap checks on the length, two bytes near the name's end and the entry number
				// come before the full compare.
				if (n == len
						&& str[offile + 22 - 6 + len] == name[len - 6]
						&& str[offile + 22 - 7 + len] == name[len - 7]
						&& str[offile + 2] == (byte) numinzip
						&& memcmp(str, offile + 22, name, 0, len) == 0
						&& str[offile + 3] == (byte) (numinzip >> 8)) {
					getlabels(str, offile + 4);
					return offile;
				}
			}

			// No record: all labels are cleared and reading starts at 0.
			for (n = 0; n < zaklmax; n++) {
				textpos = 0;
				page[pagemax + n] = 0;
			}
			offile = 0;
		}
		return offile;
	}

	public void zxpaintrotate(Graphics g) {
		int a, b, s, m;
		s = 16384;
		a = 22528;
		int x, y, l, z, adr, x0, y0, fr, fs;
		l = (width << 2);
		x0 = width - 4;
		adr = 0;
		for (y = 0; y < 3; y++) {
			y0 = s;
			for (z = 0; z < 8; z++) {
				fs = s;
				fr = adr;
				for (x = 0; x < 32; x++) {
					m = z80.mem[a++];
					// Ink is attribute bits 0-2 and paper bits 3-5; bit 6 adds 8 to pick a bright
					// color.
					b = colors[(m & 7) | ((m >> 3) & 8)];
					m = colors[((m >> 3) & 7) | ((m >> 3) & 8)];
					for (int r = 0; r < 4; r++) {
						int c0 = z80.mem[s];
						for (int c1 = 0; c1 < 4; c1++) {
							screen[adr] = (c0 & 128) != 0 ? b : m;
							c0 <<= 2;
							adr++;
						}
						s += 512;
						adr += x0;
					}
					// After 4 sampled lines (4 * 512 = 2048), subtracting 2047 moves on to the
					// next byte of the first line.
					s -= 2047;
					adr -= l - 4;
				}
				s = fs + 32;
				adr = fr + l;
			}
			s = y0 + 2048;
		}
		image = Image.createRGBImage(screen, width, height, false);
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// zx screen at half size
	public void zxpaintsmall(Graphics g) {
		int a, b, s, m;
		s = 0x4000;
		a = 0x5800;
		int x, y, z, adr, x0, y0, fr, fs;
		adr = width - 1;
		if (frotate) {
			for (x = 0; x < screenlength; x++) {
				screen[x] = 0;
			}
		}
		x0 = (width << 2);
		for (y = 0; y < 3; y++) {
			y0 = s;
			for (z = 0; z < 8; z++) {
				fs = s;
				fr = adr;
				for (x = 0; x < 32; x++) {
					m = z80.mem[a++];
					b = colors[(m & 7) | ((m >> 3) & 8)];
					m = colors[((m >> 3) & 7) | ((m >> 3) & 8)];
					for (int r = 0; r < 4; r++) {
						int c0 = z80.mem[s];
						for (int c1 = 0; c1 < 4; c1++) {
							screen[adr] = (c0 & 128) != 0 ? b : m;
							c0 <<= 2;
							adr += width;
						}
						s += 512;
						adr -= x0 + 1;
					}
					s -= 2047;
					adr += x0 + 4;
				}
				s = fs + 32;
				adr = fr - 4;
			}
			s = y0 + 2048;
		}
		if (frotate) {
			rotate();
		}
		image = Image.createRGBImage(screen, width, height, false);
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// zx screen at full size, from the character minx, miny
	public void zxpaint(Graphics g) {
		int a, b, s, m;
		int x, y, z, adr, x0, y0, fr, fs, row;
		int my = miny; // skipped character rows in the first third
		s = 16384 + minx;
		a = 22528 + minx;
		adr = width - 1;
		x0 = (width << 3);
		row = 0;
		for (y = 0; y < 3 && row <= maxy; y++) {
			y0 = s;
			if (my > 0) {
				s += my << 5;
				a += my << 5;
			}
			for (z = 0; z < 8 - my; z++) {
				row++;
				if (row > maxy) {
					break;
				}
				fs = s;
				fr = adr;
				for (x = 0; x < maxx; x++) {
					m = z80.mem[a++];
					b = colors[(m & 7) | ((m >> 3) & 8)];
					m = colors[((m >> 3) & 7) | ((m >> 3) & 8)];
					for (int r = 0; r < 8; r++) {
						int c0 = z80.mem[s];
						for (int c1 = 0; c1 < 8; c1++) {
							screen[adr] = (c0 & 128) != 0 ? b : m;
							c0 <<= 1;
							adr += width;
						}
						s += 256;
						adr -= x0 + 1;
					}
					s -= 2047;
					adr += x0 + 8;
				}
				s = fs + 32;
				a += 32 - maxx;
				adr = fr - 8;
			}
			my = 0;
			s = y0 + 2048;
		}
		if (frotate) {
			rotate();
		}
		image = Image.createRGBImage(screen, width, height, false);
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void resetKeyboard() {
		for (int n = 0; n < 8; n++) {
			keylines[n] = 0xffffffff;
		}
	}

	/**
	 * Repaints the emulator screen at the fps rate; it does nothing once emulator mode is left.
	 */
	private static class TimerRepaint extends TimerTask {
		private final ReadPlay outer;

		private TimerRepaint(ReadPlay outer) {
			this.outer = outer;
		}

		public void run() {
			if (outer.fzx) {
				outer.repaint();
			}
		}
	}

	/**
	 * Ticks every 100 ms: it counts timeslide down and turns a page when it reaches 0, then
	 * reloads it from slideshow.
	 */
	private static class TimerSlide extends TimerTask {
		private final ReadPlay outer;

		private TimerSlide(ReadPlay outer) {
			this.outer = outer;
		}

		public void run() {
			if (outer.fmenu || outer.fstat || outer.fzx) {
				return; // pages turn under the text alone
			}
			if (outer.timeslide > 0) {
				outer.timeslide--;
			} else {
				outer.PgDn(true, true);
				outer.timeslide = outer.slideshow;
			}

		}
	}

	/**
	 * Once a minute: refreshes the statistics clock, saves settings every autosave minutes, stops
	 * playback after autostop minutes without keys, exits after autoexit idle minutes, switches
	 * the backlight off after light idle minutes, and vibrates for eyeguard.
	 */
	private static class TimerMinute extends TimerTask {
		private final ReadPlay outer;

		private TimerMinute(ReadPlay outer) {
			this.outer = outer;
		}

		public void run() {
			if (outer.fstat) {
				outer.repaint();
				outer.serviceRepaints();
			}
			if (outer.autosave > 0) {
				if (++outer.timesave >= outer.autosave) {
					outer.timesave = 0;
					outer.saveparam();
				}
			}

			if (outer.autostop > 0) {

				if (outer.fplay && ++outer.timestop >= outer.autostop) {
					outer.timestop = 0;
					if (outer.player != null) {
						try {
							outer.player.stop();
						} catch (MediaException e) {
						}
						outer.fplay = false;
					}
				}
			}

			if (outer.autoexit > 0) {
				if (++outer.timeexit >= outer.autoexit) {
					// in the screen's thread: no paint or key meets the release
					Display.getDisplay(outer.main).callSerially(new Runnable() {
						public void run() {
							outer.exit();
						}
					});
				}
			}

			if (outer.light > 0) {
				// timelight stops at light, which is the state keys() checks to turn the light on
				// again.
				if (outer.timelight < outer.light) {
					if (++outer.timelight == outer.light) {
						Light.setLightOff();
					}
				}
			}

			if (outer.eyeguard > 0) {
				// An 800 ms buzz on the hour, and 500 ms when the minute is a multiple of
				// eyeguard.
				if ((outer.tmp = Calendar.getInstance().get(Calendar.MINUTE))==0) {
					Vibrator.triggerVibrator(800);
				}
				else if (outer.tmp % outer.eyeguard == 0) Vibrator.triggerVibrator(500);
			}
		}
	}

}
