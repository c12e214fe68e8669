/*
 * Implements plug-in startup that forwards the application's launch arguments to an instance
 * already running on this machine, or else becomes that instance and serves requests from later
 * launches. Both sides use a localhost TCP socket on DESIGNER_PORT, exchanging DataOutputStream
 * UTF strings and booleans. The client sends "application" and expects THIS_APP_NAME back, then
 * sends "open" plus a path per file, or "activate" when there are none. Each server connection
 * runs on its own thread, and file opening is queued onto the SWT display thread. The static
 * plugin field holds the shared instance between start and stop.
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
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "FileOpen"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/**
	 * The result of checkAndOpenInExistingInstance is ignored, so the plug-in finishes starting
	 * whether or not another instance took the files.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		checkAndOpenInExistingInstance();
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop so getDefault returns null once shutdown begins.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	static boolean openFile(final String fileName)
	{
		// Workbench and SWT calls must run on the display thread, so the open is queued with
		// asyncExec; the calling socket thread gets true at once, before open runs, and open's own
		// result is dropped.
		Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					Activator.open(fileName); } });

		return true;
	}	
	
	static boolean open(String fileName)
	{
		IWorkbench workbench =  PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		
		// Without an active workbench window there is no page to open into, so false is reported.
		if(window == null)
		{
			return false;
		}		
		
		File fileToOpen = new File(fileName);
		// A missing path or a directory is skipped and still ends in true; only a
		// PartInitException yields false.
		if (fileToOpen.exists() && fileToOpen.isFile()) {
		    IFileStore fileStore = EFS.getLocalFileSystem()
		            .getStore(fileToOpen.toURI());
		    IWorkbenchPage page = window.getActivePage();
		    
		    try {
				IDE.openEditorOnFileStore(page, fileStore);
			} catch (PartInitException e) {
				return false;
			} finally {		
				// This finally block runs whether the editor opened or threw, bringing the active
				// shell forward so a file sent from another process becomes visible.
				Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
				if (shell != null) {
					shell.forceActive();
				}
			}
		}
			
		return true;
	}
	
    public static int DESIGNER_PORT = 4010;
    public static String THIS_APP_NAME = "rpt";
    
    /**
     * An IOException here, such as a refused connection when nothing listens on the port, tells
     * the caller there is no existing instance. Example: paths {a, b} sends application, reads
     * "rpt", then sends open a and reads a boolean, then open b and reads another; only the reply
     * for b is returned. An empty array sends activate instead.
     */
    private static boolean connectToExistingInstanceImpl(final String[] paths) throws IOException {
	Socket socket = new Socket("localhost", DESIGNER_PORT);
        DataOutputStream oos = new DataOutputStream(socket.getOutputStream());
        DataInputStream ois = new DataInputStream( socket.getInputStream() );
        
        oos.writeUTF("application"); 
        oos.flush();
        String appName = ois.readUTF();
        // The name is compared ignoring case; any other name means the port is held by a different
        // program, so no files are sent.
        if(appName.equalsIgnoreCase(THIS_APP_NAME)) {
            boolean success = false;
            if(paths.length != 0) {
                for(int i = 0; i < paths.length; i++) {
                    oos.writeUTF("open");
                    oos.writeUTF(paths[i]);
                    oos.flush();
                    success = ois.readBoolean();
                }
            } else {
                oos.writeUTF("activate");
                oos.flush();
                success = ois.readBoolean();
            }
            
            socket.close();
            
            return success;
        } else {
            return false;
        }
    }
    
    /**
     * Milliseconds getResult waits for the connect thread.
     */
    public static int CONNECT_TIMEOUT = 2000;
    
    private static boolean connectToExistingInstance(final String[] paths) {
        final Object lock = new Object();
        
        // Runs the connection on a separate thread so a peer that accepts but never answers cannot
        // hold up plug-in start beyond CONNECT_TIMEOUT.
        class InvokeLaterThread extends Thread {
            boolean success;
            boolean completed;
            
            public void run() {
                try {
                    success = connectToExistingInstanceImpl(paths);
                } catch (IOException e) {
                }

                // Setting completed under the lock means getResult either sees it before waiting
                // or is woken by this notify.
                synchronized (lock) {
                    completed = true;
                    lock.notify();
                }
            }
            
            boolean getResult(long time) {
                synchronized (lock) {
                    while(!completed) {
                        try {
                            // Waits once for at most time ms; the break ends the loop after a
                            // notify or a timeout, leaving success false if the thread has not
                            // finished. Only an interrupt repeats the wait.
                            lock.wait(time);
                            break;
                        } catch (InterruptedException e) {}
                    }
                }
                
                return success;
            }
        }
        
        InvokeLaterThread th = new InvokeLaterThread();
        // A daemon thread, so a connection that never returns does not keep the JVM alive.
        th.setDaemon(true);
        th.start();
        return th.getResult(CONNECT_TIMEOUT);
    }

    
    // Hands the application's files to a running instance; else listens on DESIGNER_PORT for requests sent by other instances.
    private static boolean checkAndOpenInExistingInstance() {
        if (connectToExistingInstance(Platform.getApplicationArgs())) {
            return true;
        }
        try {
            // Bound to localhost only, with a backlog of 50; if the port is taken, the exception
            // is printed and this instance runs without a listener.
            final ServerSocket serverSoc = new ServerSocket(DESIGNER_PORT, 50, InetAddress.getByName("localhost"));
            
            // The accept loop never exits; each accepted socket gets its own handler thread so one
            // client cannot block the next.
            Thread th = new Thread() {
                public void run() {
                    while(true) {        
                        try {
                            Socket socket = serverSoc.accept();
                            listenForConnections(socket);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            th.setDaemon(true);
            th.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return false;
    }
        
    private static void listenForConnections(final Socket socket) {
        final Thread thsoc = new Thread() {
            public void run() {
                // Try-with-resources closes the socket when the read loop ends, which only happens
                // through an IOException such as end of stream after the peer closes.
                try (socket) {
                    DataInputStream ois = new DataInputStream( socket.getInputStream() );
                    DataOutputStream oos = new DataOutputStream(socket.getOutputStream());
                    
                    while(true) {
                        // An unknown command gets no reply but is still followed by a flush;
                        // "activate" answers true without touching the UI.
                        String method = ois.readUTF();
                        if(method.equalsIgnoreCase("application")) {
                            oos.writeUTF(THIS_APP_NAME); 
                        } else if(method.equalsIgnoreCase("open")) {
                            String path = ois.readUTF();
                            // openFile always returns true because it only queues the open.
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
