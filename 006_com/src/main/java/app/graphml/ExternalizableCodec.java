/*
 * Turns Externalizable objects into text and back. encode writes the object's class name, passed
 * through ClassNameMapper, and then the object's own data from writeExternal, and turns the bytes
 * into text with ByteTextCodec. decode undoes each step in the same order: text to bytes, then the
 * class name, then a new instance made through its no-argument constructor, then readExternal. A
 * single shared instance is reached through getInstance.
 */
package app.graphml;

import app.io.ClassNameMapper;
import app.io.encoding.ByteTextCodec;
import graph.transform.AbstractOverheadPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Converts Externalizable objects to and from a string form.
 */
class ExternalizableCodec
extends AbstractOverheadPage
{
	private static final ExternalizableCodec INSTANCE = new ExternalizableCodec();
	
	public static ExternalizableCodec getInstance()
	{
		return INSTANCE;
	}
	
	static Class externalizableClass;

	protected ExternalizableCodec()
	{
		// INSTANCE is built before this static field has been assigned, so the first construction
		// finds it null and loads the class here; the superclass receives Externalizable as its
		// type.
		super((externalizableClass == null ? (externalizableClass = loadClass("java.io.Externalizable")) : externalizableClass)); //$NON-NLS-1$
	}

	static Class loadClass(String name){
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			// Turns the checked exception into an error, which lets the constructor call this
			// without a throws clause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	protected Object decode(String value)
	throws IllegalArgumentException
	{
		byte[] data = ByteTextCodec.decode(value);		
		
		ByteArrayInputStream bin = null;
		ObjectInputStream oin = null;
		
		try
		{
			bin = new ByteArrayInputStream(data);
			oin = new ObjectInputStream(bin);
			
			try
			{
				// read the class name first
				String className = ClassNameMapper.decode((String)oin.readObject());
				// Loads the class without running its static initializers, and checks that it is
				// Externalizable before any instance is made.
				Class type = Class.forName(className, false, ExternalizableCodec.class.getClassLoader());
				if (!Externalizable.class.isAssignableFrom(type))
				{
					throw new InvalidClassException(className, "not Externalizable"); //$NON-NLS-1$
				}
				Object instance = type.newInstance();
				
				// read data
				Externalizable externalizable = (Externalizable)instance;
				externalizable.readExternal(oin);
				
				return externalizable;
			}
			catch (InstantiationException ex)
			{
				// This InvalidClassException, like the "not Externalizable" one above, is an
				// IOException and lands in the outer catch, so each of these failures leaves
				// decode as the same IllegalArgumentException.
				throw new InvalidClassException(ex.getMessage());
			}
			catch (IllegalAccessException ex)
			{
				throw new InvalidClassException(ex.getMessage());
			}
		}
		catch (IOException ex)
		{
			throw new IllegalArgumentException("unable to parse Externalizable value"); //$NON-NLS-1$
		}
		catch (ClassNotFoundException ex)
		{
			throw new IllegalArgumentException("unable to parse Externalizable value"); //$NON-NLS-1$
		}
		finally
		{
			if (oin != null)
			{
				try
				{
					oin.close();
				}
				catch (IOException e)
				{
				}
			}

			if (bin != null)
			{
				try
				{
					bin.close();
				}
				catch (IOException e1)
				{
				}
			}
		}
	}

	protected String encode(Object value)
	throws IllegalArgumentException
	{
		ByteArrayOutputStream bout = null;
		ObjectOutputStream oout = null;
		
		try
		{
			bout = new ByteArrayOutputStream();
			oout = new ObjectOutputStream(bout);
			
			// write type first
			oout.writeObject(ClassNameMapper.encode(value.getClass().getName()));

			if (value instanceof Externalizable)
			{
				Externalizable externalizable = (Externalizable)value;
				externalizable.writeExternal(oout);
			}
			else
			{
				// The class name has already been written when this is thrown; it is not an
				// IOException, so it escapes the catch below with its own message.
				throw new IllegalArgumentException("Object must be Externalizable"); //$NON-NLS-1$
			}
			
			// Flushes the buffered block data so that toByteArray holds everything writeExternal
			// wrote.
			oout.flush();
			return ByteTextCodec.encode(bout.toByteArray());
		}
		catch (IOException ex)
		{
			throw new IllegalArgumentException("Unable to write Externalizable value"); //$NON-NLS-1$
		}
		finally
		{
			try
			{
				if (oout != null)
				{
					oout.close();
					bout.close();
				}
			}
			catch (IOException ex1)
			{
			}
		}
	}
}
