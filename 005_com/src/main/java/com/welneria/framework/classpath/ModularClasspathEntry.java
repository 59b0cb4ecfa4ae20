/*
 * Base for classpath entries rooted at one file system path, kept both as given and in canonical
 * form. It reads the module name lazily from a module-info class that subclasses open. Equality
 * uses the path string as given, so two spellings of one directory compare unequal.
 */
package com.welneria.framework.classpath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.attributes.ModuleAttribute;

public abstract class ModularClasspathEntry extends AbstractClasspathEntry
{
	protected static final String MODULE_INFO_FILE = "module-info" + CLASS_SUFFIX;

	/**
	 * Cached result of getModuleName: null means not yet read, and an empty string means no module
	 * name was found.
	 */
	private String moduleName = null;

	private String directory;
	private File directoryFile;

	public String getDirectory()
	{
		return directory;
	}

	public void setDirectory(String directory)
	{
		this.directory = directory;
		this.directoryFile = new File(directory);
		try
		{
			// Canonicalizing can fail, leaving directoryFile null, which DirectoryClasspath and
			// ClassFileClasspathEntry.findClass check as no usable path.
			directoryFile = directoryFile.getCanonicalFile();
		}
		catch (IOException ex)
		{
			directoryFile = null;
		}
	}

	@Override
	public String getModuleName()
	{
		// Reads module-info only once. Read or parse errors are swallowed and, like a missing
		// Module attribute, cached as the empty string, so later calls skip the file.
		if (moduleName == null)
		{
			try (InputStream in = openModuleInfoStream())
			{
				if (in != null)
					moduleName = readModuleName(in);
			}
			catch (InvalidByteCodeException | IOException ex)
			{
			}

			if (moduleName == null)
				moduleName = "";
		}
		return moduleName;
	}

	protected abstract InputStream openModuleInfoStream();

	private String readModuleName(InputStream in) throws InvalidByteCodeException, IOException
	{
		String rc = null;
		ClassFile classFile = ClassFileReader.readFromInputStream(in);

		// Null when the class file has no Module attribute, as in an ordinary class file.
		ModuleAttribute moduleAttr = classFile.findAttribute(ModuleAttribute.class);
		if (moduleAttr != null)
		{
			rc = classFile.getConstantPoolEntryName(moduleAttr.getModuleNameIndex());
		}
		return rc;
	}

	@Override
	public boolean equals(Object o1)
	{
		if (this == o1)
			return true;
		if (o1.getClass() != getClass())
			return false;
		return directory.equals(((ModularClasspathEntry)o1).directory);
	}

	@Override
	public int hashCode()
	{
		return directory.hashCode();
	}

	public File getDirectoryFile()
	{
		return directoryFile;
	}
}
