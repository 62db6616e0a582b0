/*
 * Detects a hidden long press in the top-left corner of the screen and then opens the
 * configuration activity. pulsadoOn starts timing only when the touch lands in the corner square.
 * Moving out of the square, releasing outside it, or pulsadoCancel all drop the press. A release
 * inside the square after 5 to 10 seconds calls activity.startConfigActivity.
 */
package ar.com.zaltetra.xlauncher;

import android.text.format.Time;

public class BackDoor {

	private XLauncherActivity activity;
	private float size = 64.0f;
	/**
	 * -1 means no press is being tracked; any value of 0 or more is the press start time in
	 * milliseconds.
	 */
	private long instanteClickDown = -1;
	private static final int tiempoMin = 5000;
	private static final int tiempoMax = 10000;

	public BackDoor(XLauncherActivity activity) {
		this.activity = activity;
	}

	public void pulsadoOn(float x, float y) {
		if (isInRegionActiva(x, y)) {
			instanteClickDown = getNow();
		} else {
			instanteClickDown = -1;
		}
	}

	public void pulsadoMove(float x, float y) {
		if (instanteClickDown >= 0) {
			if (!isInRegionActiva(x, y)) {
				instanteClickDown = -1;
			}
		}
	}

	public void pulsadoOff(float x, float y) {
		if (instanteClickDown >= 0) {
			if (isInRegionActiva(x, y)) {
				long delta = getNow() - instanteClickDown;
				instanteClickDown = -1;
				// Example: a release 7000 ms after the press opens the configuration; a release
				// after 3000 ms or 12000 ms does nothing.
				if (delta >= tiempoMin && delta <= tiempoMax) {
					activity.startConfigActivity();
				}
			} else {
				instanteClickDown = -1;
			}
		}
	}

	public void pulsadoCancel() {
		instanteClickDown = -1;
	}

	private boolean isInRegionActiva(float x, float y) {
		// The active square is x ≤ 64 and y ≤ 64 in touch coordinates; negative coordinates also
		// count as inside.
		if (x <= this.size && y <= this.size)
			return true;
		return false;
	}

	private long getNow() {
		Time t = new Time();
		t.setToNow();
		return t.toMillis(false);
	}
}
