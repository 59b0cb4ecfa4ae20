package com.zendeno.agent.util;

import java.util.Base64;

/**
 * Turns binary data that the frontend sent inside the session XML as Base64 text back into
 * bytes.
 */
public class StringCodec {
    private StringCodec() {
    }

    /**
     * The frontend's side of decode: Base64 text with line breaks, as decode reads it.
     */
    public static String encode(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data);
    }

    /**
     * Line breaks in the text are ignored; text that is no Base64 gives null.
     */
    public static byte[] decode(String text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
