/*
 * Names a method by class, method name and signature, built directly or from three UTF strings.
 * equals and hashCode use all three strings, so instances serve as HashSet keys, as in LoadInfo,
 * which looks up both an exact method and a class-wide entry whose name and signature are "*".
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

public class IgnoredMethod
{
	String className;
	String methodName;
	String methodSignature;

	public IgnoredMethod(String className, String methodName, String methodSignature)
	{
		this.className = className;
		this.methodName = methodName;
		this.methodSignature = methodSignature;
	}

	/**
	 * Wire order is class name, method name, then signature.
	 */
	IgnoredMethod(DataReader reader) throws IOException
	{
		className = reader.readUTF();
		methodName = reader.readUTF();
		methodSignature = reader.readUTF();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final IgnoredMethod that = (IgnoredMethod) o;

		if (!className.equals(that.className)) return false;
		if (!methodName.equals(that.methodName)) return false;
		if (!methodSignature.equals(that.methodSignature)) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Folds the three string hashes with multiplier 31, so equal objects always give equal
		// hashes.
		int result;
		result = className.hashCode();
		result = 31 * result + methodName.hashCode();
		result = 31 * result + methodSignature.hashCode();
		return result;
	}

	@Override
	public String toString()
	{
		return "IgnoredMethod{" +
				"className='" + className + '\'' +
				", methodName='" + methodName + '\'' +
				", methodSignature='" + methodSignature + '\'' +
				'}';
	}
}
