package com.zendeno.core.mapping;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.objectweb.asm.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The mapping of a yGuard log file (plain or gzipped XML): its map element holds package, class,
 * method and field elements, each with the original name and the obfuscated name in "map". The
 * map of a package or class is its last name part only, so the obfuscated class names are built
 * from the package maps and the class maps.
 */
public class YGuardMapping extends AbstractNameMapper
{

	private static class MemberEntry
	{
		final String originalName;
		final String mappedName;

		MemberEntry(String originalName, String mappedName) {
			this.originalName = originalName;
			this.mappedName = mappedName;
		}
	}

	/**
	 * Original class names by obfuscated class name.
	 */
	private Map<String, String> entries = new HashMap<>();

	/**
	 * Methods and fields by original class name; the original name of a method is its signature,
	 * such as "void main(java.lang.String[])".
	 */
	private Map<String, List<MemberEntry>> methods = new HashMap<>();
	private Map<String, List<MemberEntry>> fields = new HashMap<>();

	public YGuardMapping(File mappingFile) throws IOException {
		// The checksum covers every byte of the file as it lies on disk.
		byte[] content = Files.readAllBytes(mappingFile.toPath());
		Adler32 adler32 = new Adler32();
		adler32.update(content);
		this.checksum = adler32.getValue();
		Document document;
		try {
			InputStream in = new ByteArrayInputStream(content);
			// yGuard writes its log gzipped by default; the two magic bytes tell the forms apart.
			if (content.length > 1 && (content[0] & 0xff) == 0x1f && (content[1] & 0xff) == 0x8b) {
				in = new GZIPInputStream(in);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Cannot read the yGuard log " + mappingFile, e);
		}

		Map<String, String> packageMaps = new HashMap<>();
		NodeList packages = document.getElementsByTagName("package");
		for (int i = 0; i < packages.getLength(); i++) {
			Element element = (Element)packages.item(i);
			packageMaps.put(element.getAttribute("name"), element.getAttribute("map"));
		}
		Map<String, String> classMaps = new HashMap<>();
		NodeList classes = document.getElementsByTagName("class");
		for (int i = 0; i < classes.getLength(); i++) {
			Element element = (Element)classes.item(i);
			classMaps.put(element.getAttribute("name"), element.getAttribute("map"));
		}
		for (String name : classMaps.keySet()) {
			String originalName = name.intern();
			String obfuscatedName = obfuscatedClassName(originalName, classMaps, packageMaps).intern();
			this.entries.put(obfuscatedName, originalName);
			this.names.put(originalName, obfuscatedName);
		}
		readMembers(document.getElementsByTagName("method"), this.methods);
		readMembers(document.getElementsByTagName("field"), this.fields);
	}

	private static void readMembers(NodeList elements, Map<String, List<MemberEntry>> members) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element)elements.item(i);
			members.computeIfAbsent(element.getAttribute("class"), k -> new ArrayList<>())
			       .add(new MemberEntry(element.getAttribute("name"), element.getAttribute("map")));
		}
	}

	/**
	 * Each package part and the class name are replaced by their maps where the log has one; an
	 * inner class gets the obfuscated name of its outer class, '$' and its own map.
	 */
	private static String obfuscatedClassName(String originalName, Map<String, String> classMaps, Map<String, String> packageMaps) {
		String classMap = classMaps.get(originalName);
		int dollar = originalName.lastIndexOf('$');
		if (dollar > originalName.lastIndexOf('.') + 1) {
			String inner = (classMap == null || classMap.isEmpty()) ? originalName.substring(dollar + 1) : classMap;
			return obfuscatedClassName(originalName.substring(0, dollar), classMaps, packageMaps) + "$" + inner;
		}
		int lastDot = originalName.lastIndexOf('.');
		StringBuilder sb = new StringBuilder();
		if (lastDot > -1) {
			String packageName = originalName.substring(0, lastDot);
			int start = 0;
			while (start <= packageName.length()) {
				int end = packageName.indexOf('.', start);
				if (end < 0) {
					end = packageName.length();
				}
				String map = packageMaps.get(packageName.substring(0, end));
				sb.append((map == null || map.isEmpty()) ? packageName.substring(start, end) : map).append('.');
				start = end + 1;
			}
		}
		String simpleName = originalName.substring(lastDot + 1);
		return sb.append((classMap == null || classMap.isEmpty()) ? simpleName : classMap).toString();
	}

	@Override
	protected String findName(String obfuscatedName) {
		return this.entries.get(obfuscatedName);
	}

	// members are keyed by original class names
	private String resolveClassName(String className, boolean isObfuscated) {
		return isObfuscated ? this.entries.get(className) : className;
	}

	/**
	 * The log has no line numbers, so the first method with that obfuscated name gives the name.
	 */
	@Override
	public String findSourceMethod(String className, boolean isObfuscated, String methodName, int lineNumber) {
		List<MemberEntry> members = this.methods.get(resolveClassName(className, isObfuscated));
		if (members != null && methodName != null) {
			for (MemberEntry member : members) {
				if (member.mappedName.equals(methodName)) {
					String name = methodName(member.originalName);
					if (name != null) {
						return name;
					}
				}
			}
		}
		return methodName;
	}

	/**
	 * Among the methods with that obfuscated name, the one whose return and argument types equal
	 * the deobfuscated types of the descriptor is taken.
	 */
	@Override
	public ResolvedName findMethodSignature(String className, boolean isObfuscated, String methodName, String signature) {
		List<MemberEntry> members = this.methods.get(resolveClassName(className, isObfuscated));
		if (members != null && methodName != null && signature != null) {
			Type returnType = mapType(Type.getReturnType(signature));
			Type[] arguments = Type.getArgumentTypes(signature);
			Type[] mappedArguments = new Type[arguments.length];
			StringBuilder argumentsKey = new StringBuilder("(");
			for (int i = 0; i < arguments.length; i++) {
				mappedArguments[i] = mapType(arguments[i]);
				argumentsKey.append(typeToName(mappedArguments[i]));
				if (i < arguments.length - 1)
					argumentsKey.append(",");
			}
			argumentsKey.append(")");
			String key = typeToName(returnType) + " " + argumentsKey;
			for (MemberEntry member : members) {
				if (member.mappedName.equals(methodName)) {
					String name = methodName(member.originalName);
					if (name != null && key.equals(signatureKey(member.originalName))) {
						return new ResolvedName(name, Type.getMethodDescriptor(returnType, mappedArguments));
					}
				}
			}
		}
		return new ResolvedName(methodName, signature);
	}

	@Override
	public String findFieldName(String className, boolean isObfuscated, String fieldName) {
		List<MemberEntry> members = this.fields.get(resolveClassName(className, isObfuscated));
		if (members != null) {
			for (MemberEntry member : members) {
				if (member.mappedName.equals(fieldName)) {
					return member.originalName;
				}
			}
		}
		return fieldName;
	}

	@Override
	public void close() {
		// Closing clears the lookup maps, so later lookups return their inputs unchanged.
		super.close();
		this.entries = new HashMap<>();
		this.methods = new HashMap<>();
		this.fields = new HashMap<>();
	}

	/**
	 * The name in a method signature such as "void main(java.lang.String[])", or null when it is
	 * not one.
	 */
	private static String methodName(String signature) {
		int bracketPos = signature.indexOf('(');
		if (bracketPos < 0) {
			return null;
		}
		int spacePos = signature.lastIndexOf(' ', bracketPos);
		return signature.substring(spacePos + 1, bracketPos).trim();
	}

	/**
	 * The return type and the argument list of a method signature, without the name and without
	 * blanks in the list: "void (java.lang.String[],int)".
	 */
	private static String signatureKey(String signature) {
		int bracketPos = signature.indexOf('(');
		int spacePos = signature.lastIndexOf(' ', bracketPos);
		if (spacePos < 0) {
			return null;
		}
		return signature.substring(0, spacePos).trim() + " " + signature.substring(bracketPos).replace(" ", "");
	}

	private Type mapType(Type type) {
		int arrayLevel = 0;
		Type baseType = type;
		if (baseType.getSort() == Type.ARRAY) {
			arrayLevel = baseType.getDimensions();
			baseType = baseType.getElementType();
		}
		if (baseType.getSort() == Type.OBJECT) {
			return Type.getType("[".repeat(arrayLevel) + "L" + deobfuscate(baseType.getClassName()).replace('.', '/') + ";");
		}
		return type;
	}

	private static String typeToName(Type type) {
		int arrayLevel = 0;
		if (type.getSort() == Type.ARRAY) {
			arrayLevel = type.getDimensions();
			type = type.getElementType();
		}
		return type.getClassName() + "[]".repeat(arrayLevel);
	}
}
