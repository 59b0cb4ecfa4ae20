/*
 * Keeps a file-based class source's path and its canonical File. The File is null when
 * canonicalisation fails, and the subclasses then find no classes.
 */
package com.selmevel.ui.chooser;

import java.io.File;
import java.io.IOException;

public abstract class AbstractSource extends AbstractClassSource {
	private String path;
	private File canonicalFile;
	
	public AbstractSource() {
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
		canonicalFile = new File(path);
		try {
			canonicalFile = canonicalFile.getCanonicalFile();
		} catch (IOException e) {
			canonicalFile = null;
		}
	}

	/**
	 * Two sources are equal only when they have exactly the same class and the same path string;
	 * the same canonical file is not enough.
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj.getClass() != getClass()) return false;
		return path.equals(((AbstractSource)obj).path);
	}
	
	public int hashCode() {
		return path.hashCode();
	}

	protected File getFile() {
		return canonicalFile;
	}
}
