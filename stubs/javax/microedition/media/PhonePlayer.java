// Part of the media stand-in (see Manager): a player as the phone has it,
// keeping its own state and volume, that hands the playing on to one of
// MicroEmulator's players. MicroEmulator's sampled player always reports
// CLOSED and its volume control keeps no level; without a sound card its
// players make no sound, but this one still goes through the states.
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

class PhonePlayer implements Player, VolumeControl, PlayerListener {

	Player p;
	String type;
	int state = UNREALIZED, level = 100;
	boolean mute;
	java.util.Vector listeners = new java.util.Vector();

	PhonePlayer(Player p, String type) {
		this.p = p;
		this.type = type;
		p.addPlayerListener(this);
	}

	public void realize() throws MediaException {
		p.realize();
		state = REALIZED;
	}

	public void prefetch() throws MediaException {
		p.prefetch();
		state = PREFETCHED;
	}

	public void start() throws MediaException {
		p.start();
		state = Player.STARTED;
	}

	public void stop() throws MediaException {
		p.stop();
		state = PREFETCHED;
	}

	public void deallocate() {
		p.deallocate();
		state = REALIZED;
	}

	public void close() {
		p.close();
		state = Player.CLOSED;
	}

	public long setMediaTime(long t) throws MediaException {
		return p.setMediaTime(t);
	}

	public long getMediaTime() {
		return p.getMediaTime();
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return p.getDuration();
	}

	public String getContentType() {
		return type;
	}

	public void setLoopCount(int n) {
		p.setLoopCount(n);
	}

	public void addPlayerListener(PlayerListener l) {
		listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l) {
		listeners.removeElement(l);
	}

	// the inner player's events, passed on as this player's
	public void playerUpdate(Player x, String event, Object data) {
		if (event.equals(END_OF_MEDIA)) {
			state = PREFETCHED;
		}
		for (int n = 0; n < listeners.size(); n++) {
			((PlayerListener) listeners.elementAt(n)).playerUpdate(this,
					event, data);
		}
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
