/*
 * Links the launcher to native instrumentation code and serves a small HTML status page. The
 * constructor sets the zendeno.monitoring system property, initializes Agent from its controller,
 * starts the HTTP server with itself as renderer, and then passes the prefixes to native init0.
 * renderPage maps the paths "start", "stop" and "" to starting CPU recording, stopping it, or
 * showing memory figures and native hotspot rows. instrumentClass passes a byte range to the
 * native rewriter.
 */
package com.zendeno.launcher;

import com.zendeno.agent.Agent;
import com.zendeno.api.agent.Controller;

import java.io.PrintStream;

public class MonitoringAgent implements HttpServer.PageRenderer {
    /**
     * Holds the same prefix list the class loader uses; isExcluded repeats the loader's delegation
     * test over it.
     */
    private String[] classPrefixes;

    /**
     * These native methods need a linked native implementation before first call, or they throw
     * UnsatisfiedLinkError.
     */
    private native byte[] instrumentClass0(final byte[] p0);

    private native void init0(final String[] p0);

    private native String getHotspotsVerbose0();

    public MonitoringAgent(final int port, final String[] array) {
        this.classPrefixes = array;
        System.setProperty("zendeno.monitoring", "true");
        Agent.initFromController();
        // The server starts before init0 runs, so the page can be requested before native
        // initialization has finished.
        HttpServer.startServer(port, this);
        this.init0(array);
    }
    
    public void renderPage(final String s, final PrintStream printStream) {
        printStream.println("<html><head><title>Performance Monitoring</title></head>");
        printStream.println("<body>");
        printStream.println("<h2>Performance Monitoring</h2>");
        printStream.println("<a href=\"/\">Reload data</a>&nbsp;&nbsp;&nbsp;<a href=\"/start\">Start CPU recording</a>&nbsp;&nbsp;&nbsp;<a href=\"/stop\">Stop CPU recording</a>");
        printStream.println("<p>");
        // Any other path, such as "favicon.ico", gets only the heading and links; the path is
        // never null because the server passes a token.
        if (s.equals("start")) {
            Controller.startCPURecording(true);
            printStream.println("Started recording");
        }
        else if (s.equals("stop")) {
            Controller.stopCPURecording();
            printStream.println("Stopped recording");
        }
        else if (s.equals("")) {
            // Integer division truncates: 1,610,612,736 bytes shows as 1536 MB, and anything under
            // 1 MB shows as 0.
            printStream.println("total memory: " + Runtime.getRuntime().totalMemory() / 1024L / 1024L + " MB<br>");
            printStream.println("free memory: " + Runtime.getRuntime().freeMemory() / 1024L / 1024L + " MB<br>");
            final String hotspotsVerbose0 = this.getHotspotsVerbose0();
            // The native string is written unescaped as table rows, and an empty string means
            // there is no data yet.
            if (hotspotsVerbose0.length() > 0) {
                printStream.println("</p><h3>Performance Hotspots</h3><p>");
                printStream.println("<table border=\"1\"><tr><td>Method</td><td>Inv.&nbsp;</td><td>Time (ms)&nbsp;</td></tr>");
                printStream.println(hotspotsVerbose0);
                printStream.println("</table>");
            }
            else {
                printStream.println("</p><h3>No hotspot data available</h3><p>");
            }
        }
        printStream.println("</p>");
        printStream.println("</body></html>");
    }
    
    public byte[] instrumentClass(final String s, final byte[] array, final int n, final int n2) {
        // A partial range is copied first: offset 4 and length 10 of a 20-byte array pass bytes 4
        // to 13 as a new array.
        if (n > 0 || n2 != array.length) {
            final byte[] array2 = new byte[n2];
            System.arraycopy(array, n, array2, 0, n2);
            return this.instrumentClass0(array2);
        }
        return this.instrumentClass0(array);
    }
    
    /**
     * Returns true for names the loader would delegate to its parent and false for names matching
     * a configured prefix, following the same rules as shouldDelegate.
     */
    public boolean isExcluded(final String s) {
        if (((s.startsWith("java.") && !s.startsWith("java.awt.") && !s.startsWith("java.text.")) || s.startsWith("sun.reflect.MethodAccessorImpl") || s.startsWith("com.zendeno.agent"))) {
            return true;
        }
        for (int i = 0; i < this.classPrefixes.length; ++i) {
            if (s.startsWith(this.classPrefixes[i])) {
                return false;
            }
        }
        return true;
    }
}
