/*
 * Rewrites a compiled class so that it targets the jakarta servlet API. The class is renamed with
 * a suffix, and type references inside its methods are moved from the javax servlet packages to
 * the jakarta ones. The static transform method reads the bytes, runs them through this visitor
 * and writes the result. The visit callback must run before any method is visited, because it
 * records the names that every later renaming step uses.
 */
package com.zendeno.agent.probe.servlet.request;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

public class JakartaClassTransformer extends ClassVisitor {
    /**
     * Appended to the class's internal name, so "com/x/Script" becomes "com/x/Script_Jakarta";
     * ServletProbe appends the same suffix to build the renamed script names it loads.
     */
    final static String JAKARTA_SUFFIX = "_Jakarta";
    private String originalName;
    private String renamedName;

    public static byte[] transform(byte[] replacement) {
        ClassReader cr = new ClassReader(replacement);
        // Flag 0 asks ASM to compute neither frames nor max stack sizes, so the existing stack map
        // frames are kept as they are; that is why visitFrame below has to rename their type
        // entries too.
        ClassWriter cw = new ClassWriter(cr, 0);
        cr.accept(new JakartaClassTransformer(cw), 0);
        return cw.toByteArray();
    }

    public JakartaClassTransformer(ClassVisitor classVisitor) {
        // ASM API version 9
        super(589824, classVisitor);
    }

    @Override
    public void visit(int version, int access, String name, String signature,
                      String superName, String[] interfaces) {
        // Both names are stored here because renameReferences runs later, for every method, and
        // needs them.
        originalName = name;
        renamedName = name + JAKARTA_SUFFIX;
        // Only the class's own name changes; superName and interfaces are passed on as they are.
        super.visit(version, access, renamedName, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exceptions) {
        // The method descriptor and generic signature are rewritten, so a parameter declared as
        // javax/servlet/... comes out as jakarta/servlet/....
        MethodVisitor mv = super.visitMethod(access, name,
                renameReferences(desc), renameReferences(signature), exceptions);
        // ASM API version 9
        return new MethodVisitor(589824, mv) {
            @Override
            public void visitTypeInsn(int opcode, String type) {
                super.visitTypeInsn(opcode, renameReferences(type));
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name,
                                        String desc, boolean itf) {
                super.visitMethodInsn(opcode, renameReferences(owner), name,
                        renameReferences(desc), itf);
            }

            @Override
            public void visitFieldInsn(int opcode, String owner, String name,
                          String desc) {
                super.visitFieldInsn(opcode, renameReferences(owner), name,
                        renameReferences(desc));
            }

            @Override
            public void visitMultiANewArrayInsn(String desc, int dims) {
                super.visitMultiANewArrayInsn(renameReferences(desc), dims);
            }

            @Override
            public void visitLocalVariable(String name, String desc, String signature, Label start,
                                           Label end, int index) {
                super.visitLocalVariable(name, renameReferences(desc), renameReferences(signature), start, end, index);
            }

            @Override
            public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                super.visitTryCatchBlock(start, end, handler, renameReferences(type));
            }

            @Override
            public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
                // Frame entries are either internal-name Strings or non-String markers such as
                // primitive type constants and Labels; renameTypes only touches the Strings.
                super.visitFrame(type, nLocal, renameTypes(local), nStack, renameTypes(stack));
            }

        };
    }

    /**
     * Returns a new array and leaves the input alone; null stays null, which happens for frames
     * that carry no local or stack entries.
     */
    private Object[] renameTypes(Object[] types) {
        if (types == null) {
            return null;
        }
        Object[] renamed = new Object[types.length];
        for (int i = 0; i < renamed.length; ++i) {
            Object type = types[i];
            if (type instanceof String) {
                renamed[i] = renameReferences((String) type);
            } else {
                renamed[i] = type;
            }
        }
        return renamed;
    }

    private String renameReferences(String text) {
        if (text == null) {
            return null;
        }
        // Does two plain substring replacements: the javax servlet prefix first, then the original
        // class name. For example "(Ljavax/servlet/ServletRequest;)V" becomes
        // "(Ljakarta/servlet/ServletRequest;)V".
        return text.replace("javax/servlet/", "jakarta/servlet/").replace(originalName, renamedName);
    }
}
