/*
 * Stand-in for the outside programs beside XLauncher: the PC side that installs a remote over the
 * LAN, and the equipment that the Wi-Fi buttons command. Not part of the app.
 *
 * Run: java stubs/XrcdServer.java FOLDER
 *
 * Listens on UDP 9835. On <GETPROYECTO> it connects by TCP to the sender, port 9835, and serves
 * FOLDER: first xrcd.xml, then each file that the phone names, every packet a 4-byte big-endian
 * length and its bytes, until the phone sends <FIN>. Every <M ...> command that it receives is printed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class XrcdServer {

	private static final int PORT = 9835;

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args.length > 0 ? args[0] : ".");
		try (DatagramSocket udp = new DatagramSocket(PORT)) {
			System.out.println("Escuchando en UDP " + PORT + ", sirviendo " + folder.toAbsolutePath());
			byte[] buffer = new byte[1024];
			while (true) {
				DatagramPacket datagrama = new DatagramPacket(buffer, buffer.length);
				udp.receive(datagrama);
				String mensaje = new String(datagrama.getData(), 0, datagrama.getLength());
				if (mensaje.startsWith("<M "))
					System.out.println(mensaje);
				else if (mensaje.equals("<GETPROYECTO>"))
					enviarProyecto(datagrama.getAddress(), folder);
			}
		}
	}

	private static void enviarProyecto(InetAddress telefono, Path folder) {
		try (Socket socket = new Socket(telefono, PORT)) {
			DataInputStream is = new DataInputStream(socket.getInputStream());
			DataOutputStream os = new DataOutputStream(socket.getOutputStream());
			enviarArchivo(os, folder.resolve("xrcd.xml"));
			while (true) {
				byte[] nombre = new byte[is.readInt()];
				is.readFully(nombre);
				String fn = new String(nombre);
				if (fn.equals("<FIN>"))
					break;
				enviarArchivo(os, folder.resolve(fn));
			}
			System.out.println("Proyecto enviado a " + telefono.getHostAddress());
		} catch (IOException e) {
			// a <GETPROYECTO> still queued after a transfer finds the phone no longer listening
			System.out.println("Sin transferencia a " + telefono.getHostAddress() + ": " + e);
		}
	}

	private static void enviarArchivo(DataOutputStream os, Path archivo) throws IOException {
		byte[] datos = Files.readAllBytes(archivo);
		os.writeInt(datos.length);
		os.write(datos);
		os.flush();
	}
}
