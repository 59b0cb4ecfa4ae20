/*
 * Reads a compiled class and its nested classes from one directory and writes them after the
 * inherited entry list. load reads ClassName.class plus every ClassName$*.class beside it, naming
 * each one packageName + "." + file stem. write emits the entry list, then for each class a true
 * marker, its name, its byte length and its bytes. It ends with a single false marker, so a reader
 * can loop until it reads false.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassFilesBundleMessage extends AbstractListMessage {
    private List classes;
    private final static String CLASS_EXTENSION = ".class";

    public static ClassFilesBundleMessage load(File directory, String packageName, String className,
            boolean warnAboutMissingClassFiles) throws IOException {
        // When this flag is set, no files are read, and the message carries only the entry list
        // and the false terminator.
        if (warnAboutMissingClassFiles) {
            return new ClassFilesBundleMessage();
        }

        ArrayList classes = new ArrayList();
        readClassFile(classes, packageName, className, directory);
        // Inner classes are stored as ClassName$*.class next to the outer class
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String fileName = file.getName();
            // Example: for className Outer, the files Outer$1.class and Outer$Inner.class match
            // and become Outer$1 and Outer$Inner. Outer.class does not match here, so it is read
            // only once, above.
            if (fileName.startsWith(className + "$") && fileName.endsWith(CLASS_EXTENSION)) {
                String fileClassName = fileName.substring(0, fileName.length() - CLASS_EXTENSION.length());
                readClassFile(classes, packageName, fileClassName, directory);
            }
        }
        return new ClassFilesBundleMessage(classes);
    }

    private static void readClassFile(List list, String packageName, String className, File directory)
            throws IOException {
        File file = new File(directory, className + CLASS_EXTENSION);
        DataInputStream ds = new DataInputStream(new FileInputStream(file));
        // The buffer is sized from the file length. readFully throws EOFException if fewer bytes
        // arrive.
        byte[] bytes = new byte[(int) file.length()];
        ds.readFully(bytes);
        ds.close();
        list.add(new ClassFileContent(packageName + "." + className, bytes));
    }

    private ClassFilesBundleMessage() {
    }

    private ClassFilesBundleMessage(List classes) {
        this.classes = classes;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        super.write(out, version);
        // classes is null only when the private no-argument constructor was used.
        if (classes != null) {
            for (Iterator iterator = classes.iterator(); iterator.hasNext();) {
                ClassFileContent classFileContent = (ClassFileContent) iterator.next();
                out.writeBoolean(true);
                out.writeUTF(classFileContent.getName());
                out.writeInt(classFileContent.getBytes().length);
                out.write(classFileContent.getBytes());
            }
        }
        out.writeBoolean(false);
    }
}
