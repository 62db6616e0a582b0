/*
 * Sends remote-control commands over wifi or Bluetooth. While a button is held, its command
 * repeats every 100 ms, and queued automatic commands are played before any of that. Communicators
 * are built once from the definition: one wifi sender if any command uses wifi, and one Bluetooth
 * communicator per distinct collected address. All sending happens in the Handler callback.
 * pulsadoOn, pulsadoOff and sendAutoComandos only change shared state (cmd, shoots, token, the
 * queue) and restart the single self-rescheduling message.
 */
package ar.com.zaltetra.xlauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

@SuppressLint("HandlerLeak")
public class Shooter {

	/**
	 * Caps repeats per press: shoots runs 0..199, so at most 200 sends, about 20 seconds at the
	 * 100 ms interval.
	 */
	private static final int MAX_EQUALS_SHOOTS = 200;
	private static final long TOUCH_ACTION_INTERVAL = 100;

	private static final int MESSAGE_TOUCH_ACTION = 1;

	private static final int CANTAUTOCMD = 10;
	/**
	 * Wraps in the range 0..999. A new value is taken for each ordinary press and for each
	 * automatic batch, and it is sent with every packet of that press or batch.
	 */
	private int token = 0;

	private Comando cmd = null;
	private TouchHandler handler;
	private int shoots = 0;
	private WifiCommunicator wifi = null;
	/**
	 * Keyed by Bluetooth address, so a repeated address ends up as one entry in the map.
	 */
	private HashMap<String,BTCommunicator> btcoms = null;
	
	private RemoteControlDefinition rcd;
	//Auto Commands
	Vector<CommandPacket> autoCommands;

	public Shooter(Context context, RemoteControlDefinition rcd) {
		this.rcd = rcd;
		autoCommands = new Vector<CommandPacket>();
		handler = new TouchHandler();
		if(rcd.usaWifi())
			wifi = new WifiCommunicator(context, rcd.getInstalacion());
		ArrayList<String> btma = rcd.getBtMacAddress();
		if(btma.size() > 0) {
			btcoms = new HashMap<String, BTCommunicator>();
			for(String mac: btma) {
				btcoms.put(mac, new BTCommunicator(context, rcd.getInstalacion(), mac));
			}
		}
	}

	public void close() {
		if(wifi != null)
			wifi.close();		
		if(btcoms != null){
			Set<String> keys = btcoms.keySet();
			for(String k: keys){
				btcoms.get(k).close();
			}
		}
	}

	/**
	 * For a page-change command, the target is the previous page when the command is a back and a
	 * previous page exists, and otherwise the named page (an unknown name falls back to the start
	 * page). The button command and the target's initial command are then queued. Ordinary presses
	 * are ignored while automatic commands are still queued.
	 */
	public  void pulsadoOn(Comando c, Pagina paginaPrev) {
		if(c.isCambioPagina()) {
			String s;
			if(c.isBack() && paginaPrev != null)
				s = paginaPrev.getNombre();
			else
				s = c.getPagina();
			Pagina p = rcd.getPagina(s);
			Comando ci = p.getComandoInicial();
			sendAutoComandos(c, ci);
		}
		else if(autoCommands.isEmpty()){
			incrToken();
			cmd = c;
			shoots = 0;
			// Removing any pending message first keeps a single send chain running, so repeats
			// never double up.
			handler.removeMessages(MESSAGE_TOUCH_ACTION);
			handler.sendEmptyMessage(MESSAGE_TOUCH_ACTION);
		}
	}

	public void pulsadoOff() {
		cmd = null;
	}

	/**
	 * Each emittable command is queued 10 times under its own token, the button's batch first and
	 * then the initial command's batch.
	 */
	public void sendAutoComandos(Comando cmdBoton, Comando cmdInicial) { //auto commands (botón o pantalla raiz)
		autoCommands.clear();
		if(cmdBoton != null && cmdBoton.isEmitible()){
			incrToken();
			for(int n = 0; n < CANTAUTOCMD; n++)
				autoCommands.add(new CommandPacket(cmdBoton, token));
		}
		if(cmdInicial != null && cmdInicial.isEmitible()){
			incrToken();
			for(int n = 0; n < CANTAUTOCMD; n++)
				autoCommands.add(new CommandPacket(cmdInicial, token));
		}
		//hardReset
		cmd = null;
		shoots = 0;
		handler.removeMessages(MESSAGE_TOUCH_ACTION);
		handler.sendEmptyMessage(MESSAGE_TOUCH_ACTION);
	}

	private void incrToken() {
		token = (token + 1) % 1000;
	}

	private class TouchHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Communicator comm;
			switch(msg.what){
			case MESSAGE_TOUCH_ACTION:
				//Envía la cabeza de lista si hay comandos automáticos
				if(!autoCommands.isEmpty()){
					CommandPacket pk = autoCommands.get(0);
					if(pk.getCmd().isBt())
						comm = btcoms.get(pk.getCmd().getBtMacAddress());
					else
						comm = wifi;
					if(comm != null) {
						comm.sendCommand(pk.getCmd().getSector(), pk.getCmd().getRcCommand(), pk.getToken());
						autoCommands.remove(0); //eliminamos cabeza de lista
						sendEmptyMessageDelayed(MESSAGE_TOUCH_ACTION, TOUCH_ACTION_INTERVAL);
					}
				}
				else if(cmd != null && shoots++ < MAX_EQUALS_SHOOTS) {
					if(cmd.isBt())
						comm = btcoms.get(cmd.getBtMacAddress());
					else
						comm = wifi;
					if(comm != null) {
						if(comm.sendCommand(cmd.getSector(), cmd.getRcCommand(), token))
							sendEmptyMessageDelayed(MESSAGE_TOUCH_ACTION, TOUCH_ACTION_INTERVAL);
						else {
							cmd = null;
							shoots = 0;
						}
					}
				}
				break;
			}
		}
	}

	//Clase para empaquetar un mensaje y su token de autocomandos
	private class CommandPacket {
		private Comando cmd;
		private int token;

		public CommandPacket(Comando cmd, int token){
			this.cmd = cmd;
			this.token = token;
		}

		public Comando getCmd() {
			return cmd;
		}

		public int getToken() {
			return token;
		}
	}
}
