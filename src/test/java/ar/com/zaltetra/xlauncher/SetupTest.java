/*
 * Covers the hidden gesture and the two installers. abreConfiguracion holds a touch at (10, 10)
 * for some looper time and releases at xSuelta. It reports whether ConfigActivity was the next
 * activity started; a hold of 6000 ms opens it, while 4000 ms, 11000 ms or a release at x 200 does
 * not. instalarDesde picks an option in ConfigActivity, confirms, and waits for its result dialog.
 * assertInstalado then checks the copied files, the success message, and a fresh launch of the
 * definition: its 70 px background and portrait orientation.
 */
package ar.com.zaltetra.xlauncher;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hidden corner, the installers over the LAN and from the SD card, the reload. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends AppTest {

	/** One page, 50 x 50, on a background 70 px wide. */
	private static final String PROPIO = "<xremoto versionFormato='12.08' instalacion='local' paginaInicial='p'>"
			+ "<pagina nombre='p' imagen='propio.png' ancho='50' alto='50' orientaciones='V'>"
			+ "<comandoInicial><comando codigo=''/></comandoInicial></pagina></xremoto>";

	private static boolean abreConfiguracion(XLauncherActivity a, long ms, float xSuelta) {
		tocar(a, ACTION_DOWN, 10, 10);
		pasar(ms);
		tocar(a, ACTION_UP, xSuelta, 10);
		Intent abierta = shadowOf(a).getNextStartedActivity();
		return abierta != null && abierta.getComponent().getClassName().equals(ConfigActivity.class.getName());
	}

	@Test
	public void holdingTheCornerOpensTheSetUpAndItsReturnShowsTheNewDefinition() throws Exception {
		XLauncherActivity a = lanzar();
		assertTrue(abreConfiguracion(a, 6000, 10));

		carpetaPropia(app().getFilesDir()); // as an installer leaves it
		// RESULT_OK makes the activity finish and hand back a restart intent. The new activity
		// built from it must show PROPIO's 70 px background instead of the demo.
		a.onActivityResult(DO_CONFIG, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		Intent reinicio = shadowOf(a).getNextStartedActivity();
		XLauncherActivity nueva = Robolectric.buildActivity(XLauncherActivity.class, reinicio).setup().get();
		assertEquals(70, anchoDelFondo(nueva));
	}

	@Test
	public void otherHoldsOfTheCornerDoNot() {
		XLauncherActivity a = lanzar();
		assertFalse(abreConfiguracion(a, 4000, 10)); // too short
		assertFalse(abreConfiguracion(a, 11000, 10)); // too long
		assertFalse(abreConfiguracion(a, 6000, 200)); // released outside the corner
	}

	private static ConfigActivity instalarDesde(int opcion) throws Exception {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(opcion).performClick();
		config.findViewById(R.id.buttonOk).performClick();
		// Waits up to 300 rounds of 100 ms, about 30 s. Each round sleeps in real time and then
		// runs the main looper, so work on other threads and the tasks it posts to the main thread
		// both advance.
		for (int n = 0; n < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; n++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		return config;
	}

	private static String mensaje() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void carpetaPropia(File carpeta) throws Exception {
		carpeta.mkdirs();
		guardar(new File(carpeta, "xrcd.xml"), PROPIO.getBytes("UTF-8"));
		guardar(new File(carpeta, "propio.png"), png(70, 10));
	}

	private void assertInstalado(File origen) throws Exception {
		String[] instalados = app().fileList();
		Arrays.sort(instalados);
		// Exactly these two files: anything that was in the app's files before the install must be
		// gone.
		assertArrayEquals(new String[] { "propio.png", "xrcd.xml" }, instalados);
		for (String fn : instalados)
			assertArrayEquals(Files.readAllBytes(new File(origen, fn).toPath()),
					Files.readAllBytes(new File(app().getFilesDir(), fn).toPath()));
		assertEquals(app().getString(R.string.config_instok), mensaje());
		XLauncherActivity remoto = lanzar();
		assertEquals(70, anchoDelFondo(remoto));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, remoto.getRequestedOrientation()); // 12.08's orientaciones
	}

	@Test
	public void installsOverTheLanFromThePcSide() throws Exception {
		File carpeta = Files.createTempDirectory("pc").toFile();
		carpetaPropia(carpeta);
		// A leftover file that the LAN install has to remove for assertInstalado to pass.
		guardar(new File(app().getFilesDir(), "viejo.png"), png(5, 5));
		// Runs XrcdServer in its own JVM, in single-file source mode, serving carpeta. The
		// relative path needs the project root as the working directory. Output goes to a temp log
		// so a full pipe cannot block the process.
		Process pc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/XrcdServer.java", carpeta.getPath()).redirectErrorStream(true)
				.redirectOutput(File.createTempFile("pc-", ".log")).start();
		try {
			ConfigActivity config = instalarDesde(R.id.radioButtonTCP);
			assertInstalado(carpeta);

			// The dialog's positive button ends ConfigActivity with RESULT_OK.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
			assertTrue(config.isFinishing());
		} finally {
			// Waits for exit so the server's UDP port 9835 is free before another test binds it.
			pc.destroy();
			pc.waitFor();
		}
	}

	@Test
	public void installsFromTheSdCard() throws Exception {
		// Robolectric's emulated external storage, where the SD card installer looks.
		carpetaPropia(Environment.getExternalStorageDirectory());
		instalarDesde(R.id.radioButtonSDCard);
		assertInstalado(Environment.getExternalStorageDirectory());
	}

	@Test
	public void anSdCardWithoutXrcdInstallsNothing() throws Exception {
		instalar(PROPIO);
		instalarDesde(R.id.radioButtonSDCard);
		// The failure message names the missing xrcd.xml, and the installed definition is left as
		// it was.
		assertTrue(mensaje().contains("xrcd.xml"));
		assertArrayEquals(new String[] { "xrcd.xml" }, app().fileList());
	}
}
