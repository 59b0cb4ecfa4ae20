package com.zendeno.api.platform.util;

public abstract class SignatureParser {


	private SignatureParser() {
	}

	/**
	 * Return the verbose form of a method's signature or field's type with dots as package separators.
	 * <p>
	 * See also {@link #getVerbose(String, boolean)}
	 *
	 * @param sig a method or field signature in internal form
	 * @return a verbose string
	 */
	public static String getVerbose(String sig) {
		return getVerbose(sig, true);
	}


	/**
	 * Return the verbose form of a method's signature or field's type.
	 *
	 * @param sig       a method or field signature in internal form
	 * @param fullClass whether the class name should be full qualified (currently not evaluated)
	 * @return a verbose string
	 */
	public static String getVerbose(String sig, boolean fullClass) {
		StringBuilder buf = new StringBuilder();
		addSignature(sig, buf, fullClass);
		return buf.toString();
	}

	/**
	 * Return the verbose form of a method's arguments with dots as package separators.
	 *
	 * @param sig a method signature in internal form
	 * @return a verbose string
	 */
	public static String getVerboseArguments(String sig) {
		StringBuilder buf = new StringBuilder();
		buf.append('(');
		addSignature(sig, buf, true);
		buf.append(')');
		return buf.toString();
	}

	/**
	 * Return the verbose form of a method's return type with dots as package separators.
	 *
	 * @param sig a method signature in internal form
	 * @return a verbose string
	 */
	public static String getVerboseReturnType(String sig) {
		return getVerboseReturnType(sig, true);
	}

	/**
	 * Return the verbose form of a method's return type.
	 *
	 * @param sig       a method signature in internal form
	 * @param fullClass whether the class name should be full qualified (currently not evaluated)
	 * @return a verbose string
	 */
	public static String getVerboseReturnType(String sig, boolean fullClass) {
		StringBuilder buf = new StringBuilder();
		// Without a ')', the return type comes out empty.
		int pos = sig.indexOf(')');
		if (pos >= 0) {
			addSignature(sig.substring(pos + 1), buf, fullClass);
		}
		return buf.toString();
	}

	/**
	 * Appends the types of a descriptor, separated by commas, and stops at ')' or a space. For
	 * example, "(I[Ljava/lang/String;)V" yields "int, java.lang.String[]".
	 */
	private static void addSignature(String sig, StringBuilder buf, boolean fullClass) {
		char[] charArray = sig.toCharArray();
		int len = charArray.length;
		boolean isClassName = false;
		int nParams = 0;
		int nArrayDims = 0;
		for (int i = 0; i < len; i++) {
			char c = charArray[i];
			if (isStopChar(c)) {
				break;
			}
			if (isClassName) {
				if (c == ';') {
					isClassName = false;
				} else {
					// Characters between 'L' and ';' are copied, with slashes turned into dots.
					buf.append(c == '/' ? '.' : c);
					continue;
				}
			} else {
				String primitive = null;
				switch (c) {
					case 'V':
						primitive = "void";
						break;
					case 'B':
						primitive = "byte";
						break;
					case 'C':
						primitive = "char";
						break;
					case 'D':
						primitive = "double";
						break;
					case 'F':
						primitive = "float";
						break;
					case 'I':
						primitive = "int";
						break;
					case 'J':
						primitive = "long";
						break;
					case 'S':
						primitive = "short";
						break;
					case 'Z':
						primitive = "boolean";
						break;
					case 'L':
						isClassName = true;
						// The empty string still counts as a parameter, so the comma is written
						// before the class name.
						primitive = "";
						break;
					case '[':
						// array dimensions are appended after the element type
						nArrayDims++;
						continue;
					default:
						// Any other character, including '(', is skipped.
						continue;
				}
				if (primitive != null) {
					nParams++;
					if (nParams > 1) {
						buf.append(", ");
					}
					buf.append(primitive);
				}
			}
			// For a class type, the array brackets wait until the ';' that closes the name.
			if (c != 'L') {
				for (int dim = 0; dim < nArrayDims; dim++) {
					buf.append("[]");
				}
				nArrayDims = 0;
			}
		}
	}

	private static boolean isStopChar(char c) {
		return c == ')' || c == ' ';
	}
}
