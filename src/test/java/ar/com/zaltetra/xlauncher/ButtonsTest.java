/*
 * Drives the remote REMOTO by touch and checks what reaches the equipment socket or the Bluetooth
 * socket's sink. Each command reads "<M instalacion sector codigo n>", where n counts presses, not
 * sends: one held press repeats the same n. A held button sends at once and then every 100 ms of
 * looper time. A page button, even when released at once, sends its command ten times, and then
 * the new page's start command ten times. While these automatic sends are queued, touches are
 * ignored.
 */
package ar.com.zaltetra.xlauncher;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Wi-Fi and Bluetooth buttons, page change and back, from a touch. */
@RunWith(RobolectricTestRunner.class)
public class ButtonsTest extends AppTest {

	/**
	 * The address named by the Bluetooth region; the test asks the adapter for it again to find
	 * the socket the app wrote to.
	 */
	private static final String MAC = "00:11:22:33:44:55";

	/** Pages uno (40 px wide background) and dos (30 px); each 100 x 100. */
	private static final String REMOTO = "<xremoto versionFormato='12.10' instalacion='casa' paginaInicial='uno'>"
			+ "<pagina nombre='uno' imagen='uno.png' ancho='100' alto='100'>"
			+ "<comandoInicial><comando sector='1' codigo=''/></comandoInicial>"
			+ "<region><coords>0, 70, 30, 100</coords><comando sector='3' codigo='7'/></region>"
			+ "<region><coords>40, 70, 60, 100</coords><comando sector='3' codigo='8' tipoComunicacion='BT' btMacAddress='" + MAC + "'/></region>"
			+ "<region><coords>70, 70, 100, 100</coords><comando sector='1' codigo='9' pagina='dos'/></region>"
			+ "</pagina>"
			+ "<pagina nombre='dos' imagen='dos.png' ancho='100' alto='100'>"
			+ "<comandoInicial><comando sector='2' codigo='50'/></comandoInicial>"
			+ "<region><coords>0, 0, 30, 30</coords><comando sector='2' codigo='60'/></region>"
			+ "<region><coords>70, 0, 100, 30</coords><comando sector='2' codigo='' pagina='/back'/></region>"
			+ "</pagina></xremoto>";

	/**
	 * Page uno's start command has an empty codigo, so nothing is sent at launch. The 100 ms lets
	 * the launch settle before the first touch.
	 */
	private XLauncherActivity lanzarRemoto() throws Exception {
		instalar(REMOTO);
		guardar(new File(app().getFilesDir(), "uno.png"), png(40, 10));
		guardar(new File(app().getFilesDir(), "dos.png"), png(30, 10));
		equipo();
		XLauncherActivity a = lanzar();
		pasar(100);
		return a;
	}

	/**
	 * Down and up at the same page point, ms of looper time apart. With ms 0 the release comes
	 * before any repeat.
	 */
	private static void pulsar(XLauncherActivity a, int x, int y, long ms) {
		tocarPagina(a, ACTION_DOWN, x, y, 100, 100);
		pasar(ms);
		tocarPagina(a, ACTION_UP, x, y, 100, 100);
	}

	@Test
	public void aWifiButtonRepeatsWhileHeldAndStopsOnRelease() throws Exception {
		XLauncherActivity a = lanzarRemoto();
		assertEquals(Collections.emptyList(), recibidos());

		// Held 250 ms: sends at 0, 100 and 200, so three copies of n 1.
		pulsar(a, 15, 85, 250);
		pasar(1000);
		assertEquals(Collections.nCopies(3, "<M casa 3 7 1>"), recibidos());

		// Released before the 100 ms repeat, so only the first send, with the next n.
		pulsar(a, 15, 85, 50);
		pasar(1000);
		assertEquals(Collections.singletonList("<M casa 3 7 2>"), recibidos());

		pulsar(a, 15, 85, 50); // pressed again while its next tick is pending: still one every 100 ms
		pulsar(a, 15, 85, 250);
		List<String> esperados = new ArrayList<String>(Collections.singletonList("<M casa 3 7 3>"));
		esperados.addAll(Collections.nCopies(3, "<M casa 3 7 4>"));
		assertEquals(esperados, recibidos());
	}

	@Test
	public void aBluetoothButtonWritesToItsSocket() throws Exception {
		// Enabled before launch, so the Bluetooth region finds a usable adapter.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		XLauncherActivity a = lanzarRemoto();

		// Held 150 ms: writes at 0 and 100 ms, two commands back to back on the socket and none
		// over UDP.
		pulsar(a, 50, 85, 150);
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		assertEquals("<M casa 3 8 1><M casa 3 8 1>", leer(shadowOf(socket).getOutputStreamSink()));
		assertEquals(Collections.emptyList(), recibidos());
	}

	@Test
	public void withoutAnEnabledAdapterABluetoothButtonShowsWhyAndSendsNothing() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		XLauncherActivity a = lanzarRemoto();
		pulsar(a, 50, 85, 150);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(a.getString(R.string.bluetooth_no_disponible)));
		// Clears the loaded definition, so the second launch reads the installed file again.
		a.onActivityResult(DO_CONFIG, Activity.RESULT_CANCELED, null);

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		a = lanzarRemoto();
		pulsar(a, 50, 85, 150);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(a.getString(R.string.bluetooth_no_habilitado)));
		assertEquals(Collections.emptyList(), recibidos());
	}

	@Test
	public void aPageButtonOpensItsPageAndBackReturns() throws Exception {
		XLauncherActivity a = lanzarRemoto();

		// n 1 is sent once, and its pending repeat is dropped when the page changes.
		pulsar(a, 15, 85, 50); // its next tick is still pending when the page button is pressed
		// The 30 px background shows page dos at once. Its page command takes n 2 and its start
		// command n 3.
		pulsar(a, 85, 85, 0);
		assertEquals(30, anchoDelFondo(a));
		pasar(950);
		List<String> esperados = new ArrayList<String>(Collections.singletonList("<M casa 3 7 1>"));
		esperados.addAll(Collections.nCopies(10, "<M casa 1 9 2>")); // one every 100 ms
		assertEquals(esperados, recibidos());
		pasar(1500);
		assertEquals(Collections.nCopies(10, "<M casa 2 50 3>"), recibidos());

		pulsar(a, 15, 15, 0); // a region of page dos
		pasar(1000);
		assertEquals(Collections.singletonList("<M casa 2 60 4>"), recibidos());

		// The back region has an empty codigo, so it sends nothing and takes no n; the next press
		// of uno gets 5 after 60's 4.
		pulsar(a, 85, 15, 0);
		assertEquals(40, anchoDelFondo(a));
		pulsar(a, 15, 85, 0); // page uno answers again
		pasar(1000);
		assertEquals(Collections.singletonList("<M casa 3 7 5>"), recibidos());
	}

	@Test
	public void touchesThatSendNothingOrStop() throws Exception {
		XLauncherActivity a = lanzarRemoto();

		pulsar(a, 50, 30, 300); // outside every region
		assertEquals(Collections.emptyList(), recibidos());

		pulsar(a, 85, 85, 0); // to page dos: 20 automatic commands
		pasar(150);
		// Queued means the 20 sends of 100 ms each, so only after about 2 s do touches count
		// again.
		pulsar(a, 15, 15, 300); // pressed while they are still queued: ignored
		pasar(3000);
		List<String> automaticos = recibidos();
		assertEquals(20, automaticos.size());
		// The page command and the start command share n 2 here, because no press came before.
		assertEquals("<M casa 2 50 2>", automaticos.get(19));

		tocarPagina(a, ACTION_DOWN, 15, 15, 100, 100);
		pasar(50);
		tocarPagina(a, ACTION_MOVE, 50, 50, 100, 100); // slides off its region: released
		pasar(1000);
		assertEquals(Collections.singletonList("<M casa 2 60 3>"), recibidos());

		// Held 30 s would be 300 sends at 100 ms, but the repeats stop at 200.
		tocarPagina(a, ACTION_DOWN, 15, 15, 100, 100); // held: stops after 200 commands
		pasar(30000);
		assertEquals(200, recibidos().size());
	}

	private static String leer(InputStream sink) throws Exception {
		// available() gives the whole sink at once; the assert checks that one read took all of
		// it.
		byte[] datos = new byte[sink.available()];
		assertEquals(datos.length, sink.read(datos, 0, datos.length));
		return new String(datos);
	}
}
