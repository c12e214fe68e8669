/*
 * Checks that early startup leaves a listener on DESIGNER_PORT that answers the "application"
 * request with "rpt" and an "activate" request with true.
 */
package fileopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class BIRTStartupTest {

	@Test
	public void earlyStartupAnswersOnDesignerPort() throws Exception {
		// Binding port 0 makes the system choose a free port, and closing it before earlyStartup
		// leaves that port free for the listener to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			BIRTStartup.DESIGNER_PORT = free.getLocalPort();
		}
		new BIRTStartup().earlyStartup();
		try (Socket socket = new Socket("localhost", BIRTStartup.DESIGNER_PORT)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.writeUTF("application");
			out.flush();
			assertEquals("rpt", in.readUTF());
			out.writeUTF("activate");
			out.flush();
			assertTrue(in.readBoolean());
		}
	}
}
