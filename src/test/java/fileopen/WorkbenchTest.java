/*
 * Runs one shared workbench process for the whole class, starting it before all tests and stopping
 * it after them. Tests talk to it over the socket protocol and check its window titles through
 * xdotool, matched by that process's pid. A second run.sh start is also checked for handing its
 * file to the first workbench.
 */
package fileopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Starts the workbench with run.sh on $DISPLAY and speaks the protocol to it on localhost:4010.
public class WorkbenchTest {

	private static Process workbench;

	@BeforeClass
	public static void startWorkbench() throws Exception {
		workbench = start("first");
		// Polls every half second for up to 180 seconds; the last IOException is rethrown once
		// time runs out or the process has exited.
		long end = System.currentTimeMillis() + 180000;
		while (true) {
			try (Socket probe = new Socket("localhost", Activator.DESIGNER_PORT)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end || !workbench.isAlive())
					throw e;
				Thread.sleep(500);
			}
		}
	}

	@AfterClass
	public static void stopWorkbench() throws Exception {
		stop(workbench);
	}

	@Test
	public void answersApplicationOpenAndActivate() throws Exception {
		// Each open request is the command followed by a path, and each is answered with true, for
		// both suffixes.
		File text = file(".txt"), report = file(".rptdesign");
		try (Socket socket = new Socket("localhost", Activator.DESIGNER_PORT)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.writeUTF("application");
			out.flush();
			assertEquals("rpt", in.readUTF());
			for (File f : new File[] { text, report }) {
				out.writeUTF("open");
				out.writeUTF(f.getPath());
				out.flush();
				assertTrue(in.readBoolean());
			}
			assertTrue(titled(report, 60));
			// A path that does not exist is still answered with true, but no window takes its
			// title and the report stays titled.
			File missing = new File(text.getPath() + ".missing");
			out.writeUTF("open");
			out.writeUTF(missing.getPath());
			out.flush();
			assertTrue(in.readBoolean());
			assertFalse(titled(missing, 3));
			assertTrue(titled(report, 1));
			out.writeUTF("activate");
			out.flush();
			assertTrue(in.readBoolean());
		}
	}

	@Test
	public void secondStartHandsItsFileToTheRunningWorkbench() throws Exception {
		File f = file(".txt");
		// titled checks only the first workbench's pid, so this passes only when the file opens
		// there.
		Process second = start("second", f.getPath());
		try {
			assertTrue(titled(f, 180));
		} finally {
			stop(second);
		}
	}

	private static Process start(String log, String... files) throws IOException {
		// With no files, the command is just ./run.sh.
		String[] command = new String[files.length + 1];
		command[0] = "./run.sh";
		System.arraycopy(files, 0, command, 1, files.length);
		// Output and errors share target/<log>-workbench.log, e.g. target/first-workbench.log.
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target", log + "-workbench.log")).start();
	}

	private static void stop(Process p) throws InterruptedException {
		p.destroy();
		// If the process has not exited within 30 seconds of destroy, it is killed forcibly and
		// awaited.
		if (!p.waitFor(30, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
	}

	private static File file(String suffix) throws IOException {
		File f = Files.createTempFile("fileopen", suffix).toFile();
		Files.writeString(f.toPath(), "<report/>\n");
		f.deleteOnExit();
		return f;
	}

	// Whether the first workbench's window title comes to name the file within the given seconds.
	private static boolean titled(File f, int seconds) throws Exception {
		// xdotool exits with 0 when a window of that pid has a name matching the path; seconds 3
		// gives about six tries.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
			Process x = new ProcessBuilder("xdotool", "search", "--all", "--pid", "" + workbench.pid(), "--name", f.getPath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (x.waitFor() == 0)
				return true;
		}
		return false;
	}
}
