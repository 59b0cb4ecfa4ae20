package com.zendeno.core.protocol.messages.filter;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.query.LiveExpressionOptions;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the agent evaluate a compiled filter expression on the path ends. The expression names the
 * script class; its class file and those of its inner classes are read from the context directory
 * and sent along, each preceded by true, with false at the end. Once the expression was evaluated
 * in an earlier batch the agent has the classes already, and none are sent. The options are only
 * handed on; no setting is read from them yet.
 */
public class ExpressionFilter extends ResultSink {
    private static final String CLASS_EXTENSION = ".class";
    private final List<String> names = new ArrayList<>();
    private final List<byte[]> contents = new ArrayList<>();

    public static ExpressionFilter create(String expression, File context, LiveExpressionOptions settings, boolean evaluated) throws IOException {
        ExpressionFilter filter = new ExpressionFilter();
        if (!evaluated) {
            String className = expression.substring(expression.lastIndexOf('.') + 1);
            String packagePrefix = expression.substring(0, expression.length() - className.length());
            filter.readClassFile(packagePrefix, className, context);
            File[] files = context.listFiles();
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (fileName.startsWith(className + "$") && fileName.endsWith(CLASS_EXTENSION)) {
                        filter.readClassFile(packagePrefix, fileName.substring(0, fileName.length() - CLASS_EXTENSION.length()), context);
                    }
                }
            }
        }
        return filter;
    }

    private void readClassFile(String packagePrefix, String className, File directory) throws IOException {
        File file = new File(directory, className + CLASS_EXTENSION);
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        names.add(packagePrefix + className);
        contents.add(bytes);
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        for (int i = 0; i < names.size(); i++) {
            out.writeBoolean(true);
            out.writeUTF(names.get(i));
            out.writeInt(contents.get(i).length);
            out.write(contents.get(i));
        }
        out.writeBoolean(false);
    }
}
