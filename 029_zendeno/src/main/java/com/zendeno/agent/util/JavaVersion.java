package com.zendeno.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class JavaVersion {
    public static final String osName;
    private static final boolean windowsOs;
    private static final boolean macOs;
    public static final int maxUtfBytes = 65535;
    private static final String javaVersion;
    private static final boolean java9OrLater;
    private static final boolean java8;
    public static final int javaMajorVersion;
    private static final boolean ibmJvm;
    private static final boolean openJ9Jvm;
    private static final Charset nativeCharset;

    private static Charset charsetFromProperty(String propertyName) {
        String charsetName = System.getProperty(propertyName);
        if (charsetName != null) {
            try {
                return Charset.forName(charsetName);
            } catch (Exception e) {
                ;
            }
        }

        return null;
    }

    public static byte[] encodeNative(String text) {
        return nativeCharset.encode(text).array();
    }

    public static byte[] toNullTerminated(String text, boolean wide) {
        if (text == null) {
            return null;
        } else if (windowsOs && wide) {
            try {
                return (text + '\u0000').getBytes("UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new byte[2];
            }
        } else {
            return encodeNative(text + '\u0000');
        }
    }

    public static byte[][] toNullTerminated(String[] texts, boolean wide) {
        byte[][] result = new byte[texts.length][];

        for (int i = 0; i < texts.length; ++i) {
            result[i] = toNullTerminated(texts[i], wide);
        }

        return result;
    }

    public static byte[] toNullTerminated(File file, boolean wide) {
        return file == null ? null : toNullTerminated(file.getAbsolutePath(), wide);
    }

    public static String decodeNative(byte[] bytes) {
        return bytes == null ? null : decodeNative(bytes, 0, bytes.length);
    }

    public static String decodeNative(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return null;
        } else {
            if (windowsOs) {
                try {
                    return new String(bytes, offset, length, "UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return "";
                }
            } else {
                return new String(bytes, offset, length);
            }
        }
    }

    public static int divideRoundUp(int dividend, int divisor) {
        int quotient = dividend / divisor;
        if (quotient == 0 && dividend > 0) {
            quotient = 1;
        } else if (divisor > 1 && dividend % divisor >= divisor / 2) {
            ++quotient;
        }

        return quotient;
    }

    public static long divideRoundUp(long dividend, long divisor) {
        long quotient = dividend / divisor;
        if (quotient == 0L && dividend > 0L) {
            quotient = 1L;
        } else if (divisor > 1L && dividend % divisor >= divisor / 2L) {
            ++quotient;
        }

        return quotient;
    }

    public static String describeThrowable(String message, Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        if (message != null) {
            builder.append(message).append(": ");
        }

        builder.append(throwable.toString()).append("\n");
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        StackTraceElement[] elements = stackTrace;
        int count = stackTrace.length;

        for (int i = 0; i < count; ++i) {
            StackTraceElement element = elements[i];
            builder.append(element).append("\n");
        }

        if (builder.length() > '\u7d00') {
            builder.setLength('\u7d00');
        }

        return builder.toString();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        copyStream(in, out);
        out.close();
        return bytes.toByteArray();
    }

    public static long copyStream(InputStream in, DataOutput out) throws IOException {
        byte[] buffer = new byte[32768];
        long total = 0L;

        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += (long)read;
        }

        return total;
    }

    public static String truncateUtf8(String text) {
        return text.substring(0, utf8PrefixLength(text));
    }

    // Number of leading chars whose modified UTF-8 encoding fits into 65535 bytes.
    private static int utf8PrefixLength(String text) {
        int length = text.length();
        int byteCount = 0;

        int i;
        for (i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            if (ch >= 1 && ch <= 127) {
                ++byteCount;
            } else if (ch > 2047) {
                byteCount += 3;
            } else {
                byteCount += 2;
            }

            if (byteCount > 65535) {
                break;
            }
        }

        return i;
    }

    public static boolean isJava9OrLater() {
        return java9OrLater;
    }

    /**
     * Whether sun.net.www.http.HttpClient has the New factory that takes the HttpURLConnection,
     * which later Java 8 updates have as a backport from Java 9.
     */
    public static boolean hasHttpClientBackport() {
        try {
            Class connectionClass = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
            Class.forName("sun.net.www.http.HttpClient").getDeclaredMethod("New",
                java.net.URL.class, java.net.Proxy.class, Integer.TYPE, Boolean.TYPE, connectionClass);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isWindows() {
        return windowsOs;
    }

    public static boolean isIbm() {
        return ibmJvm;
    }

    public static boolean isOpenJ9() {
        return openJ9Jvm;
    }

    public static boolean isJava8() {
        return java8;
    }

    public static boolean isJava8OrLater() {
        return java8 || java9OrLater;
    }

    public static boolean isMac() {
        return macOs;
    }

    static {
        osName = System.getProperty("os.name", "").toLowerCase();
        windowsOs = osName.startsWith("win");
        macOs = osName.startsWith("mac");
        javaVersion = System.getProperty("java.version", "");
        java9OrLater = !javaVersion.startsWith("1.");
        java8 = !java9OrLater && javaVersion.startsWith("1.8");
        String vmVendor = System.getProperty("java.vm.vendor", "").toLowerCase();
        String vendor = System.getProperty("java.vendor", "").toLowerCase();
        openJ9Jvm = vmVendor.contains("openj9") || vendor.contains("openj9");
        ibmJvm = vmVendor.contains("ibm") || vendor.contains("ibm") || openJ9Jvm;
        String version = javaVersion;
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }

        int separatorIndex;
        if ((separatorIndex = version.indexOf(46)) > -1) {
            version = version.substring(0, separatorIndex);
        }

        if ((separatorIndex = version.indexOf(45)) > -1) {
            version = version.substring(0, separatorIndex);
        }

        int majorVersion;
        try {
            majorVersion = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            majorVersion = 0;
        }

        javaMajorVersion = majorVersion;
        Charset charset = charsetFromProperty("sun.jnu.encoding");
        if (charset == null) {
            charset = charsetFromProperty("native.encoding");
        }

        if (charset == null) {
            charset = Charset.defaultCharset();
        }

        nativeCharset = charset;
    }
}
