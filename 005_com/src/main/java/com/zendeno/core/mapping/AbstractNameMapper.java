package com.zendeno.core.mapping;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractNameMapper implements RecordingWriter
{

	protected Map<String, String> names = new HashMap<>();
	protected long checksum;

	protected abstract String findName(String paramString);

	@Override
	public long getChecksum() {
		return checksum;
	}

	@Override
	public boolean hasChecksum() {
		// A zero checksum counts as no checksum.
		return checksum != 0L;
	}

	@Override
	public String deobfuscate(String name) {
		// Names of length 0 or 1 come back unchanged.
		if (name.length() > 1) {
			int pos = name.indexOf("$$");
			String actualName = (pos > 0) ? name.substring(0, pos) : name;
			String trailer = (pos > 0) ? name.substring(pos) : "";
			int depth = 0;
			// skip the leading '[' of array type names
			while (depth < actualName.length() && actualName.charAt(depth) == '[')
				depth++;
			// For "[La", depth is 1, "a" is looked up and the result is prefixed with "[L". A name
			// like "[I" is not longer than depth + 1, so it goes whole to findName.
			if (depth > 0 && actualName.length() > depth + 1) {
				String access = findName(actualName.substring(depth + 1));
				actualName = (access != null) ? (actualName.substring(0, depth + 1) + access) : null;
			} else {
				actualName = findName(actualName);
			}
			// If the lookup fails, the input is returned untouched, suffix included.
			return (actualName != null) ? (actualName + trailer) : name;
		}
		return name;
	}

	@Override
	public void close() {
		this.names = new HashMap<>();
	}
}
