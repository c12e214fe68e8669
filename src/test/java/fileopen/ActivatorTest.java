package fileopen;

import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ActivatorTest {

	// A start hands its files on only when this application answers on DESIGNER_PORT in time.
	@Test
	public void connectsOnlyToThisApplication() throws Exception {
		Method connect = Activator.class.getDeclaredMethod("connectToExistingInstance", String[].class);
		connect.setAccessible(true);
		// A short timeout keeps the case where nothing answers from stalling the test.
		Activator.CONNECT_TIMEOUT = 1000;
		String[] paths = { "report.rptdesign" };
		try (ServerSocket server = new ServerSocket(0)) {
			Activator.DESIGNER_PORT = server.getLocalPort();
			answer(server, "other");
			assertFalse((Boolean) connect.invoke(null, (Object) paths));
			// Here the request is read but never answered, so the call has to give up rather than
			// hand the files over.
			answer(server, null);
			assertFalse((Boolean) connect.invoke(null, (Object) paths));
		}
	}

	// Accepts one connection, answers "application" with the name (or not at all when it is null), then the next request with true.
	private static void answer(ServerSocket server, String name) {
		Thread t = new Thread(() -> {
			try {
				Socket s = server.accept();
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				in.readUTF();
				if (name != null) {
					out.writeUTF(name);
					in.readUTF();
					out.writeBoolean(true);
				}
			} catch (Exception e) {
			}
		});
		// A daemon thread still waiting in accept cannot keep the JVM alive after the test.
		t.setDaemon(true);
		t.start();
	}
}
