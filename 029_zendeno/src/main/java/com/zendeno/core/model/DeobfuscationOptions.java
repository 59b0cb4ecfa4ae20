/*
 * Holds a type and a mapping file, and converts them to and from a string metadata map under two
 * fixed keys. fromMap returns null when the type key resolves to null or to NONE, so options exist
 * only for a real type. writeToMap always writes the type key but writes the file path only when a
 * file is set. Equality and hash use both fields.
 */
package com.zendeno.core.model;

import com.zendeno.core.mapping.ObfuscatorType;

import java.io.File;
import java.util.Map;
import java.util.Objects;

public class DeobfuscationOptions {
	private static final String OBFUSCATOR_TYPE_KEY = "obfuscatorType";
	private static final String MAPPING_FILE_KEY = "mappingFile";

	public static DeobfuscationOptions fromMap(Map<String, String> metadata) {
		ObfuscatorType obfuscatorType = ObfuscatorType.fromKey(metadata.get(OBFUSCATOR_TYPE_KEY));
		if (obfuscatorType != null && obfuscatorType != ObfuscatorType.NONE) {
			// If the map has a usable type but no mapping-file entry, metadata.get returns null
			// and new File(null) throws NullPointerException.
			File mappingFile = new File(metadata.get(MAPPING_FILE_KEY));
			return new DeobfuscationOptions(obfuscatorType, mappingFile);
		} else {
			return null;
		}
	}

	private ObfuscatorType obfuscatorType;
	private File mappingFile;

	public DeobfuscationOptions(ObfuscatorType obfuscatorType, File mappingFile) {
		this.obfuscatorType = obfuscatorType;
		this.mappingFile = mappingFile;
	}

	/** @return the type of obfuscator */
	public ObfuscatorType getObfuscatorType() {
		return obfuscatorType;
	}

	/** @return the mapping file */
	public File getMappingFile() {
		return mappingFile;
	}

	@Override
	public String toString() {
		return "DeobfuscationOptions{" +
				"obfuscatorType=" + obfuscatorType +
				", mappingFile=" + mappingFile +
				'}';
	}

	public void writeToMap(Map<String, String> metadata) {
		metadata.put(OBFUSCATOR_TYPE_KEY, obfuscatorType.getKey());
		if (mappingFile != null) {
			metadata.put(MAPPING_FILE_KEY, mappingFile.getPath());
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DeobfuscationOptions
				&& this.obfuscatorType == ((DeobfuscationOptions) o).obfuscatorType && Objects.equals(this.mappingFile, ((DeobfuscationOptions) o).mappingFile);
	}

	@Override
	public int hashCode() {
		return Objects.hash(obfuscatorType, mappingFile);
	}
}
