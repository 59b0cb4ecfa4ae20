/*
 * Configuration node that names one method by class name, method name and signature string. Each
 * setter reports its change through fireStringChange and drops the cached toString text. writeXml
 * and readXml copy the three fields to and from an element, and equals compares all three.
 */
package com.zendeno.frontend.triggers2;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.model.ConfigNode;

import org.jdom.Element;

/**
 * A method identified by class name, method name and signature.
 */
public class MethodSignature extends ConfigNode
{
	/**
	 * The fields start empty rather than null, so toString and equals work on a freshly built
	 * instance.
	 */
	private String className = "";
	private String methodName = "";
	private String signature = "";

	/**
	 * Holds the result of toString until one of the setters clears it.
	 */
	private String cachedString;

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String _className)
	{
		fireStringChange("className", className, _className);
		className = _className;
		cachedString = null;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public void setMethodName(String _methodName)
	{
		fireStringChange("methodName", methodName, _methodName);
		methodName = _methodName;
		cachedString = null;
	}

	public String getSignature()
	{
		return signature;
	}

	public void setSignature(String _signature)
	{
		fireStringChange("signature", signature, _signature);
		signature = _signature;
		cachedString = null;
	}

	public void writeXml(Element root)
	{
		super.writeXml(root);
		writeString(root, "className", className);
		writeString(root, "methodName", methodName);
		writeString(root, "signature", signature);
	}

	public void readXml(Element root)
	{
		super.readXml(root);
		// Each field's current value is passed to readString along with the attribute name.
		className = readString(root, "className", className);
		methodName = readString(root, "methodName", methodName);
		signature = readString(root, "signature", signature);
	}

	public String toString()
	{
		if (cachedString == null)
		{
			// Builds text such as "a.B.run" followed by whatever
			// SignatureParser.getVerboseArguments returns for the signature.
			StringBuffer buffer = new StringBuffer(className);
            buffer.append('.');
			buffer.append(methodName);
			buffer.append(SignatureParser.getVerboseArguments(signature));
			cachedString = buffer.toString();
		}
		return cachedString;
	}

	public boolean equals(Object object)
	{
		// A null argument also fails the instanceof test and yields false.
		if (!(object instanceof MethodSignature))
			return false;

		MethodSignature that = (MethodSignature) object;
		return this.className.equals(that.className) &&
				this.methodName.equals(that.methodName) && this.signature.equals(that.signature);
	}
}
