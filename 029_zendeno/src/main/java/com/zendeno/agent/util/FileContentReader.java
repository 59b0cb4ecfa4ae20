package com.zendeno.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Stream and string helpers of the agent: copying and reading streams, decoding config data and
 * shortening strings for DataOutput.writeUTF.
 */
public class FileContentReader {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies until the end of in; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Config data is handed over by the native side as UTF-8 bytes.
     */
    public static String asString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Cuts the string so that its modified UTF-8 form fits the 65535 bytes DataOutput.writeUTF
     * accepts.
     */
    public static String truncateForUtf(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                length += 1;
            } else if (c > 0x07FF) {
                length += 3;
            } else {
                length += 2;
            }
            if (length > 65535) {
                return s.substring(0, i);
            }
        }
        return s;
    }

    /**
     * True on a Java runtime with the module system (Java 9 and later).
     */
    public static boolean isModularRuntime() {
        try {
            Class.forName("java.lang.Module");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The stack trace of t as printed by printStackTrace, preceded by the message line when one
     * is given.
     */
    public static String stackTraceToString(String message, Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (message != null) {
            pw.println(message);
        }
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
