/*
 * Holds one button's action as plain data: its sector, the command text to emit, an optional
 * target page, and whether it goes out over Bluetooth and to which MAC address. The query methods
 * classify the action for the sender and the page logic.
 */
package ar.com.zaltetra.xlauncher;

public class Comando {

	public static final int WIFICOMMAND = 0;
	public static final int BTCOMMAND = 1;
	public static final int PAGECOMMAND = 2;

	private String sector; // Sector origen del comando
	private String rcCommand; // El comando en si
	private String pagina; // Si el comando debe cambiar a otra pagina
	private static final String STRBACKCOMMAND = "/back"; // Si el comando debe
															// cambiar a la
															// pagina anterior
	private boolean bt; // Flag que indica si el comando debe salir por BT o no
	private String btMacAddress; // Direccion MAC de BT para usar

	public String getRcCommand() {
		return rcCommand;
	}

	public void setRcCommand(String cmd) {
		this.rcCommand = cmd;
	}

	public String getSector() {
		return sector;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public String getPagina() {
		return pagina;
	}

	public void setPagina(String pagina) {
		this.pagina = pagina;
	}

	public void setBt(boolean bt) {
		this.bt = bt;
	}

	public boolean isBt() {
		return bt;
	}

	public String getBtMacAddress() {
		return btMacAddress;
	}

	public void setBtMacAddress(String btMacAddress) {
		this.btMacAddress = btMacAddress;
	}

	// ----------------------- Interfaz publica --------------------

	public boolean isEmitible() {
		// rcCommand must be set before this call. An empty string means nothing is emitted.
		return (rcCommand.length() > 0);
	}

	public boolean isWifi() {
		// A Bluetooth command never counts as wifi, even when it has text to emit.
		return (this.isEmitible() && !this.isBt());
	}

	public boolean isCambioPagina() {
		// pagina must be non-null. Any non-empty value counts as a page change, including "/back".
		return (!(pagina.length() == 0));
	}

	public boolean isBack() {
		// Callers check isCambioPagina first; this then tells going back apart from jumping to a
		// named page.
		return pagina.equals(STRBACKCOMMAND);
	}

}
