/*
 * Builds the whole remote-control layout from the xrcd.xml index. It reads the app's private copy
 * if one exists and falls back to the bundled asset, which marks every page as demo. It parses the
 * DOM into Pagina objects holding RegionActiva and Comando instances, and it reads the install
 * name, the start page and the screen orientation. The orientation comes from a root attribute in
 * format 12.10 and from the first page in format 12.08. The finished object answers page lookups
 * and reports which transports (wifi, Bluetooth addresses) and background files the layout needs.
 */
package ar.com.zaltetra.xlauncher;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RemoteControlDefinition {

	private boolean orientacionVertical;
	/**
	 * Set once the orientation has been decided, so in the old format only the first page's
	 * attribute counts.
	 */
	private boolean orientacionDefinida;
	private ArrayList<Pagina> paginas;
	private String instalacion;
	private String paginaInicial;
	private static final String indexName = "xrcd.xml";
	private static final String VERSIONFILEOLD = "12.08";
	private static final String VERSIONFILE = "12.10";
	private boolean isDemo;
	
	public RemoteControlDefinition(Context context) throws Exception {

		InputStream is;

		orientacionDefinida = orientacionVertical = false;
        // A missing private file means no configuration has been installed yet, so the bundled
        // demo definition is used.
        try{
        	is = context.openFileInput(indexName);
        	isDemo = false;
        } catch (FileNotFoundException e) {
        	is = context.getAssets().open(indexName);
        	isDemo = true;
        }
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document doc;
        try {
        	doc = builder.parse(is);
        } finally {
        	// The stream is closed even when parsing throws.
        	is.close();
        }
        Element xremoto = (Element) doc.getElementsByTagName("xremoto").item(0);   // hay una sola raiz
        String versionFormato = xremoto.getAttribute("versionFormato");
        // Only the two known format versions are accepted, compared after trimming whitespace.
        if(!(versionFormato.trim().equals(VERSIONFILE) || versionFormato.trim().equals(VERSIONFILEOLD))) 
        	throw new Exception("ERROR: bad version");
       	instalacion = xremoto.getAttribute("instalacion");
       	paginaInicial = xremoto.getAttribute("paginaInicial");
       	// In format 12.10 the orientation is a root attribute, and only the exact value V means
       	// vertical.
       	if(versionFormato.trim().equals(VERSIONFILE)) {
           	orientacionVertical = xremoto.getAttribute("orientacion").equals("V");
           	orientacionDefinida = true;
       		
       	}
       	paginas = new ArrayList<Pagina>();
        NodeList pags = doc.getElementsByTagName("pagina");
        for(int p=0; p<pags.getLength(); p++) {
        	Element e = (Element) pags.item(p);
        	String nombre = e.getAttribute("nombre");
        	String imagen = e.getAttribute("imagen");
        	String sancho = e.getAttribute("ancho");
        	String salto = e.getAttribute("alto");
        	int ancho = Integer.valueOf(sancho.trim());
        	int alto = Integer.valueOf(salto.trim());
        	// In format 12.08 the first page decides: vertical if its orientaciones attribute
        	// contains a V anywhere, so "HV" counts as vertical.
        	if(!orientacionDefinida && versionFormato.trim().equals(VERSIONFILEOLD)) {
        		String orientaciones = e.getAttribute("orientaciones").trim();
        		if(orientaciones.indexOf("V") != -1)
        			orientacionVertical = true;
        		orientacionDefinida = true;
            }
        	// Takes the first comandoInicial element of the page, and the first comando inside it.
        	Element ecmdInicial = (Element) e.getElementsByTagName("comandoInicial").item(0);
        	Element ecmdi = (Element) ecmdInicial.getElementsByTagName("comando").item(0);
        	String cmdi_sector = ecmdi.getAttribute("sector");
        	String cmdi_codigo = ecmdi.getAttribute("codigo");
        	String cmdi_tipo = ecmdi.getAttribute("tipoComunicacion");
        	String cmdi_btMacAddress = ecmdi.getAttribute("btMacAddress");
        	String cmdi_pagina = ecmdi.getAttribute("pagina");
        	Comando cmdInicial = new Comando();
        	cmdInicial.setSector(cmdi_sector);
        	cmdInicial.setRcCommand(cmdi_codigo);
        	cmdInicial.setPagina(cmdi_pagina);
        	// Only a tipoComunicacion of "bt" (any case) selects Bluetooth; any other value,
        	// including an empty one, leaves the command on wifi.
        	cmdInicial.setBt(cmdi_tipo.equalsIgnoreCase("bt"));
        	cmdInicial.setBtMacAddress(cmdi_btMacAddress);
        	ArrayList<RegionActiva> regiones = new ArrayList<RegionActiva>();
        	// getElementsByTagName matches descendants at any depth, in document order, so regions
        	// keep the order of the file.
        	NodeList regs = e.getElementsByTagName("region");
        	for(int r=0; r<regs.getLength(); r++) {
        		Element er = (Element) regs.item(r);
	           	String coords = getUnValor(er, "coords");
	            // The coordinates must be exactly four comma-separated integers, x0,y0,x1,y1, for
	            // example "10, 20, 110, 80"; any other count aborts the whole load.
	            String[] nros = coords.split(",");
				if(nros.length != 4)
				   throw new Exception("parsing coords xrcd");
				int x0 = Integer.valueOf(nros[0].trim());
       			int y0 = Integer.valueOf(nros[1].trim());
               	int x1 = Integer.valueOf(nros[2].trim());
              	int y1 = Integer.valueOf(nros[3].trim());
              	Element ecmd = (Element) er.getElementsByTagName("comando").item(0);
              	String cmd_sector = ecmd.getAttribute("sector");
	        	String cmd_codigo = ecmd.getAttribute("codigo");
	        	String cmd_tipo = ecmd.getAttribute("tipoComunicacion");
	        	String cmd_btMacAddress = ecmd.getAttribute("btMacAddress");
	        	String cmd_pagina = ecmd.getAttribute("pagina");
	        	Comando cmd = new Comando();
	        	cmd.setSector(cmd_sector);
	        	cmd.setRcCommand(cmd_codigo);
	        	cmd.setPagina(cmd_pagina);
	        	cmd.setBt(cmd_tipo.equalsIgnoreCase("bt"));
	        	cmd.setBtMacAddress(cmd_btMacAddress);
            	// Each region stores its page's design size so it can later scale touches and
            	// drawing.
            	RegionActiva region = new RegionActiva(x0, y0, x1, y1, ancho, alto, cmd);
            	regiones.add(region);
        	}
        	Pagina pagina = new Pagina(nombre, imagen, ancho, alto, cmdInicial, regiones, isDemo);
        	paginas.add(pagina);
        }
	}
	
	public String getInstalacion() {
		return instalacion;
	}
	
	/**
	 * Falls back to the first page when no page has the configured start name; with no pages at
	 * all, ArrayList.get(0) throws.
	 */
	public Pagina getPaginaInicial() {
		for(Pagina p: paginas) {
			if(paginaInicial.equals(p.getNombre()))
				return p;
		}
		return paginas.get(0);
	}
	
	public boolean isOrientacionVertical() {
		return orientacionVertical;
	}
	
	/**
	 * A null or unknown name resolves to the start page rather than to null.
	 */
	public Pagina getPagina(String nombre) {
		if(nombre != null)
			for(Pagina p: paginas) {
				if(nombre.equals(p.getNombre()))
					return p;
			}
		return getPaginaInicial();
	}
	
	public boolean usaWifi() {
		for(Pagina p: paginas) {
			if(p.usaWifi())
				return true;
		}
		return false;
	}
	
	/**
	 * Concatenates each page's list, so an address used on several pages appears several times.
	 */
	public ArrayList<String> getBtMacAddress() {
		ArrayList<String> btma = new ArrayList<String>();
		for(Pagina p: paginas) {
			ArrayList<String> btmap = p.getBtMacAddress();
			if(btmap.size() > 0)
				btma.addAll(btmap);
		}
		return btma;
	}
	
	public static String getIndexName() {
		return indexName;
	}

	public ArrayList<String> getPngFilenames() {
		ArrayList<String> fns = new ArrayList<String>();
		for(Pagina p: paginas) {
			fns.add(p.getNombreFondo());
		}
		return fns;
	}
	
	/**
	 * Returns the text of the first child node of the first element with that tag name under e.
	 */
	private String getUnValor(Element e, String nombre){
		return e.getElementsByTagName(nombre).item(0).getChildNodes().item(0).getNodeValue();
	}
}
