// Part of the media stand-in (see Manager): a player as the phone has it,
// keeping its own state and volume, that hands the playing on to one of
// MicroEmulator's players. MicroEmulator's sampled player always reports
// CLOSED and its volume control keeps no level; without a sound card its
// players make no sound and never end, so this one times the sound itself:
// it plays for the sound's length, as many loops as setLoopCount asks, then
// goes back to PREFETCHED and sends END_OF_MEDIA (the inner players send
// nothing else, and their own END_OF_MEDIA is not listened to).
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

class PhonePlayer implements Player, VolumeControl {

	Player p;
	String type;
	int state = UNREALIZED, level = 100, loops = 1, done;
	long len, at, from; // length and time played (us), start of play (ms)
	boolean mute;
	java.util.Vector listeners = new java.util.Vector();
	static java.util.Timer timer = new java.util.Timer(true);
	java.util.TimerTask end; // the end of the loop being played

	PhonePlayer(Player p, String type, long len) {
		this.p = p;
		this.type = type;
		this.len = len;
	}

	public void realize() throws MediaException {
		p.realize();
		state = REALIZED;
	}

	public void prefetch() throws MediaException {
		p.prefetch();
		state = PREFETCHED;
	}

	public synchronized void start() throws MediaException {
		if (state != STARTED) {
			p.start();
			state = STARTED;
			play();
		}
	}

	// plays on from the time played until the loop's end
	void play() {
		from = System.currentTimeMillis();
		timer.schedule(end = new java.util.TimerTask() {
			public void run() {
				ended(this);
			}
		}, (len - at) / 1000);
	}

	// a loop ran out: the next loop, or the end of the sound
	synchronized void ended(java.util.TimerTask t) {
		if (t != end || state != STARTED) {
			return;
		}
		at = 0;
		if (loops < 0 || ++done < loops) {
			play();
			return;
		}
		done = 0;
		state = PREFETCHED;
		for (int n = 0; n < listeners.size(); n++) {
			((PlayerListener) listeners.elementAt(n)).playerUpdate(this,
					PlayerListener.END_OF_MEDIA, null);
		}
	}

	// keeps the time played and calls the end off
	void pause() {
		if (state == STARTED) {
			at = getMediaTime();
			end.cancel();
		}
	}

	public synchronized void stop() throws MediaException {
		p.stop();
		pause();
		state = PREFETCHED;
	}

	public synchronized void deallocate() {
		p.deallocate();
		pause();
		state = REALIZED;
	}

	public synchronized void close() {
		p.close();
		pause();
		state = Player.CLOSED;
	}

	public long setMediaTime(long t) throws MediaException {
		return p.setMediaTime(t);
	}

	public long getMediaTime() {
		return state != STARTED ? at : Math.min(len, at
				+ (System.currentTimeMillis() - from) * 1000);
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return len;
	}

	public String getContentType() {
		return type;
	}

	public void setLoopCount(int n) {
		p.setLoopCount(loops = n);
	}

	public void addPlayerListener(PlayerListener l) {
		listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l) {
		listeners.removeElement(l);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String name) {
		return name.endsWith("VolumeControl") ? this : null;
	}

	public void setMute(boolean m) {
		mute = m;
	}

	public boolean isMuted() {
		return mute;
	}

	public int setLevel(int l) {
		level = Math.max(0, Math.min(100, l));
		VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
		if (v != null) {
			v.setLevel(level);
		}
		return level;
	}

	public int getLevel() {
		return level;
	}
}
