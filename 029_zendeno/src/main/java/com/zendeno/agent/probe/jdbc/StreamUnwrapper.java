package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * Finds the stream behind a buffering wrapper, so that the file stream itself is registered as the
 * control object. A stream that is not buffered, or whose inner stream cannot be read, is returned
 * as it is.
 */
final class StreamUnwrapper {

    private StreamUnwrapper() {
    }

    static InputStream unwrap(InputStream stream) {
        if (stream instanceof BufferedInputStream) {
            try {
                Field inField = FilterInputStream.class.getDeclaredField("in");
                ReflectionHelper.setAccessible(inField, true);
                InputStream inner = (InputStream) inField.get(stream);
                if (inner != null) {
                    return inner;
                }
            } catch (Throwable ignored) {
            }
        }
        return stream;
    }

    static OutputStream unwrap(OutputStream stream) {
        if (stream instanceof BufferedOutputStream) {
            try {
                Field outField = FilterOutputStream.class.getDeclaredField("out");
                ReflectionHelper.setAccessible(outField, true);
                OutputStream inner = (OutputStream) outField.get(stream);
                if (inner != null) {
                    return inner;
                }
            } catch (Throwable ignored) {
            }
        }
        return stream;
    }
}
