import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Main on MicroEmulator's headless Siemens device, on a fresh disk
class Phone {

	static Main main;
	static File disk;
	ReadPlay rp;

	Phone() throws Exception {
		this(true);
	}

	// a new disk (or the same one again) and a new start of the program
	Phone(boolean newdisk) throws Exception {
		if (newdisk || disk == null) {
			disk = File.createTempFile("disk", "");
			disk.delete();
			new File(disk, "a").mkdirs();
			System.setProperty("siemens.disk", disk.getPath());
		}
		if (main == null || MIDletBridge.getCurrentMIDlet() != main) { // or it left
			Headless.main(new String[] { "--device", "siemens/device.xml",
					"--appclassloader", "system", "Main" });
			main = (Main) MIDletBridge.getCurrentMIDlet();
		} else {
			main.readplay = null;
			main.startApp();
		}
		rp = main.readplay;
		boolean on[] = { false }; // start() is queued after setCurrent
		javax.microedition.lcdui.Display.getDisplay(main).callSerially(() -> on[0] = true);
		until(() -> on[0] && rp.isShown());
	}

	void keys(int... k) {
		for (int n = 0; n < k.length; n++) {
			rp.keyPressed(k[n]);
			rp.keyReleased(k[n]);
			rp.serviceRepaints(); // painted before the next key, as on the phone
			rp.timelastkey = 0; // no key delay between presses
		}
	}

	// fire on the selected exit item: the program leaves; the repaint after
	// the key waits forever off the phone's event thread, so it gets its own
	void quit() throws Exception {
		new Thread(() -> keys(ReadPlay.K_FIRE)).start();
		while (MIDletBridge.getCurrentMIDlet() == main)
			Thread.sleep(5);
	}

	// waits until c holds, and fails when it doesn't in time
	static void until(BooleanSupplier c) throws Exception {
		for (int n = 0; n < 1500 && !c.getAsBoolean(); n++) {
			Thread.sleep(10);
		}
		org.junit.Assert.assertTrue(c.getAsBoolean());
	}

	static File put(String name, byte data[]) throws IOException {
		File f = new File(disk, name);
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		os.write(data);
		os.close();
		return f;
	}
}
