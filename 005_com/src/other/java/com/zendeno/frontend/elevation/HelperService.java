/*
 * Runs a helper process that listens on a TCP port on the loopback address and publishes that port
 * through HelperPortPublisher. Each accepted connection goes to its own ConnectionHandler thread,
 * which receives this instance. The shared count con is raised under this object's monitor before
 * each handler thread is started.
 */
package com.zendeno.frontend.elevation;

import com.welneria.framework.util.RuntimeFlags;
import com.zendeno.core.comm.net.PortFinder;
import com.zendeno.frontend.FrontendApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HelperService {
    int con = 0;

    static void initialize() {
        FrontendApplication.initHelperProcess();
        RuntimeFlags.setFlags(RuntimeFlags.getFlags());
    }

    private void runServer() throws IOException, ClassNotFoundException {
        initialize();
        ServerSocket serverSocket = null;
        try {
            int port = PortFinder.getHelperPort();
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            HelperPortPublisher s = new HelperPortPublisher();
            s.setPort(port);
            s.publish();


            while (true) {
                Socket client = serverSocket.accept();
                synchronized (this) {
                    con++;
                }
                new ConnectionHandler(this, client).start();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Any I/O failure, including one from accept, ends the whole process with status 1.
            System.exit(1);
        } finally {
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        new HelperService().runServer();
    }
    
}
