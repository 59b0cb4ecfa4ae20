/*
 * Reads and writes the line-based message format of the web license exchange. Each header travels
 * as one "key=value" line, and the optional content header must come last: its own value is
 * dropped, and every line after it is raw content. The two methods mirror each other, so
 * writeHeaders always puts the content last where readHeaders expects it.
 */
package com.welneria.framework.license.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class MessageCodec {

    public static final String CONTENT  = "content";
    public static final String HEADER_PREFIX = "x-ejtl-";
    public static final String KEY_HEADER = HEADER_PREFIX + "key";
    public static final String SESSION_HEADER = HEADER_PREFIX + "session";
    public static final String PREV_HEADER = HEADER_PREFIX + "prev";
    public static final String RESPONSE_HEADER = HEADER_PREFIX + "response";
    public static final String SIGNATURE_HEADER = HEADER_PREFIX + "signature";
    public static final String USER_HEADER = HEADER_PREFIX + "user";
    public static final String COMPANY_HEADER = HEADER_PREFIX + "company";
    public static final String TARGET_HEADER = HEADER_PREFIX + "target";
    public static final String CAPACITY_HEADER = HEADER_PREFIX + "capacity";
    public static final String CONTENT_HEADER = HEADER_PREFIX + "content";
    public static final String PING_COMMAND = "ping";
    public static final String START_COMMAND = "start";
    public static final String STOP_COMMAND = "stop";
    public static final String CHECK_COMMAND = "check";

    /**
     * Splitting happens at the first '=', so values may hold '=' but keys may not; a line without
     * '=' before the content section raises MalformedHeaderException. An empty reader gives an
     * empty map.
     */
    public static Map<String, String> readHeaders(BufferedReader r) throws IOException, MalformedHeaderException {
        Map<String, String> result = new HashMap<>();
        String line = r.readLine();
        StringBuilder content = null;
        while (line != null) {
            if (content == null) {
                int equalsIndex = line.indexOf("=");
                if (equalsIndex == -1) {
                    throw new MalformedHeaderException();
                }

                final String key = line.substring(0, equalsIndex);
                // Any value after "content=" on this line is ignored; only the lines that follow
                // form the content.
                if(key.equals(CONTENT_HEADER)) {
                    content = new StringBuilder();
                }
                else {
                    result.put(key, line.substring(equalsIndex + 1));
                }
            }
            else {
                // Every content line gets a trailing newline, so written content "a\nb" is read
                // back as "a\nb\n".
                content.append(line).append("\n");
            }
            line = r.readLine();
        }
        if(content != null) {
            result.put(CONTENT_HEADER, content.toString());
        }
        return result;
    }

    /**
     * Headers go out in map iteration order, but the content is held back and written last,
     * because readHeaders treats everything after the content line as content.
     */
    public static void writeHeaders(PrintWriter w, Map<String, String> headers) {
        String content = null;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if(entry.getKey().equals(CONTENT_HEADER)) {
                content = entry.getValue();
            }
            else {
                w.println(entry.getKey() + "=" + entry.getValue());
            }
        }
        if(content != null) {
            w.println(CONTENT_HEADER + "=");
            // print, not println, so no extra line break is added after the content.
            w.print(content);
        }
        w.flush();
    }

    public static class MalformedHeaderException extends Exception {
    }
}
