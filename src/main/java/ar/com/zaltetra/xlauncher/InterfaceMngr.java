/*
 * A custom View that shows the current page's background and draws a half-transparent rounded
 * highlight over the pressed region. It turns touches into Shooter calls and page changes:
 * pulsadoOn starts the region's command, pulsadoMove ends the press when the finger leaves the
 * region, and pulsadoOff stops the commands and changes page when asked. The current and previous
 * pages are static, so they survive new instances until reset().
 */
package ar.com.zaltetra.xlauncher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.HapticFeedbackConstants;
import android.view.View;

@SuppressLint("ViewConstructor")
public class InterfaceMngr extends View {
	private Paint paint;

	/**
	 * Static so that a new instance, for example after the activity is recreated, shows the same
	 * page.
	 */
	private static Pagina pagina = null;
	private static Pagina paginaPrev = null;
	private RegionActiva reg = null; // region actualmente pulsada
	private RectF rectf = null;
	private float ancho = -1;
	private float alto = -1;
	private static BitmapDrawable imgFondo = null;
	private Context context;
	private RemoteControlDefinition rcd;
	private Shooter shooter;

	/**
	 * Inicia el gestor y lo setea para que dibuje la pagina en la que quedó. Si
	 * no hay ninguna pagina guardada se muestra la principal y se envían sus
	 * comandos iniciales
	 * 
	 * @param c
	 * @param rcd
	 * @param sh
	 */
	public InterfaceMngr(Context c, RemoteControlDefinition rcd, Shooter sh) {
		super(c);
		this.context = c;
		this.rcd = rcd;
		this.shooter = sh;
		this.alto = -1;
		this.ancho = -1;
		// Only the first instance after a reset shows the main page and sends its initial
		// commands; later instances redisplay the saved page without resending anything.
		if (pagina == null) {
			setPagina(null); // null = pagina principal
			shooter.sendAutoComandos(null, pagina.getComandoInicial());
		} else {
			setPagina(pagina.getNombre());
		}
		this.paint = new Paint();
		this.paint.setColor(Color.BLACK);
		// Alpha 128 of 255 gives a half-transparent black for the press highlight.
		this.paint.setAlpha(128);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The highlight is drawn only while a region is pressed; rectf is already scaled to the
		// view size.
		if (this.reg != null && this.rectf != null)
			canvas.drawRoundRect(this.rectf, 5, 5, paint);
	}

	// ----------------------- Interfaz Publica ---------------------

	/**
	 * Invalida el pageManager y todas las paginas relacionadas, acomoda todo
	 * para que sea creado de nuevo
	 */
	public void reset() {
		// Does not redraw; the next constructor rebuilds the main page and resends its initial
		// commands.
		pagina = null;
		paginaPrev = null;
	}

	/**
	 * Cambia a la pagina indicada, con su imagen de fondo y la orientacion
	 * definida en el rcd
	 */
	private void setPagina(String spagina) {
		// Guardo la pagina actual como previa
		if (spagina != null && pagina != null && !spagina.equals(pagina.getNombre()))
			paginaPrev = pagina;
		// Obtengo la nueva pagina
		pagina = rcd.getPagina(spagina);
		// seteo imagen de fondo
		imgFondo = null;
		// A new background drawable is created on every page change. The requested orientation is
		// also reapplied from the rcd each time.
		imgFondo = new BitmapDrawable(context.getResources(), pagina.getFondo(context));
		this.setBackgroundDrawable(imgFondo);
		if (rcd.isOrientacionVertical())
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	}

	/**
	 * Llamado cuando el usuario pulsa la pantalla
	 * 
	 * @param x
	 * @param y
	 */
	public void pulsadoOn(float x, float y) {
		// comienzo a controlar
		RegionActiva r = pagina.get(x, y, this.getAncho(), this.getAlto());
		// Touches outside every region are ignored; reg stays null, so the following move and
		// release do nothing.
		if (r != null) {
			this.reg = r;
			this.rectf = new RectF(this.reg.getRectEscalado(this.getAncho(), this.getAlto()));
			this.shooter.pulsadoOn(r.getComando(), paginaPrev);
			// Only the pressed region's scaled rectangle is redrawn, not the whole view.
			this.invalidate(r.getRectEscalado(this.getAncho(), this.getAlto()));
			this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		}
	}

	/**
	 * Llamado cuando el usuario mueve la pulsación
	 * 
	 * @param x
	 * @param y
	 */
	public void pulsadoMove(float x, float y) {
		if (this.reg != null) {
			// Leaving the region counts as a release, so the command stops and any page change
			// still happens.
			if (!pagina.pertenece(this.reg, x, y, this.getAncho(), this.getAlto())) {
				this.pulsadoOff(x, y);
			}
		}
	}

	/**
	 * Llamado cuando el usuario suelta la pulsación
	 * 
	 * @param x
	 * @param y
	 */
	public void pulsadoOff(float x, float y) {
		if (this.reg != null) {
			// corto comandos en curso
			shooter.pulsadoOff();
			// veo si hay que efectivamente cambiar de pagina
			if (this.reg.getComando().isCambioPagina()) {
				if (this.reg.getComando().isBack()) {
					// A back command with no previous page changes nothing, but the view is still
					// redrawn.
					if (paginaPrev != null)
						setPagina(paginaPrev.getNombre());
				} else {
					setPagina(this.reg.getComando().getPagina());
				}
				this.invalidate();
			} else {
				this.invalidate(this.reg.getRectEscalado(this.getAncho(), this.getAlto()));
			}
			// Cleared last, so later move and release events for this touch are ignored.
			this.reg = null;
		}
	}

	// ---------------------------- seteadores core internos -------------------------------

	float getAncho() {
		// -1 means not measured yet. A measured 0 is kept, because only negative values trigger a
		// new measurement.
		if (this.ancho < 0) {
			this.ancho = new DimensionsManager((Activity) this.context).getAnchoUtil();
		}
		return this.ancho;
	}

	float getAlto() {
		if (this.alto < 0) {
			this.alto = new DimensionsManager((Activity) this.context).getAltoUtil();
		}
		return this.alto;
	}

}
