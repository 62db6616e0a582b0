/*
 * Measures the activity's content view once when constructed and reports its right and bottom
 * edges as the usable width and height; before layout both are 0.
 */
package ar.com.zaltetra.xlauncher;

import android.app.Activity;
import android.view.View;

public class DimensionsManager {
	private int anchoUtil;
	private int altoUtil;

	public DimensionsManager(Activity activity) {
		View v = activity.getWindow().findViewById(android.R.id.content);
		this.anchoUtil = v.getRight();
		this.altoUtil = v.getBottom();
	}

	public int getAnchoUtil() {
		return anchoUtil;
	}

	public int getAltoUtil() {
		return altoUtil;
	}

}
