/*
 * Loads compiled class files from a directory and writes them after the CollectionRequest entries
 * as a run of records, each led by true, with a single false at the end. readClasses collects the
 * named class and every file named after it with a '$'. readClass turns each file into a
 * ClassFile2 holding the package-qualified name and the raw bytes. writeClasses is shared with
 * ClassBundleRequest.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClassFilesRequest extends CollectionRequest {
    private static final String CLASS_SUFFIX = ".class";

    private List<ClassFile2> classes;

    public static ClassFilesRequest create(File directory, String aPackage, String className, boolean includeIgnoredClasses) throws IOException {
        // When includeIgnoredClasses is true no file is read and classes stays null, so write
        // emits only the entries and the closing false.
        if (includeIgnoredClasses) return new ClassFilesRequest();
        List<ClassFile2> classes = readClasses(directory, aPackage, className);
        return new ClassFilesRequest(classes);
    }

    private ClassFilesRequest() {
    }

    private ClassFilesRequest(List<ClassFile2> classes) {
        this.classes = classes;
    }

    @Override
    public void read(AgentDataInput dataInput, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput dataOutput, int id) throws IOException {
        super.write(dataOutput, id);
        writeClasses(dataOutput, classes);
    }

    /**
     * Each class is written as true, the UTF name, the byte length as an int, then the bytes. For
     * example, two classes of 10 and 20 bytes give true, name, 10, bytes, true, name, 20, bytes,
     * false. A null list still writes the closing false.
     */
    static void writeClasses(AgentDataOutput dataOutput, List<ClassFile2> classes) throws IOException {
        if (classes != null) {
            for (ClassFile2 classFile : classes) {
                dataOutput.writeBoolean(true);
                dataOutput.writeUTF(classFile.getName());
                dataOutput.writeInt(classFile.getBytes().length);
                dataOutput.write(classFile.getBytes());
            }
        }
        dataOutput.writeBoolean(false);
    }

    // reads the class and its nested classes from the directory
    static List<ClassFile2> readClasses(File directory, String aPackage, final String className) throws IOException {
        List<ClassFile2> result = new ArrayList<ClassFile2>();

        // The named class goes in first, so it leads the list; if its file is missing, the
        // IOException ends the call before any nested class is looked at.
        readClass(result, aPackage, className, directory);

        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();

                // For className Foo this matches Foo$1.class and Foo$Inner$Deep.class, which are
                // stripped to Foo$1 and Foo$Inner$Deep. Their order follows listFiles, which does
                // not sort.
                if (fileName.startsWith(className + "$") && fileName.endsWith(CLASS_SUFFIX)) {
                    readClass(result, aPackage, fileName.substring(0, fileName.length() - CLASS_SUFFIX.length()), directory);
                }
            }
        }

        return result;
    }

    private static void readClass(List<ClassFile2> result, String aPackage, String className, File directory) throws IOException {
        File classFile = new File(directory, className + CLASS_SUFFIX);

        DataInputStream in = new DataInputStream(new FileInputStream(classFile));
        byte[] data = new byte[(int) classFile.length()];
        in.readFully(data);
        in.close();

        result.add(new ClassFile2(aPackage + "." + className, data));
    }

    public static class ClassFile2 {
        private String name;
        private byte[] bytes;

        private ClassFile2(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }

        public String getName() {
            return this.name;
        }

        public byte[] getBytes() {
            return this.bytes;
        }
    }

}
