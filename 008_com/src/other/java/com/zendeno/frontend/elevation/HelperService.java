/*
 * Runs as a separate process that executes ElevatedAction objects on behalf of local clients. main
 * prepares the application environment, binds a loopback server socket on a port from PortFinder,
 * announces that port through DiscoverableServer, and then accepts connections forever, with one
 * ClientHandler thread per connection. activeConnections is shared between the accept loop and the
 * handlers under the HelperService lock.
 */
package com.zendeno.frontend.elevation;

import com.common.util.platform.Flags;
import com.zendeno.core.comm.internal.PortFinder;
import com.zendeno.frontend.FrontendApplication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HelperService {
    private int activeConnections = 0;

    static void prepareEnvironment() {
	FrontendApplication.startApplication();
	Flags.setMode(Flags.getDefaultMode());
    }

    private void runServer() throws IOException, ClassNotFoundException {
	prepareEnvironment();
	ServerSocket server = null;
	try {
	    int port = PortFinder.findFreePort();
	    server = new ServerSocket();
	    server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));

	    DiscoverableServer discoverableServer = new DiscoverableServer();
	    discoverableServer.setPort(port);
	    discoverableServer.announce();

	    while (true) {
		Socket socket = server.accept();
		synchronized(this) {
		    // Counted before the handler starts, so a handler can never decrement before its own
		    // increment.
		    activeConnections ++;
		}
		new ClientHandler(socket).start();
	    }
	}
	catch (IOException e) {
	    // A failure to bind or accept ends the process with status 1.
	    e.printStackTrace();
	    System.exit(1);
	}
	finally {
	    if (server != null) {
		server.close();
	    }
	}
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
	HelperService service = new HelperService();
	service.runServer();
    }

    private class ClientHandler extends Thread {
        private Socket clientSocket;

        public ClientHandler(Socket socket) {
            this.clientSocket = socket;
        }

	@Override
        public void run() {
            try {
                // ObjectInputStream's constructor waits for the peer's stream header, so the
                // handler proceeds only once the client has opened its output stream.
                ObjectInputStream  input  = new ObjectInputStream (clientSocket.getInputStream ());
                ObjectOutputStream output = new ObjectOutputStream(clientSocket.getOutputStream());

                Object action = input.readObject();
                while (action != null) {
		    try {
			// Each action's result, or any Throwable it throws, is written back as the reply
			// object, one reply per action.
			Object result = ((ElevatedAction)action).call();
			output.writeObject(result);
		    }
		    catch (Throwable t) {
			output.writeObject(t);
		    }
		    action = input.readObject();
                }
            }
            catch (Exception e) {
                // Reached when reading fails, e.g. the EOFException when the client closes its
                // socket. The process exits once no connection remains.
                synchronized(HelperService.this) {
                    activeConnections --;
                }
                if (activeConnections == 0) {
                    System.exit(0);
                }
            }
        }
    }
}
