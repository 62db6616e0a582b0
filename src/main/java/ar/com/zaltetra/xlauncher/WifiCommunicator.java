/*
 * Sends commands as UDP datagrams to the subnet broadcast address on port 9835. The socket and the
 * address are set up in the constructor. If that fails, they are set up again on the next send.
 * Send and setup failures are reported through showError and returned as false.
 */
package ar.com.zaltetra.xlauncher;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class WifiCommunicator extends Communicator {

	private String instalacion;
	private int port;
	private Context mContext;
	private InetAddress  broadcastIp;
	private DatagramSocket socket = null;


	public WifiCommunicator(Context context, String instalacion) {
		super();
		mContext = context;
		this.instalacion = instalacion;
		port = 9835;
		try {
			connect();					
		} catch (Exception e) {
			socket = null;
		}
	}

	@Override
	public void close() {
		if(socket != null) {
			try {
				socket.close();
			} catch (Exception e) {}
		}
	}

	@Override
	synchronized
	public boolean sendCommand(String sector, String boton, int token) {
		boolean exito = false;
		if(socket == null){
			try {
				connect();					
			} catch (Exception e) {
				showError(mContext, e.toString());
				return exito;
			}
		}
		// Payload text is "<M installation sector button token>", for example "<M casa 3 12 41>".
		String cmd = "<M " + instalacion + " " + sector + " " +  boton + " " + token + ">";
		byte[] datos = cmd.getBytes();
		DatagramPacket datagrama = new DatagramPacket(datos, datos.length, broadcastIp, port);
		try {
			socket.send(datagrama);
			exito = true;
		} catch (IOException e) {
			showError(mContext, e.toString());
		}
		return exito;
	}

	public static InetAddress getBroadcastAddress(Context context) throws IOException {
		InetAddress address = null;
		if(!isEmulator()) {
			WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = mWifi.getDhcpInfo();
			if(dhcp == null) {
				showError(context, "Problemas con WIFI");
				return address;
			}
			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			address = int2Ip(broadcast);			
		}
		else
			address = InetAddress.getByName("192.168.1.255");
		return address;
	}

	private static InetAddress  int2Ip(int ip) throws UnknownHostException {
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((ip >> k * 8) & 0xff);
		return InetAddress.getByAddress(quads);
	}

	private static boolean isEmulator() {
		return Build.MANUFACTURER.equals("unknown");
	}

	private void connect() throws Exception {
		broadcastIp = WifiCommunicator.getBroadcastAddress(mContext);
		// Closes any previous socket before opening a new one, so a reconnect does not leave the
		// old one open.
		close();
		socket = new DatagramSocket();		
	}
}
