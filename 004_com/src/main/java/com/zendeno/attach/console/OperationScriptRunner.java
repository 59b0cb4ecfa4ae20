/*
 * Executes controller bean operations from a script, one command per line, read either from a file
 * or from standard input. Each line is split into a command name and arguments, and the arguments
 * are turned into Boolean, Integer or String values. The sleep command is handled locally. Any
 * other command is checked against the bean's MBeanInfo for a matching name, parameter count and
 * parameter types before it is invoked; a failed check prints an error to standard error and the
 * script continues with the next line.
 */
package com.zendeno.attach.console;

import com.welneria.framework.io.StreamUtil;
import com.welneria.framework.listener.TextUtils;

import java.io.FileInputStream;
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

public class OperationScriptRunner {
    private static final String SLEEP = "sleep";

    /**
     * Runs the operation script.
     *
     * @param instance   the controller bean
     * @param connection the server connection
     * @param scriptFile the script file or null to read from standard input
     */
    public static void run(ObjectInstance instance, MBeanServerConnection connection, String scriptFile)
            throws IOException {
        new OperationScriptRunner(instance, connection, scriptFile).processInput();
    }

    private final ObjectInstance agent;
    private final MBeanServerConnection connection;
    private final String scriptFile;

    private OperationScriptRunner(ObjectInstance agent, MBeanServerConnection connection, String scriptFile) {
        this.agent = agent;
        this.connection = connection;
        this.scriptFile = scriptFile;
    }

    private void processInput() throws IOException {
        if (scriptFile == null) {
            // Only interactive input is trimmed and can be ended early by quit or exit. A file is
            // run to its last line, with each line used as read.
            Scanner s = new Scanner(System.in);
            while (s.hasNext()) {
                String line = s.nextLine().trim();
                if (line.equals("quit") || line.equals("exit")) {
                    break;
                }
                processLine(line);
            }
        } else {
            for (String line : StreamUtil.readLines(new FileInputStream(scriptFile))) {
                processLine(line);
            }
        }
    }

    private void processLine(String line) throws IOException {
        // An empty line, or one starting with #, is skipped.
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        List<String> parts = TextUtils.split2(line);
        String commandName = parts.get(0);
        // Everything after the first part is parsed into typed arguments.
        Object[] args = parseArguments(parts.subList(1, parts.size()));
        if (!handleBuiltin(commandName, args)) {
            if (validateOperation(commandName, args)) {
                invokeOperation(commandName, args);
            }
        }
    }

    /**
     * Returns true whenever the command is sleep, whether or not its argument is valid, so sleep
     * is never sent to the bean; "sleep 5" pauses for five seconds.
     */
    private boolean handleBuiltin(String commandName, Object[] args) {
        if (commandName.equals(SLEEP)) {
            if (args.length == 1 && classOf(args[0]) == int.class) {
                Integer sleeptime = (Integer)args[0];
                try {
                    Thread.sleep(sleeptime * 1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                System.err.println("Error: operation \"sleep\" requires 1 parameter of type integer");
            }
            return true;
        }
        return false;
    }

    private Object[] parseArguments(List<String> argStrings) {
        Object[] args = new Object[argStrings.size()];
        for (int i = 0; i < argStrings.size(); i++) {
            args[i] = parseValue(argStrings.get(i));
        }
        return args;
    }

    /**
     * Case-insensitive true and false become Booleans and a run of digits becomes an Integer;
     * anything else, such as -5 or 2.5, stays a String. Digits too large for an int fail with a
     * RuntimeException that ends the run.
     */
    private Object parseValue(String value) {
        String lower = value.toLowerCase();
        if (lower.equals("true")) {
            return true;
        } else if (lower.equals("false")) {
            return false;
        } else if (value.matches("\\d+")) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            return value;
        }
    }

    /**
     * The signature is derived from the argument values in the same way as the checks in
     * validateOperation. JMX errors are rethrown unchecked, while IOException passes through.
     */
    private void invokeOperation(String operationName, Object... arguments) throws IOException {
        String[] signature = typeNames(arguments);
        try {
            connection.invoke(agent.getObjectName(), operationName, arguments, signature);
        } catch (InstanceNotFoundException e) {
            throw new RuntimeException(e);
        } catch (MBeanException e) {
            throw new RuntimeException(e);
        } catch (ReflectionException e) {
            throw new RuntimeException(e);
        }
    }

    private String[] typeNames(Object[] arguments) {
        String[] result = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            result[i] = classOf(arguments[i]).getName();
        }
        return result;
    }

    /**
     * Boolean and Integer map to their primitive classes, so their names are boolean and int, as a
     * bean declares primitive parameters; other classes, such as String, are kept.
     */
    private Class unboxType(Class wrapperType) {
        if (wrapperType == Boolean.class) {
            return boolean.class;
        } else if (wrapperType == Integer.class) {
            return int.class;
        } else {
            return wrapperType;
        }
    }

    /**
     * Overloads are scanned in MBeanInfo order, and the first one with as many parameters as
     * arguments decides: a type mismatch at any position prints an error and fails, otherwise the
     * call is valid. The parameter counts of overloads that do not match are collected for the
     * error message.
     */
    private boolean validateOperation(String operationName, Object[] args) throws IOException {
        List<Integer> lengths = new ArrayList<Integer>();
        try {
            for (MBeanOperationInfo info : connection.getMBeanInfo(agent.getObjectName()).getOperations()) {
                if (info.getName().equals(operationName)) {
                    MBeanParameterInfo[] signature = info.getSignature();
                    int length = signature.length;
                    if (length == args.length) {
                        for (int i = 0; i < signature.length; i++) {
                            MBeanParameterInfo param = signature[i];
                            // Compared by type name, so for a parameter declared int the argument
                            // 3 passes, while "abc" fails as java.lang.String.
                            if (!param.getType().equals(typeNameOf(args[i]))) {
                                System.err.println("Error: operation \"" + operationName
                                        + "\" requires a parameter of type " + param.getType() + " at position " + i);
                                return false;
                            }
                        }
                        return true;
                    } else {
                        lengths.add(length);
                    }
                }
            }
        } catch (InstanceNotFoundException ex) {
            throw new RuntimeException(ex);
        } catch (IntrospectionException ex) {
            throw new RuntimeException(ex);
        } catch (ReflectionException ex) {
            throw new RuntimeException(ex);
        }

        // Non-empty counts mean the name exists with other arities; for example, overloads with 2
        // and 0 parameters print "requires 0 or 2 parameters" for a one-argument call. No counts
        // means there is no operation of that name.
        if (!lengths.isEmpty()) {
            Collections.sort(lengths);
            System.err.println("Error: operation \"" + operationName + "\" requires " + describeArity(lengths)
                    + " parameter" + (lengths.size() > 1 ? "s" : ""));
        } else {
            System.err.println("Error: operation \"" + operationName + "\" is not supported by the profiling agent");
        }
        return false;
    }

    /**
     * Joins the counts with commas and a final "or": [1, 2, 3] gives "1, 2 or 3", and a single
     * count is printed alone.
     */
    private String describeArity(List<Integer> lengths) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < lengths.size(); i++) {
            if (i > 0) {
                if (i == lengths.size() - 1) {
                    result.append(" or ");
                } else {
                    result.append(", ");
                }
            }
            result.append(lengths.get(i));
        }
        return result.toString();
    }

    private String typeNameOf(Object argument) {
        return classOf(argument).getName();
    }

    /**
     * The argument is never null here, since parseValue only produces Boolean, Integer or String
     * values.
     */
    private Class classOf(Object argument) {
        return unboxType(argument.getClass());
    }
}
