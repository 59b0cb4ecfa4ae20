/*
 * Serves a minimal HTTP/1.0 endpoint that hands each GET request's path to one shared renderer.
 * startServer stores the renderer in a static field and opens the listening socket, then a daemon
 * thread accepts connections forever and starts a daemon ConnectionHandler for each. A handler
 * reads only the request line and answers a malformed or non-GET line with a bare "400 Bad
 * Request" text. For a GET line that carries an "HTTP/" version, it writes a status line and
 * headers and lets the renderer write the body, then closes the socket.
 */
package com.zendeno.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

public class HttpServer
{
    /**
     * Static and shared by every handler thread, so a later startServer call replaces the renderer
     * for all connections.
     */
    private static PageRenderer pageHandler;
    
    public static void startServer(final int port, final PageRenderer pageHandler) {
        try {
            System.err.println("ZendeNo> Listening on port " + port);
            HttpServer.pageHandler = pageHandler;
            // If the port cannot be bound, the IOException is only printed and no accept thread
            // starts; the caller is not told.
            final ServerSocket serverSocket = new ServerSocket(port);
            new Thread() {
                {
                    // Daemon threads do not keep the JVM alive, so serving ends once the program's
                    // non-daemon threads finish.
                    this.setDaemon(true);
                }
                
                public void run() {
                    try {
                        while (true) {
                            // Each connection gets its own thread, with no limit on how many run
                            // at once.
                            new ConnectionHandler(serverSocket.accept()).start();
                        }
                    }
                    catch (IOException ex) {
                        // An accept failure ends the loop, and no further connections are
                        // accepted.
                        ex.printStackTrace();
                    }
                }
            }.start();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public interface PageRenderer
    {
        /**
         * p0 is the request path with one leading slash removed, for example "/start" arrives as
         * "start" and "/" as ""; p1 receives the body after the headers.
         */
        void renderPage(final String p0, final PrintStream p1);
    }
    
    static class ConnectionHandler extends Thread
    {
        Socket socket;
        
        ConnectionHandler(final Socket socket) {
            this.socket = socket;
            this.setDaemon(true);
        }
        
        public void run() {
            try {
                // ISO-8859-1 maps each byte to exactly one char, so the request line is read
                // without decoding errors.
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "8859_1"));
                final OutputStream outputStream = this.socket.getOutputStream();
                final PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outputStream, "8859_1"), true);
                final String line = bufferedReader.readLine();
                final StringTokenizer stringTokenizer = new StringTokenizer(line);
                boolean b = false;
                // "GET /start HTTP/1.0" contains "HTTP/" and gets a full response; a bare "GET
                // /start" gets nothing written, and the socket is only closed.
                if (line.indexOf("HTTP/") != -1) {
                    b = true;
                }
                // The short-circuit means the method token is consumed only when at least two
                // tokens exist, leaving the path as the next token.
                if (stringTokenizer.countTokens() < 2 || !stringTokenizer.nextToken().equals("GET")) {
                    printWriter.println("400 Bad Request");
                }
                else {
                    String s = stringTokenizer.nextToken();
                    if (s.startsWith("/")) {
                        s = s.substring(1);
                    }
                    final String s2 = "text/html";
                    if (b) {
                        // Headers and body go through a PrintStream on the raw socket stream, not
                        // through the PrintWriter above.
                        final PrintStream printStream = new PrintStream(outputStream);
                        printStream.print("HTTP/1.0 200 OK\r\n");
                        final Date date = new Date();
                        printStream.print("Date: " + date + "\r\n");
                        printStream.print("Server: ZendeNo\r\n");
                        printStream.print("Content-type: " + s2 + "\r\n\r\n");
                        HttpServer.pageHandler.renderPage(s, printStream);
                    }
                }
                // No Content-Length is sent, so the client learns where the body ends from this
                // close.
                this.socket.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
