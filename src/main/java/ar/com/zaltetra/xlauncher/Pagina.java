/*
 * Holds one page of a remote-control layout: the background image name, the page's design size in
 * pixels, the command sent when the page is entered, and the active regions that map touches to
 * commands. Touch lookup passes the current view size to each RegionActiva. The wifi and Bluetooth
 * queries scan the initial command and then every region's command. The background bitmap comes
 * from the app's assets when the page belongs to the bundled demo definition, and from the app's
 * private files otherwise.
 */
package ar.com.zaltetra.xlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.ArrayList;

public class Pagina {

	private String nombre;
	private String nombreFondo;
	private int ancho;
	private int alto;
	private Comando comandoInicial;
	private ArrayList<RegionActiva> regiones;
	private boolean isDemo;
	
	Pagina(String nombre, String imagen, int ancho, int alto, Comando cmdInicial, 
			ArrayList<RegionActiva> regiones, boolean isDemo){
		this.nombre = nombre;
		this.nombreFondo = imagen;
		this.ancho = ancho;
		this.alto = alto;
		this.comandoInicial = cmdInicial;
		this.regiones = regiones;
		this.isDemo = isDemo;
	}
	
	/**
	 * Returns the first region in list order whose rectangle contains the touch, so where regions
	 * overlap the earlier one wins; null when none matches.
	 */
	public RegionActiva get(float x, float y, float ancho, float alto) {
		for(RegionActiva r: regiones){
			if(r.pertenece(x, y, ancho, alto))
				return r;
		}
		return null;
	}
	
	public boolean pertenece(RegionActiva r, float x, float y, float ancho, float alto) {
		return r.pertenece(x, y, ancho, alto);
	}
	
	public String getNombre() {
		return nombre;
	}
	
	public String getNombreFondo() {
		return nombreFondo;
	}
	
	public Bitmap getFondo(Context context) {
		return createImage(context, nombreFondo);
	}
	
	public int getAncho() {
		return ancho;
	}
	
	public int getAlto() {
		return alto;
	}
	
	public Comando getComandoInicial() {
		return comandoInicial;
	}
	
	public boolean usaWifi() {
		if(comandoInicial.isWifi()) return true;
		for(RegionActiva r: regiones) {
			if(r.getComando().isWifi())
				return true;
		}
		return false;
	}

	/**
	 * Addresses are collected in order, initial command first, with duplicates kept.
	 */
	public ArrayList<String> getBtMacAddress() {
		ArrayList<String> btma = new ArrayList<String>();
		
		if(comandoInicial.isBt())
			btma.add(comandoInicial.getBtMacAddress());
		for(RegionActiva r: regiones) {
			if(r.getComando().isBt())
				btma.add(r.getComando().getBtMacAddress());
		}
		return btma;
	}
	
    /**
     * Any failure while opening or decoding the stream yields null instead of an exception, so
     * callers must handle a missing background.
     */
    private Bitmap createImage(Context context, String nombre) {
        Bitmap bitmap;
        try {
        	InputStream is; 
        	if(isDemo)
        		is = context.getAssets().open(nombre);
            else
            	is = context.openFileInput(nombre);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    	
    }
}
