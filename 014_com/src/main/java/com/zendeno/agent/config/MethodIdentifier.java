/*
 * Value object naming one method by class, method name and signature, used as a map key. Class
 * names are stored with slashes, so "a.b.C" and "a/b/C" produce equal keys.
 */
package com.zendeno.agent.config;

import com.zendeno.agent.session.XmlElements;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class MethodIdentifier {
	private final String className;
	private final String methodName;
	private final String signature;

	/**
	 * Missing attributes become empty strings, so no field is null after this constructor.
	 */
	public MethodIdentifier(XMLElement element) {
		className = element.getStringAttribute(XmlElements.className, "").replace('.', '/');
		methodName = element.getStringAttribute(XmlElements.methodName, "");
		signature = element.getStringAttribute(XmlElements.signature, "");
	}

	public MethodIdentifier(String className, String methodName, String signature) {
		this.className = className.replace('.', '/');
		this.methodName = methodName;
		this.signature = signature;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * All three fields must match. hashCode combines the same three fields, so equal identifiers
	 * always hash alike, which HashMap lookups in MethodIdRegistry depend on.
	 */
	public boolean equals(Object o) {
		MethodIdentifier rhs = (MethodIdentifier) o;
		if (className != null ? !className.equals(rhs.className) : rhs.className != null)
			return false;
		if (!methodName.equals(rhs.methodName))
			return false;
		if (!signature.equals(rhs.signature))
			return false;
		return true;
	}

	public int hashCode() {
		int result;
		result = (className != null ? className.hashCode() : 0);
		result = 31 * result + methodName.hashCode();
		result = 31 * result + signature.hashCode();
		return result;
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("MethodIdentifier");
		sb.append("{className='").append(className).append('\'');
		sb.append(", methodName='").append(methodName).append('\'');
		sb.append(", signature='").append(signature).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
