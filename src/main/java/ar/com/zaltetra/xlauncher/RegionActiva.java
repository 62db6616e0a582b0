/*
 * Holds a rectangle in page design coordinates, tied to a command, and tests touches against it or
 * scales it for drawing at the current view size.
 */
package ar.com.zaltetra.xlauncher;

import android.graphics.Rect;

public class RegionActiva {

	private int x0, y0, x1, y1;
	private int anchoPagina, altoPagina;
	private Rect rectEscalado;
	private Comando cmd;
	
	
	public RegionActiva(int x0, int y0, int x1, int y1, int anchoPagina, int altoPagina, Comando cmd){
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		this.anchoPagina = anchoPagina;
		this.altoPagina = altoPagina;
		rectEscalado = new Rect();
		this.cmd = cmd;
	}

	/**
	 * Maps the touch back to design units by dividing by the view-to-page scale and rounding. For
	 * a 480-wide page drawn 960 wide, x=301 gives 150.5+0.5, which becomes 151. All four edges are
	 * inclusive.
	 */
	public boolean pertenece(float x, float y, float ancho, float alto) {
		float escalaX = ancho / anchoPagina;
		float escalaY = alto / altoPagina;
		int px = (int) (x/escalaX + 0.5);
		int py = (int) (y/escalaY + 0.5);
		return (px >= x0 && px <= x1 && py >= y0 && py <= y1);
	}
	/**
	 * The same Rect instance is reused, so each call overwrites the result of the previous one.
	 */
	public Rect getRectEscalado(float ancho, float alto) {
		float escalaX = ancho / anchoPagina;
		float escalaY = alto / altoPagina;
		rectEscalado.left = (int) (x0*escalaX + 0.5);
		rectEscalado.top = (int) (y0*escalaY + 0.5);
		rectEscalado.right = (int) (x1*escalaX + 0.5);
		rectEscalado.bottom = (int) (y1*escalaY + 0.5);
		return rectEscalado;
	}

	public String getPageName() {
		return "";
	}

	public Comando getComando() {
		return cmd;
	}
}
