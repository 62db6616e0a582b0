/*
 * Gives the Robolectric tests one harness. Before each test the emulated Wi-Fi gets a DHCP lease
 * on the loopback address, so the app's UDP commands land on this machine. After each test, every
 * activity started through lanzar gets a cancelled set-up return, and the equipment socket is
 * closed. A test writes files with instalar and guardar, launches, moves the main looper's clock
 * with pasar, touches the screen with tocar or tocarPagina, and drains the socket with recibidos.
 * The socket opens on first use and stays open for the rest of the test, so it must be opened
 * before launching to catch start commands.
 */
package ar.com.zaltetra.xlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** What the tests share: Wi-Fi pointed at this machine, the equipment's UDP port, the app's start and reset. */
abstract class AppTest {

	/**
	 * Request code of the set-up: StartTest checks that the activity starts ConfigActivity with
	 * it, and the tests feed it back through onActivityResult.
	 */
	static final int DO_CONFIG = 5000;

	private DatagramSocket equipo;
	/**
	 * Only activities made by lanzar land here; SetupTest's restarted activity is built directly
	 * and gets no reset.
	 */
	private final List<XLauncherActivity> lanzadas = new ArrayList<XLauncherActivity>();

	@Before
	public void wifiEnEstaMaquina() {
		ShadowBuild.setManufacturer("robolectric");
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, as Android stores it
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	/** The app's own reset: a return from ConfigActivity drops the static definition. */
	@After
	public void reiniciarApp() {
		// RESULT_CANCELED rather than RESULT_OK, which makes the activity finish and start itself
		// again (see SetupTest).
		for (XLauncherActivity a : lanzadas)
			a.onActivityResult(DO_CONFIG, Activity.RESULT_CANCELED, null);
		// Null when the test never called equipo().
		if (equipo != null)
			equipo.close();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs a definition in the app's private files, as the installers leave it. */
	static void instalar(String xrcd) throws Exception {
		// The index name is xrcd.xml, as SetupTest's fileList check shows.
		guardar(new File(app().getFilesDir(), RemoteControlDefinition.getIndexName()), xrcd.getBytes("UTF-8"));
	}

	static void guardar(File archivo, byte[] datos) throws Exception {
		FileOutputStream fos = new FileOutputStream(archivo);
		fos.write(datos);
		fos.close();
	}

	/** A page background of that size: the size tells which page is shown. */
	static byte[] png(int ancho, int alto) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// An all-black image: only its width and height matter to the tests.
		ImageIO.write(new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB), "png", os);
		return os.toByteArray();
	}

	/** The remote that the activity shows, and the width of its background. */
	static InterfaceMngr interfaz(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		// Null when no content view was set, as after a definition that cannot be read.
		return content.getChildCount() == 0 ? null : (InterfaceMngr) content.getChildAt(0);
	}

	static int anchoDelFondo(Activity a) {
		// A png(40, 10) background reads back as 40 here, which is how the tests tell the pages
		// apart.
		return ((BitmapDrawable) interfaz(a).getBackground()).getBitmap().getWidth();
	}

	XLauncherActivity lanzar() {
		ActivityController<XLauncherActivity> c = Robolectric.buildActivity(XLauncherActivity.class).setup();
		lanzadas.add(c.get());
		return c.get();
	}

	/** The equipment: listens where the app broadcasts, 127.0.0.1:9835. */
	DatagramSocket equipo() throws Exception {
		if (equipo == null) {
			equipo = new DatagramSocket(9835, InetAddress.getLoopbackAddress());
			// This timeout is the only thing that ends recibidos.
			equipo.setSoTimeout(200);
		}
		return equipo;
	}

	/** Every command that has reached the equipment so far. */
	List<String> recibidos() throws Exception {
		List<String> r = new ArrayList<String>();
		// Commands such as "<M casa 3 7 1>" fit easily; a longer datagram would be cut to 256
		// bytes.
		byte[] buf = new byte[256];
		try {
			// Ends only after 200 ms of real time with nothing arriving. The queue is drained, so
			// each call returns only the packets that came after the previous call.
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				equipo().receive(p);
				r.add(new String(p.getData(), 0, p.getLength()));
			}
		} catch (SocketTimeoutException fin) {
			return r;
		}
	}

	static void pasar(long ms) {
		// Runs every task due on the paused main looper within that span. The app's repeating
		// sends advance only through this, not through real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void tocar(Activity a, int accion, float x, float y) {
		// downTime, eventTime and metaState are all 0; x and y are screen pixels.
		MotionEvent e = MotionEvent.obtain(0, 0, accion, x, y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A touch at a point of a page ancho x alto, scaled to the screen as the app scales it. */
	static void tocarPagina(Activity a, int accion, int x, int y, int ancho, int alto) {
		InterfaceMngr iu = interfaz(a);
		// Multiplies before dividing, so integer truncation is small. For example, on a view 800
		// wide, x 15 of a page 100 wide becomes 15 * 800 / 100 = 120.
		tocar(a, accion, x * iu.getAncho() / ancho, y * iu.getAlto() / alto);
	}
}
