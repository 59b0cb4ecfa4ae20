/*
 * Write-only message that carries flag entries and, when built from a directory, the bytes of a
 * class and its nested classes. The directory constructor reads ClassName.class and each
 * ClassName$*.class, qualifying the names with the package. write emits the entry count and each
 * LongFlagCommand, then one true-prefixed record per class file, and ends with false. The
 * no-argument constructor leaves classFiles null, so only the entries and the terminator are
 * written.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.command.LongFlagCommand;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassFilesMessage implements Message {
    private List entries = new ArrayList();
    private List classFiles;
    private final static String CLASS_EXTENSION = ".class";

    public ClassFilesMessage(File directory, String packageName, String className) throws IOException {
        classFiles = new ArrayList();
        // The outer class is read first, so it always heads the list. Nested classes follow in the
        // order listFiles returns them.
        readClassFile(classFiles, packageName, className, directory);
        // Inner classes are stored as ClassName$*.class next to the outer class
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String fileName = file.getName();
            // Example: for className Outer, Outer$Inner.class matches and is stored as
            // packageName.Outer$Inner.
            if (fileName.startsWith(className + "$") && fileName.endsWith(CLASS_EXTENSION)) {
                String fileClassName = fileName.substring(0, fileName.length() - CLASS_EXTENSION.length());
                readClassFile(classFiles, packageName, fileClassName, directory);
            }
        }
    }

    public ClassFilesMessage() {
    }

    public void addEntry(long l, boolean b) {
        entries.add(new LongFlagCommand(l, b));
    }

    public List getEntries() {
        return entries;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        // Entries go out before any class files, each in its own section.
        out.writeInt(entries.size());
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            LongFlagCommand longFlagCommand = (LongFlagCommand) iterator.next();
            longFlagCommand.write(out, version);
        }

        if (classFiles != null) {
            for (Iterator iterator = classFiles.iterator(); iterator.hasNext();) {
                ClassFileEntry entry = (ClassFileEntry) iterator.next();
                out.writeBoolean(true);
                out.writeUTF(entry.getName());
                out.writeInt(entry.getBytes().length);
                out.write(entry.getBytes());
            }
        }
        // The terminator is written even when there are no class files, so a reader can always
        // stop on false.
        out.writeBoolean(false);

    }

    private static void readClassFile(List list, String packageName, String className, File directory)
            throws IOException {
        File file;
        file = new File(directory, className + CLASS_EXTENSION);
        DataInputStream ds = new DataInputStream(new FileInputStream(file));
        // The buffer is sized from the file length. readFully throws EOFException if the file
        // yields fewer bytes.
        byte[] bytes = new byte[(int) file.length()];
        ds.readFully(bytes);
        ds.close();
        list.add(new ClassFileEntry(packageName + "." + className, bytes));
    }
}
