/*
 * Loads a class's .class file and its nested "$" class files from one directory, and sends their
 * bytes after a list of M entries. The file constructor reads every file into memory at once, so
 * write does no file I/O. write sends the entry count and each entry. Each class file then goes
 * out as a true marker, qualified name, byte length and bytes, and a final false ends the list.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClassBundleMessage implements CommandArgs {

    private static class ClassFile {

        private String name;
        private byte[] bytes;

        private ClassFile(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }

        public String getName() {
            return name;
        }

        public byte[] getBytes() {
            return bytes;
        }
        
    }

    /**
     * Starts empty in both constructors, so write always has a list to count, even if addEntry was
     * never called.
     */
    private List<com.zendeno.core.comm.C.M> entries = new ArrayList<com.zendeno.core.comm.C.M>();
    private List<ClassFile> classFiles;

    private static final String CLASS_SUFFIX = ".class";

    /**
     * The named class is added first. Nested classes follow in the order listFiles returns them,
     * and File.listFiles gives no order.
     */
    public ClassBundleMessage(File dir, String packageName, String className) throws IOException {
        classFiles = new ArrayList<ClassFile>();
        addClassFile(classFiles, packageName, className, dir);
        File[] contents = dir.listFiles();
        for (File file : contents) {
            String name = file.getName();
            // The "$" prefix keeps FooBar$1.class from matching className Foo, while Foo$1.class
            // and Foo$Inner$2.class both match.
            if (name.startsWith(className + "$") && name.endsWith(CLASS_SUFFIX)) {
                // Removes the 6-character ".class" suffix, so "Foo$Inner.class" (15 characters)
                // becomes "Foo$Inner" and addClassFile adds the suffix back to open it.
                addClassFile(classFiles, packageName, name.substring(0,
                        name.length() - CLASS_SUFFIX.length()), dir);
            }
        }
    }

    /**
     * classFiles stays null here, so write writes only the entries and the terminating false.
     */
    public ClassBundleMessage() {

    }

    public void addEntry(long id, boolean flag) {
        entries.add(new com.zendeno.core.comm.C.M(id, flag));
    }

    public List<com.zendeno.core.comm.C.M> getEntries() {
        return entries;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(CommandWriter dataOutput) throws IOException {
        dataOutput.writeInt(entries.size());
        for (com.zendeno.core.comm.C.M entry : entries) {
            entry.write(dataOutput);
        }

        if (classFiles != null) {
            for (ClassFile classFile : classFiles) {
                // The true marker comes before each class, so a reader loops until it meets the
                // trailing false and no count is needed.
                dataOutput.writeBoolean(true);
                dataOutput.writeUTF(classFile.getName());
                dataOutput.writeInt(classFile.getBytes().length);
                dataOutput.write(classFile.getBytes());
            }
        }
        dataOutput.writeBoolean(false);

    }

    /**
     * Reads the whole file into an array sized from File.length(). readFully throws EOFException
     * if fewer bytes are available. The stored name joins package and class, so "p.q" and
     * "Foo$Inner" give "p.q.Foo$Inner".
     */
    private static void addClassFile(List<ClassFile> classFiles, String packageName,
            String className, File dir) throws IOException {
        File file = new File(dir, className + ".class");
        DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
        byte[] classBytes = new byte[(int) file.length()];
        dataInputStream.readFully(classBytes);
        dataInputStream.close();
        classFiles.add(new ClassFile(packageName + "." + className, classBytes));
    }

    

}
