package com.zendeno.core.profile;

import com.zendeno.core.mapping.ObfuscatorType;

import java.io.File;
import java.util.Map;

public class DeobfuscationOptions {
  private static final String OBFUSCATOR_TYPE_KEY = "obfuscatorType";
  private static final String MAPPING_FILE_KEY = "mappingFile";

  private ObfuscatorType obfuscator;
  private File mappingFile;

  /**
   * Returns null when the type key is absent or unrecognised, or when it maps to NONE. Once a real
   * type is present, the mapping-file key must be present too, because new File(null) throws
   * NullPointerException.
   */
  public static DeobfuscationOptions fromMap(Map<String, String> map) {
    ObfuscatorType obfuscator = ObfuscatorType.fromKey(map.get(OBFUSCATOR_TYPE_KEY));
    if (obfuscator == null || obfuscator == ObfuscatorType.NONE) {
      return null;
    }
    File mappingFile = new File(map.get(MAPPING_FILE_KEY));
    return new DeobfuscationOptions(obfuscator, mappingFile);
  }

  public DeobfuscationOptions(ObfuscatorType obfuscator, File mappingFile) {
    this.obfuscator = obfuscator;
    this.mappingFile = mappingFile;
  }

  public ObfuscatorType getObfuscator() {
    return obfuscator;
  }

  public File getMappingFile() {
    return mappingFile;
  }

  @Override
  public String toString() {
    return "DeobfuscationOptions{" + "obfuscatorType=" + obfuscator + ", mappingFile=" + mappingFile + '}';
  }

  /**
   * The mapping-file key is written only for a non-null file. The type key is always written.
   */
  public void toMap(Map<String, String> map) {
    map.put(OBFUSCATOR_TYPE_KEY, obfuscator.getKey());
    if (mappingFile != null) {
      map.put(MAPPING_FILE_KEY, mappingFile.getPath());
    }
  }
}
