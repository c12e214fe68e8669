/*
 * Registers, at workbench early startup, a listener on localhost DESIGNER_PORT that serves the
 * same UTF and boolean protocol as Activator: "application" answers THIS_APP_NAME, "open" reads a
 * path and opens it in an editor on the display thread, and "activate" answers true. Unlike
 * Activator, it never tries to reach an existing instance first, and it does not bring the shell
 * forward after opening.
 */
package fileopen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class BIRTStartup implements IStartup {

	public void earlyStartup() 
	{
		// The listener is started here, with no client attempt before it.
		checkAndOpenInExistingInstance();
	}
	
	static boolean openFile(final String fileName)
	{
		// open uses the workbench, so it is queued on the display thread; true is returned before
		// it runs.
		Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					BIRTStartup.open(fileName); } });

		return true;
	}	
	
	static boolean open(String fileName)
	{
		IWorkbench workbench =  PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		
		// No active window means no page to open into, so false is reported.
		if(window == null)
		{
			return false;
		}		
		
		File fileToOpen = new File(fileName);
		// A missing path or a directory opens nothing yet still returns true.
		if (fileToOpen.exists() && fileToOpen.isFile()) {
		    IFileStore fileStore = EFS.getLocalFileSystem()
		            .getStore(fileToOpen.toURI());
		    IWorkbenchPage page = window.getActivePage();
		    
		    try {
				IDE.openEditorOnFileStore(page, fileStore);
			} catch (PartInitException e) {
				return false;
			}
		}
			
		return true;
	}
	
    public static int DESIGNER_PORT = 4010;
    public static String THIS_APP_NAME = "rpt";

    // Listens on DESIGNER_PORT for requests sent by other instances.
    private static boolean checkAndOpenInExistingInstance() {
        try {
            // If the port is already bound, for example by another listener, the exception is
            // printed and no server runs here.
            final ServerSocket serverSoc = new ServerSocket(DESIGNER_PORT, 50, InetAddress.getByName("localhost"));
            
            Thread th = new Thread() {
                public void run() {
                    while(true) {        
                        try {
                            // Each accepted socket is handed to its own thread, and this loop goes
                            // straight back to accept.
                            Socket socket = serverSoc.accept();
                            listenForConnections(socket);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            th.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return false;
    }
        
    private static void listenForConnections(final Socket socket) {
        final Thread thsoc = new Thread() {
            public void run() {
                // The socket is closed once reading fails, such as at end of stream after the
                // client disconnects.
                try (socket) {
                    DataInputStream ois = new DataInputStream( socket.getInputStream() );
                    DataOutputStream oos = new DataOutputStream(socket.getOutputStream());
                    
                    while(true) {
                        // Commands repeat on one connection until the stream fails; an
                        // unrecognized command gets no reply.
                        String method = ois.readUTF();
                        if(method.equalsIgnoreCase("application")) {
                            oos.writeUTF(THIS_APP_NAME); 
                        } else if(method.equalsIgnoreCase("open")) {
                            String path = ois.readUTF();
                            // Always true, since openFile only queues the open and never waits for
                            // its result.
                            oos.writeBoolean(openFile(path));
                        } else if(method.equalsIgnoreCase("activate")) {
                            oos.writeBoolean(true);
                        }
                        oos.flush();
                    }
                } catch (IOException e) {                    
                }
            }
        };
        
        thsoc.start();
    }    	
}
