/*
 * Reads a compiled class file with ASM and returns the first line number recorded for one method,
 * or -1.
 */
package com.zendeno.integrations.eclipse.launch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

public class LineLocator {

    public static int findLine(File classFile, final String methodName, final String methodSignature) {
        try {
            if (!classFile.isFile()) {
                return -1;
            }
            // One-element array so the visitors can write the result; it stays -1 if the method is
            // absent or has no line table.
            final int[] lines = new int[]{ -1 };
            try (InputStream in = new BufferedInputStream(new FileInputStream(classFile))) {
                ClassReader classReader = new ClassReader(in);
                // Stack map frames are skipped because only line entries are read.
                classReader.accept(new LineClassVisitor(Opcodes.ASM7, methodName, methodSignature, lines), ClassReader.SKIP_FRAMES);
            }
            return lines[0];
        } catch (Throwable t) {
            return -1;
        }
    }

}
