/*
 * Copies a class compiled against javax.servlet under a new name, with its servlet references
 * pointed at jakarta.servlet. rewriteClassBytes reads the bytes through this visitor, which passes
 * every event on to a ClassWriter. visit records the original name and the renamed name before any
 * method is visited. Each method gets an anonymous visitor that sends type names, owners,
 * descriptors, signatures, catch types and frame entries through rewriteTypeName. References to
 * the class itself therefore follow the rename.
 */
package com.zendeno.agent.probe.servlet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

/**
 * Copies a class compiled against javax.servlet under a name with the _Jakarta suffix,
 * pointing its servlet references to jakarta.servlet.
 */
public class JakartaClassRewriter extends ClassVisitor {
   /**
    * The same text is also appended literally in visit and by ServletProbe when it names variant
    * scripts, so these spellings must stay identical.
    */
   static final String JAKARTA_SUFFIX = "_Jakarta";
   private String originalName;
   private String renamedName;

   /**
    * The writer is built from the reader with flags 0, so maximum stack sizes and stack map frames
    * are not recomputed. Existing frames are copied as they are visited, which is why visitFrame
    * must rewrite their type entries itself.
    */
   public static byte[] rewriteClassBytes(byte[] classBytes) {
      ClassReader reader = new ClassReader(classBytes);
      ClassWriter writer = new ClassWriter(reader, 0);
      reader.accept(new JakartaClassRewriter(writer), 0);
      return writer.toByteArray();
   }

   public JakartaClassRewriter(ClassVisitor visitor) {
      super(589824, visitor);
   }

   @Override
   public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      // rewriteTypeName depends on both names, and ASM calls visit before any visitMethod, so they
      // are always set when a method is rewritten.
      this.originalName = name;
      this.renamedName = name + "_Jakarta";
      super.visit(version, access, this.renamedName, signature, superName, interfaces);
   }

   @Override
   public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      // The descriptor and generic signature are rewritten; the names of thrown exceptions pass
      // through unchanged.
      MethodVisitor visitor = super.visitMethod(access, name, this.rewriteTypeName(descriptor), this.rewriteTypeName(signature), exceptions);
      return new MethodVisitor(589824, visitor) {
         @Override
         public void visitTypeInsn(int opcode, String type) {
            super.visitTypeInsn(opcode, JakartaClassRewriter.this.rewriteTypeName(type));
         }

         @Override
         public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            super.visitMethodInsn(opcode, JakartaClassRewriter.this.rewriteTypeName(owner), name, JakartaClassRewriter.this.rewriteTypeName(descriptor), isInterface);
         }

         @Override
         public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            super.visitFieldInsn(opcode, JakartaClassRewriter.this.rewriteTypeName(owner), name, JakartaClassRewriter.this.rewriteTypeName(descriptor));
         }

         @Override
         public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
            super.visitMultiANewArrayInsn(JakartaClassRewriter.this.rewriteTypeName(descriptor), numDimensions);
         }

         @Override
         public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
            super.visitLocalVariable(name, JakartaClassRewriter.this.rewriteTypeName(descriptor), JakartaClassRewriter.this.rewriteTypeName(signature), start, end, index);
         }

         @Override
         public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            super.visitTryCatchBlock(start, end, handler, JakartaClassRewriter.this.rewriteTypeName(type));
         }

         @Override
         public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
            // Frame entries that name a class must match the renamed types, or the copied frames
            // would disagree with the rewritten descriptors.
            super.visitFrame(type, numLocal, JakartaClassRewriter.this.rewriteFrameTypes(local), numStack, JakartaClassRewriter.this.rewriteFrameTypes(stack));
         }
      };
   }

   /**
    * Returns a new array rather than changing the one ASM passed in. Only String entries are
    * rewritten; other entries such as Integer constants or Label objects are copied as they are. A
    * null array stays null.
    */
   private Object[] rewriteFrameTypes(Object[] types) {
      if (types == null) {
         return null;
      } else {
         Object[] result = new Object[types.length];

         for(int i = 0; i < result.length; ++i) {
            Object type = types[i];
            if (type instanceof String) {
               result[i] = this.rewriteTypeName((String)type);
            } else {
               result[i] = type;
            }
         }

         return result;
      }
   }

   /**
    * Example: "(Ljavax/servlet/http/HttpServletRequest;)V" becomes
    * "(Ljakarta/servlet/http/HttpServletRequest;)V", and "a/b/Script" becomes "a/b/Script_Jakarta"
    * when that is the visited class. Any occurrence of the original name inside a longer name is
    * replaced as well.
    */
   private String rewriteTypeName(String name) {
      return name == null ? null : name.replace("javax/servlet/", "jakarta/servlet/").replace(this.originalName, this.renamedName);
   }
}
