/*
 * Checks the two ways a start can go. With nothing installed, the bundled demo fills the screen in
 * landscape with a 480 px background, and its start command reaches the equipment ten times within
 * 1000 ms. With an installed definition that cannot be read, the activity shows nothing and opens
 * the set-up for a result with DO_CONFIG.
 */
package ar.com.zaltetra.xlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The start, on the bundled demo or on an installed definition. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void aFreshInstallShowsTheDemoAndSendsItsStartCommand() throws Exception {
		// Bound before launch: a datagram sent to an unbound port is lost.
		equipo();
		XLauncherActivity a = lanzar();

		assertNotNull(interfaz(a));
		assertEquals(480, anchoDelFondo(a)); // the demo's principal.png
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		pasar(1000);
		assertEquals(Collections.nCopies(10, "<M demo 1 100 1>"), recibidos());
	}

	@Test
	public void aDefinitionThatCannotBeReadOpensTheSetUp() throws Exception {
		// The first differs from the readable shapes only in versionFormato 12.11. The second is
		// 12.10 but has a region whose coords give three numbers instead of four.
		String[] malas = {
				"<xremoto versionFormato='12.11' instalacion='x' paginaInicial='p'>"
						+ "<pagina nombre='p' imagen='p.png' ancho='10' alto='10'>"
						+ "<comandoInicial><comando codigo='1'/></comandoInicial></pagina></xremoto>",
				"<xremoto versionFormato='12.10' instalacion='x' paginaInicial='p'>"
						+ "<pagina nombre='p' imagen='p.png' ancho='10' alto='10'>"
						+ "<comandoInicial><comando codigo='1'/></comandoInicial>"
						+ "<region><coords>1, 2, 3</coords><comando codigo='2'/></region></pagina></xremoto>" };
		for (String mala : malas) {
			instalar(mala);
			XLauncherActivity a = lanzar();
			ShadowActivity.IntentForResult abierta = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(ConfigActivity.class.getName(), abierta.intent.getComponent().getClassName());
			assertEquals(DO_CONFIG, abierta.requestCode);
			assertNull(interfaz(a));
		}
	}
}
