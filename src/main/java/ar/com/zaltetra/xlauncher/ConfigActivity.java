/*
 * Reinstalls the remote-control project into the app's private storage: the index file xrcd.xml
 * plus the PNG files it lists. onClick disables the button and starts one of three AsyncTasks. The
 * web task is chosen by fromWeb; otherwise the TCP radio button picks between the LAN task and the
 * external-storage task. Every task deletes all private files, fetches the index, builds a
 * RemoteControlDefinition from it to get the PNG names, and then fetches each PNG. Each task
 * returns a message string, which onPostExecute shows in an alert whose button finishes the
 * activity with RESULT_OK. onPause aborts the LAN task by closing its sockets.
 */
package ar.com.zaltetra.xlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class ConfigActivity extends Activity implements
		android.view.View.OnClickListener {

	private Context context;
	private Button btOk;
	private TextView textView;
	private EditText instalacionEdit;
	private ProgressBar progressBar;
	private RadioButton rbTcp;
	private AsyncTask<String, Void, String> task;
	/**
	 * Chooses the layout in onCreate and the installer in onClick.
	 */
	private boolean fromWeb = false; // true = configurar desde asset de la web,
										// false = configurar desde evento en la
										// LAN

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instalacionEdit is only looked up in this branch, so it stays null with the local
		// layout; onClick reads it only when fromWeb is true.
		if (fromWeb) {
			setContentView(R.layout.config_web);
			instalacionEdit = (EditText) findViewById(R.id.editId);
			instalacionEdit.setText("1234");
		} else {
			setContentView(R.layout.config_local);
		}
		btOk = (Button) findViewById(R.id.buttonOk);
		btOk.setOnClickListener(this);
		textView = (TextView) findViewById(R.id.TextView2);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		rbTcp = (RadioButton) findViewById(R.id.radioButtonTCP);
		rbTcp.setChecked(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the LAN installer blocks, on accept or reads. Closing its sockets makes that call
		// throw, so doInBackground ends and returns the exception text.
		if (task != null && task instanceof ConfigActivity.InstallerFromLocal) {
			try {
				((InstallerFromLocal) task).abort();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonOk:
			// The inner tasks use this field for all file operations, so it must be set before any
			// task starts.
			this.context = this;
			this.btOk.setEnabled(false);
			// Stays null for the LAN and external-storage tasks, which ignore their parameter.
			String instalacion = null;
			if (this.fromWeb) {
				this.instalacionEdit.setEnabled(false);
				instalacion = this.instalacionEdit.getText().toString();
			}
			this.textView.setText(this.getResources().getText(
					R.string.config_espere));

			if (this.fromWeb) {
				this.task = new InstallerFromWeb();
				this.task.execute(instalacion);
			} else if (this.rbTcp.isChecked()) {
				this.task = new InstallerFromLocal();
				this.task.execute(instalacion);
			} else {
				this.task = new InstallerFromSdcard();
				this.task.execute(instalacion);
			}
			break;
		}
	}

	private void showResultAndClose(String txt) {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Install");
		alert.setMessage(txt);
		// Closing the result dialog always finishes with RESULT_OK, whether the install succeeded
		// or failed.
		alert.setButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		alert.show();
	}

	/**
	 * Clase que se encarga de instalar vía WEB un proyecto de mandos
	 * descargando xrcd.xml y los archivos referenciados
	 * 
	 */
	private class InstallerFromWeb extends AsyncTask<String, Void, String> {

		private int progreso = 0;
		private int deltaProgreso = 5;
		private int maxProgreso = 101;
		private String url = ""; // url base de los archivos de configuración

		@Override
		protected String doInBackground(String... s) {
			// s[0] is the installation id typed by the user; trim drops surrounding spaces before
			// it is put into the URL.
			String instalacion = s[0].trim();
			try {
				// Borro todo actual
				borrarTodo();
				// Bajo xrcd.xml
				getAndSaveFile(instalacion, RemoteControlDefinition
						.getIndexName());
				// Bajo el resto usando el xrcd.xml
				RemoteControlDefinition rcd = new RemoteControlDefinition(
						context);
				// The PNG list comes from parsing the index, so the RemoteControlDefinition is
				// built only after xrcd.xml has been saved under getIndexName().
				ArrayList<String> fns = rcd.getPngFilenames();
				for (String fn : fns) {
					getAndSaveFile(instalacion, fn);
				}
				return (String) getResources().getText(R.string.config_instok);
			} catch (Exception e) {
				// Any failure returns the exception text as the result. Files deleted by
				// borrarTodo stay deleted, and only the files written before the failure remain.
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setProgress(maxProgreso);
			textView.setText(result);
			showResultAndClose(result);
		}

		/**
		 * Descarga el contenido de url y lo guarda en saveFilename
		 * 
		 * @param url
		 * @param saveFilename
		 * @return 0
		 * @throws IOException
		 */
		private int getAndSave(String url, String saveFilename)
				throws IOException {
			// borro el anterior si hay
			try {
				// Any failure to delete is ignored; openFileOutput in MODE_PRIVATE replaces the
				// file anyway.
				context.deleteFile(saveFilename);
			} catch (Exception e) {
			}
			// guardo el nuevo
			byte[] bytes = urlFileByter(url);
			FileOutputStream fos = context.openFileOutput(saveFilename,
					Context.MODE_PRIVATE);
			fos.write(bytes);
			fos.close();
			return 0;
		}

		/**
		 * Reads the whole response into memory. Each 8192-byte-or-smaller chunk adds 5 to
		 * progreso, and the bar shows progreso modulo 101; for example, after 21 reads progreso is
		 * 105 and the bar shows 4.
		 */
		private byte[] urlFileByter(String urlString) throws IOException {
			URL url = new URL(urlString);
			InputStream is = (InputStream) url.getContent();
			byte[] buffer = new byte[8192];
			int n = -1;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			while ((n = is.read(buffer)) != -1) {
				output.write(buffer, 0, n);
				progreso += deltaProgreso;
				progressBar.setProgress(progreso % maxProgreso);
			}
			return output.toByteArray();
		}

		/**
		 * Builds the address as url + instalacion + "/" + fn and saves the file under the bare
		 * name fn.
		 */
		private void getAndSaveFile(String instalacion, String fn)
				throws IOException {
			// url + instalacion + "/" + nombre de archivo
			getAndSave(url + instalacion + "/" + fn, fn);
		}

		/**
		 * Deletes every file in the app's private storage, not only project files.
		 */
		private void borrarTodo() {
			String[] files = context.fileList();
			for (String fn : files) {
				context.deleteFile(fn);
			}
		}

	}

	/**
	 * Clase que se encarga de instalar vía LAN un proyecto de mandos
	 * 
	 */
	private class InstallerFromLocal extends AsyncTask<String, Void, String> {

		/**
		 * Kept as fields so that closeAll, called from abort on the UI thread, can release them
		 * while doInBackground is blocked.
		 */
		RequestBroadcaster bcThread = null;
		private int progreso = 0;
		private int deltaProgreso = 5;
		private int maxProgreso = 101;
		ServerSocket serverSocket = null;
		Socket connectionSocket = null;
		DataInputStream is = null;
		DataOutputStream os = null;

		@Override
		protected String doInBackground(String... s) {
			// The same number as the UDP broadcast port in RequestBroadcaster; here it is the TCP
			// listening port.
			int SERVERPORT = 9835;
			serverSocket = null;
			connectionSocket = null;
			is = null;
			os = null;

			try {

				// Protocol: listen, broadcast UDP requests until a peer connects, read the index
				// it pushes, then for each PNG send its name and read the reply, and finally send
				// "<FIN>".
				serverSocket = new ServerSocket(SERVERPORT);
				bcThread = new RequestBroadcaster();
				bcThread.start();
				// Blocks until a peer connects, or until abort closes serverSocket and this call
				// throws.
				connectionSocket = serverSocket.accept();
				// Broadcasting stops as soon as a peer is connected.
				bcThread.detener();
				bcThread = null;

				is = new DataInputStream(connectionSocket.getInputStream());
				os = new DataOutputStream(connectionSocket.getOutputStream());

				// borro lo anterior
				borrarTodo();
				// Leo y copio xrcd.xml
				readPacketFromStreamAndWriteToFile(is, RemoteControlDefinition
						.getIndexName());
				// Por cada pngfilename lo pido al server y lo copio
				RemoteControlDefinition rcd = new RemoteControlDefinition(
						context);
				ArrayList<String> fns = rcd.getPngFilenames();
				for (String fn : fns) {
					// Envio el nombre del archivo al server
					sendAsPacketToStream(os, fn);
					// Leo y copio el archivo del server
					readPacketFromStreamAndWriteToFile(is, fn);
				}
				// Aviso el fin al server
				sendAsPacketToStream(os, "<FIN>");

				return (String) getResources().getText(R.string.config_instok);

			} catch (Exception e) {
				return e.toString();
			} finally {
				// Runs on success and on failure, so the sockets and the broadcaster are released
				// on every path.
				closeAll();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Any exception while updating the views here is swallowed.
			try {
				progressBar.setProgress(maxProgreso);
				textView.setText(result);
				showResultAndClose(result);
			} catch (Exception e) {
			}
		}

		public void abort() {
			closeAll();
		}

		/**
		 * Nulls each field after closing it, so a second call, from abort and then finally, does
		 * nothing more.
		 */
		private void closeAll() {
			if (bcThread != null)
				try {
					bcThread.detener();
				} catch (Exception e) {
				}
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
			if (connectionSocket != null)
				try {
					connectionSocket.close();
				} catch (IOException e) {
				}
			if (serverSocket != null)
				try {
					serverSocket.close();
				} catch (IOException e) {
				}
			bcThread = null;
			os = null;
			is = null;
			connectionSocket = null;
			serverSocket = null;
		}

		private void sendAsPacketToStream(DataOutputStream os, String text)
				throws IOException {
			byte[] bytes = text.getBytes();
			// writeInt is big-endian, so "a.png" is sent as the bytes 00 00 00 05 followed by 5
			// bytes. The length counts encoded bytes, not characters.
			os.writeInt(bytes.length); // byte1,2,3,4 de longitud del paquete
			os.write(bytes); // bytes para el packet
		}

		private void readPacketFromStreamAndWriteToFile(DataInputStream is,
				String filename) throws IOException, Exception {
			// Reads a 4-byte big-endian length and throws EOFException if the stream ends first.
			int plen = is.readInt(); // lee 4 bytes para saber la longitud un
										// paquete de bytes
			if (plen < 0) {
				throw new IOException("Longitud de paquete inválida: " + plen);
			}
			// Los bytes del paquete se salvan en un archivo por buffer
			FileOutputStream fos = context.openFileOutput(filename,
					Context.MODE_PRIVATE);
			try {
				byte[] buffer = new byte[8192];
				int restante = plen; // el tamaño del paquete
				// read may return fewer bytes than asked. Example: plen 20000 is read as 8192,
				// 8192 and 3616 bytes, with restante going 11808, 3616, 0.
				while (restante > 0) {
					int n = is.read(buffer, 0,
							Math.min(buffer.length, restante));
					if (n == -1) {
						// A stream that ends early leaves a partial file; fos is still closed by
						// the finally block.
						throw new EOFException();
					}
					fos.write(buffer, 0, n);
					restante -= n;
				}
			} finally {
				fos.close();
			}
			// Le aviso al progressBar
			progreso += deltaProgreso;
			// Progress advances once per file here, not once per chunk.
			progressBar.setProgress(progreso % maxProgreso);
		}

		private void borrarTodo() {
			String[] files = context.fileList();
			for (String fn : files) {
				context.deleteFile(fn);
			}
		}

	}

	/**
	 * Clase que se encarga de instalar un proyecto de mandos de la SD
	 */
	private class InstallerFromSdcard extends AsyncTask<String, Void, String> {

		private int progreso = 0;
		private int deltaProgreso = 5;
		private int maxProgreso = 101;

		@Override
		protected String doInBackground(String... s) {
			try {
				// The index must be at the root of external storage. It is checked before
				// borrarTodo, so a missing index leaves the current install untouched.
				String sfn = Environment.getExternalStorageDirectory()
						.getPath() + "/" + RemoteControlDefinition.getIndexName();
				File f = new File(sfn);
				if (!f.exists()) {
					throw new Exception("El archivo xrcd.xml no está en la sdcard");
				}
				// Borro todo actual
				borrarTodo();
				// Bajo xrcd.xml
				copyFromSdcard(RemoteControlDefinition.getIndexName());
				// bajo el resto usando el xrcd.xml
				RemoteControlDefinition rcd = new RemoteControlDefinition(
						context);
				ArrayList<String> fns = rcd.getPngFilenames();
				for (String fn : fns) {
					// A PNG missing from external storage throws FileNotFoundException after the
					// old files are already gone.
					copyFromSdcard(fn);
				}
				return (String) getResources().getText(R.string.config_instok);
			} catch (Exception e) {
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setProgress(maxProgreso);
			textView.setText(result);
			showResultAndClose(result);
		}

		/**
		 * Copia el contenido del fichero en la raíz de la sdcard + fn a
		 * context.openFileOutput(fn, Context.MODE_PRIVATE);
		 * 
		 * @param fn
		 * @throws IOException
		 */
		private void copyFromSdcard(String fn) throws IOException {
			try {
				context.deleteFile(fn);
			} catch (Exception e) {
			}
			// origen
			FileInputStream fis = new FileInputStream(Environment
					.getExternalStorageDirectory().getPath()
					+ "/"
					+ fn);
			// destino
			FileOutputStream fos = context.openFileOutput(fn,
					Context.MODE_PRIVATE);
			// Transfiero por buffer
			byte[] buffer = new byte[8192];
			int n = -1;
			// Progress advances 5 per copied chunk and wraps modulo 101, as in the web installer.
			while ((n = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, n);
				progreso += deltaProgreso;
				progressBar.setProgress(progreso % maxProgreso);
			}
			// Cierro
			fis.close();
			fos.close();
		}

		private void borrarTodo() {
			String[] files = context.fileList();
			for (String fn : files) {
				context.deleteFile(fn);
			}
		}

	}

	/*
	 * Hilo que broadcastea un paquete UDP para pedir por el proyecto de mandos.
	 * Se utiliza como el paquete UDP:<GETPROYECTO>"
	 */
	private class RequestBroadcaster extends Thread {
		private int portBroadcast = 9835;
		/**
		 * Volatile so that detener, called from the task thread, is seen by the loop in run.
		 */
		private volatile boolean broadcastear;
		private InetAddress broadcastIp;

		public void run() {

			DatagramPacket datagrama;
			DatagramSocket socket = null;
			try {
				broadcastear = true;
				// Obtenemos la broadcastIp para wifi
				broadcastIp = WifiCommunicator.getBroadcastAddress(context);
				// Creamos el comando de pedido y el DatagramPacket para uso
				// posterior
				String mensaje = "<GETPROYECTO>";
				// The packet is built once and resent unchanged on every pass.
				datagrama = new DatagramPacket(mensaje.getBytes(),
						mensaje.length(), broadcastIp, portBroadcast);
				socket = new DatagramSocket();

				// Waits 2 seconds, then sends about ten packets per second until detener is
				// called.
				sleep(2000); // espero antes de comenzar a broadcastear
				while (broadcastear) {
					socket.send(datagrama);
					sleep(100);
				}
			} catch (Exception e) {
			} finally {
				if (socket != null)
					try {
						socket.close();
					} catch (Exception e) {
					}
			}

		}

		public void detener() {
			broadcastear = false;
		}

	}

}
