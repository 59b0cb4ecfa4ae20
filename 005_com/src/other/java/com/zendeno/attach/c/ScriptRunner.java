/*
 * Runs profiling agent MBean operations named in text commands, read either from a script file or
 * from standard input. Each line is tokenized: the first token names the operation and the rest
 * become Boolean, Integer or String values. The local sleep command runs here. Any other operation
 * is first checked against the MBean's operation metadata by name, parameter count and types, and
 * is invoked only if that check passes. Errors in input are printed to standard error and the next
 * line is processed.
 */
package com.zendeno.attach.c;

import com.welneria.framework.archive.StreamUtils;
import com.welneria.framework.listener.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ReflectionException;

public class ScriptRunner {

	private static final String SLEEP_COMMAND = "sleep";
	private final ObjectInstance objectInstance;
	private final MBeanServerConnection connection;
	private final String scriptFile;

	public static void run(ObjectInstance objectInstance,
			MBeanServerConnection connection, String scriptFileName) throws IOException {
		new ScriptRunner(objectInstance, connection, scriptFileName).processInput();
	}
	
	private ScriptRunner(ObjectInstance objectInstance,
			MBeanServerConnection connection, String scriptFile) {
		this.objectInstance = objectInstance;
		this.connection = connection;
		this.scriptFile = scriptFile;
	}

	/**
	 * A null script file means interactive input. Typed lines are trimmed, and "quit" or "exit"
	 * ends reading, as does the end of input.
	 */
	private void processInput() throws IOException {
		if (scriptFile == null) {
			Scanner scanner = new Scanner(System.in);
			while (scanner.hasNext()) {
				String line = scanner.nextLine().trim();
				if (line.equals("quit") || line.equals("exit"))
					break;
				processLine(line);
			}
		} else {
			for (String line : StreamUtils.readLines(new File(scriptFile))) {
				processLine(line);
			}
		}
	}
	
	/**
	 * Blank lines and lines starting with "#" are comments. Local commands take precedence over
	 * MBean operations of the same name.
	 */
	private void processLine(String line) throws IOException {
		if (line.isEmpty() || line.startsWith("#"))
			return;
		
		List<String> tokens = StringUtil.tokenize(line);
		String operation = tokens.get(0);
		Object[] args = parseArgs(tokens.subList(1, tokens.size()));

		if (executeLocal(operation, args))
			return;
		
		if (!validateOperation(operation, args))
			return;

		invokeOperation(operation, args);
	}

	/**
	 * Returns true for sleep even if its argument is invalid, so a bad sleep line is never passed
	 * on to the MBean. For example, "sleep 3" parses 3 as an Integer and pauses for 3000 ms.
	 */
	private boolean executeLocal(String operation, Object[] args) {
		if (operation.equals(SLEEP_COMMAND)) {
			if (args.length == 1 && typeOf(args[0]) == Integer.TYPE) {
				Integer seconds = (Integer) args[0];
				try {
					Thread.sleep(seconds * 1000);
				} catch (InterruptedException e) {
					// swallow
					e.printStackTrace();
				}
			} else {
				System.err.println("Error: operation \"" + SLEEP_COMMAND + 
						"\" requires 1 parameter of type integer");
			}
			return true;
		} else {
			return false;
		}
	}
	
	private Object[] parseArgs(List<String> args) {
		Object[] result = new Object[args.size()];
		for (int i = 0; i < args.size(); i++) {
			result[i] = parseValue(args.get(i));
		}
		return result;
	}

	/**
	 * Matching of "true" and "false" ignores case, so "TRUE" becomes Boolean true. Only unsigned
	 * digit strings become Integer, so "-1" or "1.5" stay String. A digit string beyond the int
	 * range throws RuntimeException.
	 */
	private Object parseValue(String value) {
		String lowerCaseValue = value.toLowerCase();
		if (lowerCaseValue.equals("true"))
			return true;
		else if (lowerCaseValue.equals("false"))
			return false;
		else if (value.matches("\\d+")) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else {
			return value;
		}
	}
	
	/**
	 * Signature names come from the parsed values: "boolean", "int" or "java.lang.String".
	 */
	private void invokeOperation(String operation, Object... args) throws IOException {
		String[] typeNames = typeNames(args);
		try {
			connection.invoke(objectInstance.getObjectName(), operation, args, typeNames);
		} catch (InstanceNotFoundException e) {
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			throw new RuntimeException(e);
		} catch (ReflectionException e) {
			throw new RuntimeException(e);
		}
	}

	private String[] typeNames(Object[] args) {
		String[] result = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			result[i] = typeOf(args[i]).getName();
		}
		return result;
	}

	/**
	 * The script parser produces boxed values, while the MBean signatures here compare against
	 * primitive names, so Boolean and Integer are mapped to boolean and int.
	 */
	private Class toPrimitive(Class clazz) {
		if (clazz == Boolean.class)
			return Boolean.TYPE;
		else if (clazz == Integer.class)
			return Integer.TYPE;
		else 
			return clazz;
	}
	
	/**
	 * Among the operations with the given name, the first whose parameter count equals the
	 * argument count decides the result. If any of its types differs, an error is printed and
	 * false is returned. If no count matches, the counts seen are listed, and if no operation has
	 * that name it is reported as unsupported.
	 */
	private boolean validateOperation(String operation, Object[] args) throws IOException {
		List<Integer> arity = new ArrayList<Integer>();
		
		try {
			MBeanOperationInfo[] operations = connection.getMBeanInfo(objectInstance.getObjectName()).getOperations();
			for (MBeanOperationInfo mBeanOperationInfo : operations) {
				if (mBeanOperationInfo.getName().equals(operation)) {
					MBeanParameterInfo[] signature = mBeanOperationInfo.getSignature();
					if (signature.length == args.length) {
						for (int i = 0; i < signature.length; i++) {
							MBeanParameterInfo mBeanParameterInfo = signature[i];
							if (!mBeanParameterInfo.getType().equals(typeName(args[i]))) {
								System.err.println("Error: operation \"" + operation + 
										"\" requires a parameter of type " + mBeanParameterInfo.getType() +
										" at position " + i);
								return false;
							}
						}
						return true;
					} else {
						arity.add(signature.length);
					}
				}
			}
		} catch (InstanceNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		} catch (ReflectionException e) {
			throw new RuntimeException(e);
		}

		if (!arity.isEmpty()) {
			Collections.sort(arity);
			System.err.println("Error: operation \"" + operation + 
					"\" requires " + formatCounts(arity) + " parameter" + 
						(arity.size() > 1 ? "s" : ""));
		} else {
			System.err.println("Error: operation \"" + operation + 
					"\" is not supported by the profiling agent");
		}
		
		return false;
	}

	/**
	 * Joins sorted counts such as [1, 2, 3] into "1, 2 or 3"; a single count prints alone.
	 */
	private String formatCounts(List<Integer> arity) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < arity.size(); i++) {
			if (i > 0) {
				if (i == arity.size() - 1) {
					result.append(" or ");
				} else {
					result.append(", ");
				}
			}
			result.append(arity.get(i));
		}
		return result.toString();
	}

	private String typeName(Object arg) {
		return typeOf(arg).getName();
	}

	private Class typeOf(Object arg) {
		return toPrimitive(arg.getClass());
	}
}
