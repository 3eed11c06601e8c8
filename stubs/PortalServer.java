// Stand-in for the running portal server: listens on 127.0.0.1:PORT (0 picks a free port)
// until it is killed, and writes the port it got to PORT_FILE. Started by stubs/portal.sh,
// which may give it JVM options such as -javaagent:<tool home>/lib/patching-tool-agent.jar.
//   java [jvm options] stubs/PortalServer.java PORT PORT_FILE

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class PortalServer {

	public static void main(String[] args) throws Exception {
		try (ServerSocket serverSocket = new ServerSocket(
				Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {

			Path portFile = Path.of(args[1]);
			Path tmpFile = Path.of(args[1] + ".tmp");

			Files.writeString(tmpFile, String.valueOf(serverSocket.getLocalPort()));
			Files.move(tmpFile, portFile, StandardCopyOption.REPLACE_EXISTING);

			System.out.println(
				"Portal stand-in started on 127.0.0.1:" + serverSocket.getLocalPort());

			while (true) {
				try (Socket socket = serverSocket.accept()) {
				}
				catch (IOException ioe) {
				}
			}
		}
	}

}
