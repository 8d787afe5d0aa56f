// Part of the phone stand-in (device.xml names it): the Siemens device in
// MicroEmulator, whose serviceRepaints paints at once the repaint that was
// asked for, and only that one, as the phone does. MicroEmulator's own
// dispatcher, asked from a key handler, paints at once and then paints the
// queued repaint again, so a message drawn once is drawn over at once.
package siemens;

import javax.microedition.lcdui.*;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.*;

public class Phone extends J2SEDevice {

	UIFactory ui;

	public UIFactory getUIFactory() {
		final UIFactory f = super.getUIFactory();
		if (ui == null) {
			ui = new UIFactory() {
				public EventDispatcher createEventDispatcher(Display d) {
					Dispatcher e = new Dispatcher();
					Thread t = new Thread(e, "phone-event-thread");
					t.setDaemon(true);
					t.start();
					return e;
				}

				public AlertUI createAlertUI(Alert a) {
					return f.createAlertUI(a);
				}

				public CanvasUI createCanvasUI(Canvas c) {
					return f.createCanvasUI(c);
				}

				public CommandUI createCommandUI(Command c) {
					return f.createCommandUI(c);
				}

				public FormUI createFormUI(Form a) {
					return f.createFormUI(a);
				}

				public ListUI createListUI(List a) {
					return f.createListUI(a);
				}

				public TextBoxUI createTextBoxUI(TextBox a) {
					return f.createTextBoxUI(a);
				}
			};
		}
		return ui;
	}

	// keeps the repaint asked for until it is painted, once
	static class Dispatcher extends EventDispatcher {

		PaintEvent paint;
		boolean painting;
		Object lock = new Object();
		Thread me;

		public void run() {
			me = Thread.currentThread();
			super.run();
		}

		public void put(Event e) {
			if (!(e instanceof PaintEvent)) {
				super.put(e);
				return;
			}
			synchronized (lock) {
				if (paint != null) {
					paint.merge((PaintEvent) e);
					return;
				}
				paint = (PaintEvent) e;
			}
			super.put(new Runnable() {
				public void run() {
					service();
				}
			});
		}

		void service() {
			PaintEvent p;
			synchronized (lock) {
				p = paint;
				paint = null;
				painting = p != null;
			}
			if (p != null) {
				post(p);
			}
			synchronized (lock) {
				painting = false;
				lock.notifyAll();
			}
		}

		public void serviceRepaints() {
			if (Thread.currentThread() == me) {
				service();
				return;
			}
			synchronized (lock) {
				while (paint != null || painting) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}
}
