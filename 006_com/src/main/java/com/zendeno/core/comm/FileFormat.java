/*
 * Identifies a snapshot file's format from its first 20 bytes, reading them through gzip
 * decompression when the raw bytes begin with the gzip signature. detect closes any stream it
 * opened and returns null for files of 20 bytes or fewer, for I/O errors and for unmatched
 * headers.
 */
package com.zendeno.core.comm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public enum FileFormat {
  ZENDENO("ZendeNo", false),
  HPROF("HPROF", true),
  PHD("PHD", true);

  FileFormat(String label, boolean compressed) {
    this.label = label;
    this.compressed = compressed;
  }
  public static FileFormat detect(File file) {
    // Strictly greater: a file of exactly 20 bytes is rejected by the final return.
    if (file.length() > HEADER_SIZE) {
      BufferedInputStream inputStream = null;
      try {
        byte[] headerBytes = new byte[HEADER_SIZE];
        inputStream = new BufferedInputStream(new FileInputStream(file));
        // The mark lets reset rewind to byte 0 so the gzip stream decodes from the start; the 20
        // bytes read stay within the mark limit.
        inputStream.mark(HEADER_SIZE);
        inputStream.read(headerBytes);
        // gzip magic: read the header from the decompressed stream instead
        if (headerBytes[0] == 31 && headerBytes[1] == -117) {
          // Zeroing first leaves any bytes a short decompressed read does not fill at 0 instead of
          // leftover compressed bytes.
          Arrays.fill(headerBytes, (byte)0);
          inputStream.reset();
          new GZIPInputStream(inputStream).read(headerBytes);
        }
        return detectFromHeader(headerBytes);
      } catch (IOException ex) {
        return null;
      }
      finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException ioexception) {
            /* ignored */
          }
        }
      }
    }
    return null;
  }

  /**
   * The checks run in order ZendeNo, PHD, HPROF, and the first match wins.
   */
  private static FileFormat detectFromHeader(byte[] headerBytes) {
    if (headerBytes[0] == -54 && headerBytes[1] == -2
      && headerBytes[2] == -48 && headerBytes[3] == 13)
    {
      return ZENDENO;
    }

    if (headerBytes[0] == 0 && headerBytes[1] == 18
      && headerBytes[2] == 112 && headerBytes[3] == 111
      && headerBytes[4] == 114 && headerBytes[5] == 116
      && headerBytes[6] == 97 && headerBytes[7] == 98)
    {
      return PHD;
    }

    if (matchesHeader(headerBytes, "JAVA PROFILE 1.0.1")
      || matchesHeader(headerBytes, "JAVA PROFILE 1.0.2")
      || matchesHeader(headerBytes, "JAVA PROFILE 1.0.3")) {
        return HPROF;
    }
    return null;
  }

  /**
   * Collects characters up to the first zero byte. An 18-character label followed by a zero at
   * index 18 matches; with no zero in all 20 bytes the string has 20 characters and cannot match.
   */
  private static boolean matchesHeader(byte[] headerBytes, String expected) {
    StringBuilder stringBuilder = new StringBuilder(HEADER_SIZE);
    for (int i = 0; i < headerBytes.length; ++i) {
      byte b = headerBytes[i];
      if (b==0) {
        break;
      }
      stringBuilder.append((char)b);
    }
    return stringBuilder.toString().equals(expected);
  }

  public String getLabel() {
    return label;
  }

  /**
   * False for ZENDENO, true for HPROF and PHD; detect does not consult it.
   */
  public boolean usesCompression() {
    return compressed;
  }

  private String label;
  private final boolean compressed;

  private static final int HEADER_SIZE = 20;
}
