/*
 * Sends text commands to one Bluetooth device over an RFCOMM socket. The constructor tries to
 * connect once and records any failure as btOk false. sendCommand reconnects lazily while btOk is
 * false, then writes one framed message. A failed write sets btOk false again, so the next call
 * reconnects. connect() closes any earlier socket before it opens a new one, and errors reach the
 * user through the toast shared in Communicator.
 */
package ar.com.zaltetra.xlauncher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.OutputStream;
import java.util.UUID;

public class BTCommunicator extends Communicator {

	// UUID del perfil de puerto serie (SPP)
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Member fields
	private Context mContext;
	private BluetoothDevice device = null;
	private BluetoothAdapter bluetoothAdapter = null; // the bluetooth adapter
	private BluetoothSocket btSocket = null;
	private OutputStream outStream = null;
	private String address;
	private String instalacion;
	/**
	 * True only after connect() has finished every step, so outStream is usable; any connect or
	 * write failure sets it back to false.
	 */
	private boolean btOk = false;

	public BTCommunicator(Context context, String instalacion, String address) {
		this.mContext = context;
		this.instalacion = instalacion;
		this.address = address;
		try {
			// A failure here shows no error. The next sendCommand sees btOk false, retries, and
			// shows the error then.
			connect();
		} catch (Exception e) {
			btOk = false;
		}
	}

	@Override
	public void close() {
		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (Exception e) {
			} // ignorar excepciones al cerrar
		}
	}

	@Override
	public synchronized boolean sendCommand(String sector, String boton, int token) {
		boolean sent = false;
		if (!btOk) {
			try {
				connect();
			} catch (Exception e) {
				showError(mContext, e.toString());
				return sent;
			}
		}
		try {
			// Example: instalacion "1234", sector "A", boton "B2" and token 7 give "<M 1234 A B2
			// 7>".
			String mensaje = "<M " + instalacion + " " + sector + " " + boton + " " + token + ">";
			// creo los bytes para emitir por bt
			byte[] msgBuffer = mensaje.getBytes();
			outStream.write(msgBuffer);
			sent = true;
		} catch (Exception e) {
			showError(mContext, e.toString());
			// Marks the link broken, so the next call goes through connect() again.
			btOk = false;
		}
		return sent;
	}

	private void connect() throws Exception {

		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			throw new Exception((String) mContext.getResources().getText(R.string.bluetooth_no_disponible));
		}
		// Si el bluetooth no está habilitado, error:
		if (!bluetoothAdapter.isEnabled()) {
			throw new Exception((String) mContext.getResources().getText(R.string.bluetooth_no_habilitado));
		}

		// Releases any socket left from an earlier link before a new one is created for the same
		// address.
		close();
		if (bluetoothAdapter == null) {
			throw new Exception((String) mContext.getResources().getText(R.string.bluetooth_no_disponible));
		}
		this.device = bluetoothAdapter.getRemoteDevice(address);
		// Discovery is cancelled before connecting because an ongoing discovery slows an RFCOMM
		// connect.
		this.bluetoothAdapter.cancelDiscovery();
		btSocket = this.device.createRfcommSocketToServiceRecord(MY_UUID);
		btSocket.connect();
		this.outStream = btSocket.getOutputStream();
		// Reached only when lookup, socket creation, connect and stream retrieval all succeeded.
		btOk = true;
	}

}
