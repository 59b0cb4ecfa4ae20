/*
 * ASM class visitor that attaches a LineNumberVisitor only to the method whose name and descriptor
 * both equal the target. The lineNumbers array is shared with the caller so the result lands
 * there.
 */
package com.zendeno.integrations.eclipse.launch;

import java.util.Objects;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class LineClassVisitor extends ClassVisitor {

    final String methodName;
    final String methodDescriptor;
    final int[] lineNumbers;

    LineClassVisitor(int api, String methodName, String methodDescriptor, int[] lineNumbers) {
        super(api);
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
        this.lineNumbers = lineNumbers;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // Returning null for every other method makes ASM skip that method's body entirely.
        if (Objects.equals(name, methodName) && Objects.equals(descriptor, methodDescriptor)) {
            return new LineNumberVisitor(this, Opcodes.ASM7);
        } else {
            return null;
        }
    }

}
