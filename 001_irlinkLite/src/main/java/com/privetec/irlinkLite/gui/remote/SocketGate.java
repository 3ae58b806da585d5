package com.privetec.irlinkLite.gui.remote;

import com.privetec.irlinkLite.gui.ActionID;
import com.privetec.irlinkLite.gui.osd.OsdManager;
import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.etc.IRLinkUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import javax.swing.JOptionPane;

import org.xml.sax.InputSource;

public class SocketGate {

    private final static Charset charset = Charset.forName("utf-8");
	/**
	 * Received remote entry point
	 */
	private static TargetModule targetModule;
	private static ServerSocketChannel serverSocketChannel;
    private static SocketChannel clientChannel;
    private static boolean shutdownServer;
    /**
     * Terminator written after every message. flip() after each write rewinds it so it can be sent
     * again.
     */
    private static ByteBuffer NULL_BYTE_BUFFER = ByteBuffer.wrap(new byte[] {0});

    /*
     * An internal thread that listening to received data
     */
	private static boolean serverStarted = false;
    /**
     * Accepts exactly one client, then closes the listening socket and parses messages from that
     * client until an exception ends the loop.
     */
    private static Runnable serverSocketReader = new Runnable() {
		@Override
		public void run() {
			try {
                Thread thisThread = Thread.currentThread();
                // Same monitor that start() waits on, because this is the Thread object created
                // there.
                synchronized (thisThread) {
				    serverSocketChannel = ServerSocketChannel.open();
                    shutdownServer = false;
                    // listening on the loopback interface only
                    InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName(null), 45983);

                    // we try 5 times, one for every half second
                    // if server socket cannot be opened
                    for (int i=0; i<5; i++) {
                        try {
                            serverSocketChannel.socket().bind(isa);
                            break;
                        } catch (BindException e) {
                            // The port is in use, so living OSD windows are closed before
                            // retrying. The wait is at most 5 × 500 ms.
                            OsdManager.closeAllLivingOsd();
                            Thread.sleep(500);
                            continue;
                        } catch (Exception e) {
                            ExceptionReport.ShowExceptionReport(e);

                            JOptionPane.showMessageDialog(null, IRLinkUtilities.headlessResourceBundle.getString("app.run.socket.error.text"), IRLinkUtilities.headlessResourceBundle.getString("app.run.run.text"), JOptionPane.INFORMATION_MESSAGE);
                        }
                        // Reached after a successful bind or after a non-bind error; either ends
                        // the attempts.
                        break;
                    }
                    // Unbound after the attempts: the channel is closed and the thread ends, which
                    // wakes start() with serverStarted still false.
                    if (!serverSocketChannel.socket().isBound()) {
                        serverSocketChannel.close();
                        return;
                    }
                    // blocking
                    serverSocketChannel.configureBlocking(true);

                    // Set before notify, so start() skips waiting if it takes the lock only after
                    // this point.
                    serverStarted = true;
                    thisThread.notify();
                }
			    // Runs outside the lock, so start() returns while this still waits for a client.
			    clientChannel = serverSocketChannel.accept();
			    serverSocketChannel.close();

                // setOnDataListener must have been called before start(), otherwise targetModule
                // is null here.
                targetModule.performeAction(null,null, ActionID.OSD_INITED);

			} catch (Exception e) {
				ExceptionReport.ShowExceptionReport(e);
			}
			
			try {
				// One InputSource is reused, and each invokeMethod call parses one zero-terminated
				// message.
				InputStream serviceInputStream = Channels.newInputStream(clientChannel); 
				NullTerminatedInputStream ntis = new NullTerminatedInputStream(serviceInputStream);
                InputSource inputSource = new InputSource(ntis);

				// Endless cycle of receiving the incoming data packages
				while (true) {
				    targetModule.invokeMethod(inputSource);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	};
	
	public static boolean start() throws IOException {
		// After shutdownServer(), no new reader is started. A running reader is not stopped.
		if (shutdownServer) return false;
        // due to direct use class-scope variable
        // and re-linking it in anonymous class, there is a need
        // in synchronization of this point
        serverStarted = false;
        Thread thread = new Thread(serverSocketReader);
		thread.start();
        synchronized (thread) {
            try {
                // Waits only if the flag is not yet set, so a notify that already happened is not
                // waited for. A reader that could not bind ends, and its end wakes this wait too.
                if (!serverStarted && thread.isAlive()) thread.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return serverStarted;
	}

    public static void shutdownServer() throws IOException {
        shutdownServer = true;
    }

	public static void setOnDataListener(TargetModule targetModule) {
		SocketGate.targetModule = targetModule;
	}
	
    static int counter = 0;
	private static CharBuffer charBuffer = null;
    public final static String ENVELOPE_TAG = "env";
    public final static String TARGET_ID_ATTR = "dstID";
    public final static String METHOD_ID_ATTR = "methodID";

	public static void sendData(MethodInvokationInfo mii) {
        sendData(0, mii);
	}

	/**
	 * Not thread safe. Wraps the serialised content of all the
	 * parameters into an envelope tag and sends it, null-terminated
	 * @param dstServerID
	 * @param mii
	 */
    public static void sendData(int dstServerID, MethodInvokationInfo mii) {
        try {
            // we don't start the operations if there is no connection
            if (clientChannel == null) return;

            // reusing the buffer instance for sending the data
			int packetCapacity =  ENVELOPE_TAG.length() * 2 + 50; // taking into account additional info
			for (int i = 0; i < mii.inParams.size(); i++) {
                packetCapacity += ((SerialisableModel)mii.inParams.get(i)).getTypicalCapacity();
            }

            if ((charBuffer == null) ||
                (charBuffer.capacity() < packetCapacity)) {
                charBuffer = CharBuffer.allocate(packetCapacity);
            } else {
                charBuffer.clear();
            }

            charBuffer.put('<').put(ENVELOPE_TAG); // <env
            // A value of 0 omits the attribute; the one-argument sendData always omits dstID.
            if (dstServerID != 0) {
                charBuffer.put(' ').put(TARGET_ID_ATTR).put('=').put('"').put(String.valueOf(dstServerID)).put('"');
            }
            if (mii.methodID != 0) {
                charBuffer.put(' ').put(METHOD_ID_ATTR).put('=').put('"').put(String.valueOf(mii.methodID)).put('"');
            }
            charBuffer.put('>'); // > 

			for (int i = 0; i < mii.inParams.size(); i++) {
                ((SerialisableModel)mii.inParams.get(i)).marshall(charBuffer);
            }

            charBuffer.put('<').put('/').put(ENVELOPE_TAG).put('>'); // </env>

            // sending the data
            charBuffer.flip();
            ByteBuffer byteBuffer = charset.encode(charBuffer);
            clientChannel.write(byteBuffer);
            // Each message ends with a zero byte, the same terminator NullTerminatedInputStream
            // uses to split incoming messages.
            clientChannel.write(NULL_BYTE_BUFFER);
            NULL_BYTE_BUFFER.flip();
        } catch (Exception e) {
            // Failures are only printed, and the message is lost.
            e.printStackTrace();
        }
    }
}
