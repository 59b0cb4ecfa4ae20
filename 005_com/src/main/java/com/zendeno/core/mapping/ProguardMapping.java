/*
 * Loads a mapping file of "source -> renamed:" class headers followed by indented member lines,
 * and maps renamed class, method and field names back to source names. The constructor reads the
 * file once, byte by byte. For each class header it records the source name, the renamed name and
 * the stream count just after that line, and it computes an Adler-32 checksum of the file. Member
 * lookups seek a RandomAccessFile to the stored offset and read the following indented lines
 * through a FileInputStream on the same descriptor. All lookups therefore share one file position.
 */
package com.zendeno.core.mapping;

import com.zendeno.core.io.CountingInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.objectweb.asm.Type;

public class ProguardMapping extends AbstractNameMapper
{
	private final RandomAccessFile file;
	/**
	 * Shares the descriptor of file, so a seek on file sets where this stream reads next.
	 */
	private final FileInputStream stream;
	/**
	 * Keyed by renamed class name. The inherited names map goes the other way, from source name to
	 * renamed name.
	 */
	private Map<String, MappingEntry> entries;

	private static class MappingEntry
	{
		final String originalName;
		/**
		 * Count taken when the header's newline was read, which is where the class's member lines
		 * begin.
		 */
		final long offset;

		public MappingEntry(String originalName, long offset) {
			this.originalName = originalName;
			this.offset = offset;
		}

		@Override
		public String toString() {
			return this.originalName + ":" + this.offset;
		}
	}

	private static class MethodSignature
	{
		private String returnType;
		private String argumentsKey;
		private String descriptor;
	}

	public ProguardMapping(File mappingFile) throws IOException {
		this.entries = new HashMap<>();
		Adler32 adler32 = new Adler32();
		CountingInputStream in = new CountingInputStream(new BufferedInputStream(new CheckedInputStream(new FileInputStream(mappingFile), adler32)));
		int c = in.read();
		StringBuilder sb = new StringBuilder();
		while (c > -1) {
			// Byte 10 ends a line and byte 13 is dropped, so files with CRLF line endings parse
			// the same as LF.
			if (c == 10) {
				parseLine(sb, in.getCount());
				sb.setLength(0);
			} else if (c != 13) {
				sb.append((char) c);
			}
			c = in.read();
		}
		// A last line with no trailing newline is still parsed.
		if (sb.length() > 0)
			parseLine(sb, in.getCount());
		in.close();
		// Valid only here, once every byte has passed through the CheckedInputStream.
		this.checksum = adler32.getValue();

		this.file = new RandomAccessFile(mappingFile, "r");
		this.stream = new FileInputStream(this.file.getFD());
	}

	private void parseLine(StringBuilder sb, long offset) {
		// Empty and space-indented lines are skipped, so only class headers are stored.
		if (sb.length() > 0 && sb.charAt(0) != ' ') {
			int separator = sb.indexOf(" -> ");
			if (separator > -1) {
				String originalName = sb.substring(0, separator).intern();
				// "pkg.Foo -> a:" gives the source name "pkg.Foo" and the renamed name "a". The
				// trailing colon is cut off by length() - 1.
				String obfuscatedName = sb.substring(separator + 4, sb.length() - 1).intern();
				this.entries.put(obfuscatedName, new MappingEntry(originalName, offset));
				// A repeated name overwrites the earlier entry in both maps.
				this.names.put(originalName, obfuscatedName);
			}
		}
	}

	@Override
	protected String findName(String obfuscatedName) {
		MappingEntry entry = this.entries.get(obfuscatedName);
		return (entry == null) ? null : entry.originalName;
	}

	private Type mapType(Type type) {
		int arrayLevel = 0;
		Type baseType = type;
		// Sort 9 is ASM's array sort and 10 its object sort. For "[La;" with "a" mapped to
		// "pkg.Foo", the result is "[Lpkg/Foo;". Primitive types are returned unchanged.
		if (baseType.getSort() == 9) {
			arrayLevel = baseType.getDimensions();
			baseType = baseType.getElementType();
		}
		if (baseType.getSort() == 10) {
			StringBuilder sb = new StringBuilder();
			sb.append("[".repeat(arrayLevel));
			sb.append("L");
			sb.append(deobfuscate(baseType.getClassName()).replace('.', '/'));
			sb.append(";");
			baseType = Type.getType(sb.toString());
			return baseType;
		}
		return type;
	}

	/**
	 * Turns a type into the form used on member lines, for example "[Lpkg/Foo;" becomes
	 * "pkg.Foo[]".
	 */
	private String typeToName(Type type) {
		int arrayLevel = 0;
		if (type.getSort() == 9) {
			arrayLevel = type.getDimensions();
			type = type.getElementType();
		}
		StringBuilder sb = new StringBuilder(type.getClassName());
		sb.append("[]".repeat(arrayLevel));
		return sb.toString();
	}

	@Override
	public String findSourceMethod(String className, boolean isObfuscated, String methodName, int lineNumber) throws IOException {
		String actualClassName = resolveClassName(className, isObfuscated);
		String sourceMethod = methodName;
		MappingEntry entry = this.entries.get(actualClassName);
		if (entry != null && methodName != null && lineNumber > 0) {
			this.file.seek(entry.offset);
			// A new reader is made after each seek, so no buffered text from an earlier lookup is
			// read.
			BufferedReader reader = new BufferedReader(new InputStreamReader(this.stream, StandardCharsets.UTF_8));
			String line = reader.readLine();
			// The scan stops at the first line that is neither indented by four spaces nor a '#'
			// comment: the next class header, or end of file (null).
			while (isMemberLine(line)) {
				if (!isCommentLine(line)) {
					if (isMethodLine(line)) {
						int separator = line.indexOf(" -> ");
						if (separator > -1) {
							int colon1 = line.indexOf(':');
							if (colon1 > -1) {
								int colon2 = line.indexOf(':', colon1 + 1);
								if (colon2 > -1) {
									try {
										// Lines whose range does not parse as numbers throw here
										// and are skipped by the empty catch.
										int startLine = Integer.parseInt(line.substring(0, colon1).trim());
										int endLine = Integer.parseInt(line.substring(colon1 + 1, colon2));
										if (lineNumber >= startLine && lineNumber <= endLine) {
											String mappedName = line.substring(separator + 4);
											if (mappedName.equals(methodName)) {
												// Text between the last colon before " -> " and the
												// arrow, for example "void run(int)".
												mappedName = line.substring(line.lastIndexOf(':', separator) + 1, separator).trim();
												int bracketPos = mappedName.indexOf('(');
												if (bracketPos > -1) {
													int spacePos = mappedName.lastIndexOf(' ', bracketPos);
													if (spacePos > -1) {
														sourceMethod = mappedName.substring(spacePos + 1, bracketPos);
														break;
													}
												}
											}
										}
									} catch (Exception exception) {
									}
								}
							}
						}
					}
				}
				line = reader.readLine();
			}
		}
		return sourceMethod;
	}

	@Override
	public ResolvedName findMethodSignature(String className, boolean isObfuscated, String methodName, String signature) throws IOException {
		String actualClassName = resolveClassName(className, isObfuscated);
		String methodSignature = methodName;
		String methodDescriptor = signature;
		MappingEntry entry = this.entries.get(actualClassName);
		if (entry != null && methodName != null && signature != null) {
			MethodSignature obfuscatedSignature = parseSignature(signature);
			this.file.seek(entry.offset);
			BufferedReader reader = new BufferedReader(new InputStreamReader(this.stream, StandardCharsets.UTF_8));
			String line = reader.readLine();
			while (isMemberLine(line)) {
				if (!isCommentLine(line) && isMethodLine(line)) {
					int separator = line.indexOf(" -> ");
					if (separator > -1) {
						String mappedName = line.substring(separator + 4);
						if (mappedName.equals(methodName)) {
							// On a line without a line-number prefix, lastIndexOf gives -1 and the
							// substring starts at 0.
							mappedName = line.substring(line.lastIndexOf(':', separator) + 1, separator).trim();
							int bracketPos = mappedName.indexOf('(');
							if (bracketPos > -1) {
								String arguments = mappedName.substring(bracketPos);
								int spacePos = mappedName.lastIndexOf(' ', bracketPos);
								if (spacePos > -1) {
									String returnType = mappedName.substring(0, spacePos);
									if (arguments.equals(obfuscatedSignature.argumentsKey) && returnType.equals(obfuscatedSignature.returnType)) {
										methodSignature = mappedName.substring(spacePos + 1, bracketPos);
										methodDescriptor = obfuscatedSignature.descriptor;
										break;
									}
								}
							}
						}
					}
				}
				line = reader.readLine();
			}
		}
		// Without a match, the given name and signature are returned as they were.
		return new ResolvedName(methodSignature, methodDescriptor);
	}

	@Override
	public String findFieldName(String className, boolean isObfuscated, String fieldName) throws IOException {
		String actualClassName = resolveClassName(className, isObfuscated);
		MappingEntry entry = this.entries.get(actualClassName);
		String fieldSignature = fieldName;
		if (entry != null) {
			this.file.seek(entry.offset);
			BufferedReader reader = new BufferedReader(new InputStreamReader(this.stream, StandardCharsets.UTF_8));
			String line = reader.readLine();
			while (isMemberLine(line)) {
				if (!isCommentLine(line) && !isMethodLine(line)) {
					int spacePos = line.indexOf(' ', 4);
					int separator = line.indexOf(" -> ");
					if (spacePos > -1 && separator > -1) {
						String mappedName = line.substring(separator + 4);
						if (mappedName.equals(fieldName)) {
							fieldSignature = line.substring(spacePos + 1, separator);
							break;
						}
					}
				}
				line = reader.readLine();
			}
		}
		return fieldSignature;
	}

	@Override
	public void close() {
		// Close errors are printed rather than thrown, so the entries are cleared in any case.
		super.close();
		try {
			this.file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			this.stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.entries = new HashMap<>();
	}

	private static boolean isMethodLine(String line) {
		// Any '(' marks a method line, and every other member line is treated as a field.
		return (line.indexOf('(') > -1);
	}

	private static boolean isMemberLine(String line) {
		return (line != null && (line.startsWith("    ") || isCommentLine(line)));
	}

	private static boolean isCommentLine(String line) {
		return (line != null && line.startsWith("#"));
	}

	// entries are keyed by obfuscated class names
	private String resolveClassName(String className, boolean isObfuscated) {
		// An unknown source name yields null, which matches no entry, so callers return their
		// inputs.
		return isObfuscated ? className : this.names.get(className);
	}

	private MethodSignature parseSignature(String descriptor) {
		MethodSignature signature = new MethodSignature();
		Type returnType = mapType(Type.getReturnType(descriptor));
		signature.returnType = typeToName(returnType);
		Type[] arguments = Type.getArgumentTypes(descriptor);
		Type[] mappedArguments = new Type[arguments.length];
		StringBuilder argumentsKey = new StringBuilder("(");
		for (int i = 0; i < arguments.length; i++) {
			mappedArguments[i] = mapType(arguments[i]);
			argumentsKey.append(typeToName(mappedArguments[i]));
			if (i < arguments.length - 1)
				argumentsKey.append(",");
		}
		argumentsKey.append(")");
		signature.argumentsKey = argumentsKey.toString();
		// The descriptor is built from the mapped types, so it names source classes.
		signature.descriptor = Type.getMethodDescriptor(returnType, mappedArguments);
		return signature;
	}
}
