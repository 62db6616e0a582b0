/*
 * Base class for the transports that send button commands; subclasses implement sendCommand and
 * close. All subclasses show errors through one static Toast, which is cancelled and reused, so a
 * new error replaces the current message.
 */
package ar.com.zaltetra.xlauncher;

import android.content.Context;
import android.widget.Toast;

public abstract class Communicator {

	protected static Toast toast = null;

	protected static synchronized void showError(Context context, String err) {
		if (toast == null)
			toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		toast.cancel();
		toast.setText(err);
		toast.show();
	}

	public abstract void close();

	public abstract boolean sendCommand(String sector, String boton, int token);

}
