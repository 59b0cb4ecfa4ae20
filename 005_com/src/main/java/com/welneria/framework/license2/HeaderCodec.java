/*
 * Reads and writes a line-based format of name=value header lines followed by an optional
 * free-text body. readHeaders turns a reader into a map, and writeHeaders writes a map in the same
 * format with the body always last under CONTENT_HEADER.
 */
package com.welneria.framework.license2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class HeaderCodec {
    /**
     * Every header name below starts with this prefix.
     */
    public static final String PREFIX = "x-ejtl-";
    public static final String KEY_HEADER = "x-ejtl-key";
    public static final String SESSION_HEADER = "x-ejtl-session";
    public static final String PREV_HEADER = "x-ejtl-prev";
    public static final String RESPONSE_HEADER = "x-ejtl-response";
    public static final String SIGNATURE_HEADER = "x-ejtl-signature";
    public static final String USER_HEADER = "x-ejtl-user";
    public static final String COMPANY_HEADER = "x-ejtl-company";
    public static final String TARGET_HEADER = "x-ejtl-target";
    public static final String CAPACITY_HEADER = "x-ejtl-capacity";
    public static final String CONTENT_HEADER = "x-ejtl-content";
    public static final String PING_CMD = "ping";
    public static final String START_CMD = "start";
    public static final String STOP_CMD = "stop";
    public static final String CHECK_CMD = "check";
    public static final String BODY_KEY = "content";

    // every line after the content header line belongs to the body
    public static Map<String, String> readHeaders(BufferedReader in) throws IOException, MalformedHeaderException {
        // Each header line is split at its first '=', so values may contain '=', and a repeated
        // name keeps its last value. A header line without '=', including a blank one, throws
        // MalformedHeaderException; empty input gives an empty map.
        Map<String, String> result = new HashMap<>();
        String line = in.readLine();
        StringBuilder body = null;
        while (line != null) {
            if (body == null) {
                int index = line.indexOf("=");
                if (index != -1) {
                    String fieldName = line.substring(0, index);
                    if (fieldName.equals(CONTENT_HEADER)) {
                        // Any text after '=' on the content line itself is dropped.
                        body = new StringBuilder();
                    } else {
                        result.put(fieldName, line.substring(index + 1));
                    }
                } else {
                    throw new MalformedHeaderException();
                }
            } else {
                // Every body line gets a newline, so a body written as lines a and b with no final
                // newline reads back with one added.
                body.append(line).append("\n");
            }
            line = in.readLine();
        }
        if (body != null) {
            result.put(CONTENT_HEADER, body.toString());
        }
        return result;
    }

    public static void writeHeaders(PrintWriter out, Map<String, String> fields) {
        String cr = null;
        // Headers come out in the map's iteration order; the body is held back so it is written
        // after all of them.
        for (Map.Entry<String, String> kv : fields.entrySet()) {
            if (kv.getKey().equals(CONTENT_HEADER)) {
                cr = kv.getValue();
            } else {
                out.println(kv.getKey() + "=" + kv.getValue());
            }
        }
        if (cr != null) {
            out.println(CONTENT_HEADER + "=");
            // print, not println, so the body goes out exactly as given.
            out.print(cr);
        }
        out.flush();
    }

    public static class MalformedHeaderException extends Exception {
    }
}
