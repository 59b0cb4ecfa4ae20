// Stand-in for the jclasslib library's bytecode view (not served): only the members this project calls.
package org.gjt.jclasslib.browser;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/** Turns a Code attribute's bytecode into one line per instruction, with operands resolved. */
final class ByteCodeDisassembler {

    private static final String[] MNEMONICS = (
            "nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5 lconst_0 lconst_1 "
            + "fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush sipush ldc ldc_w ldc2_w iload lload fload dload aload "
            + "iload_0 iload_1 iload_2 iload_3 lload_0 lload_1 lload_2 lload_3 fload_0 fload_1 fload_2 fload_3 "
            + "dload_0 dload_1 dload_2 dload_3 aload_0 aload_1 aload_2 aload_3 "
            + "iaload laload faload daload aaload baload caload saload istore lstore fstore dstore astore "
            + "istore_0 istore_1 istore_2 istore_3 lstore_0 lstore_1 lstore_2 lstore_3 fstore_0 fstore_1 fstore_2 fstore_3 "
            + "dstore_0 dstore_1 dstore_2 dstore_3 astore_0 astore_1 astore_2 astore_3 "
            + "iastore lastore fastore dastore aastore bastore castore sastore "
            + "pop pop2 dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap "
            + "iadd ladd fadd dadd isub lsub fsub dsub imul lmul fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem "
            + "ineg lneg fneg dneg ishl lshl ishr lshr iushr lushr iand land ior lor ixor lxor iinc "
            + "i2l i2f i2d l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl dcmpg "
            + "ifeq ifne iflt ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt if_icmple "
            + "if_acmpeq if_acmpne goto jsr ret tableswitch lookupswitch ireturn lreturn freturn dreturn areturn return "
            + "getstatic putstatic getfield putfield invokevirtual invokespecial invokestatic invokeinterface invokedynamic "
            + "new newarray anewarray arraylength athrow checkcast instanceof monitorenter monitorexit wide "
            + "multianewarray ifnull ifnonnull goto_w jsr_w").split(" ");

    private static final String[] ARRAY_TYPES = {
            null, null, null, null, "boolean", "char", "float", "double", "byte", "short", "int", "long"};

    private ByteCodeDisassembler() {
    }

    static String disassemble(byte[] code, ClassFile classFile) {
        StringBuilder out = new StringBuilder();
        int pc = 0;
        try {
            while (pc < code.length) {
                int start = pc;
                int opcode = u1(code, pc++);
                boolean wide = false;
                if (opcode == 0xc4) { // wide: the next instruction has two-byte operands
                    wide = true;
                    opcode = u1(code, pc++);
                }
                out.append(String.format("%5d %s", start, mnemonic(opcode, wide)));
                switch (opcode) {
                    case 0x10 -> out.append(' ').append((byte) code[pc++]);
                    case 0x11 -> {
                        out.append(' ').append(s2(code, pc));
                        pc += 2;
                    }
                    case 0x12 -> out.append(constant(classFile, u1(code, pc++)));
                    case 0x13, 0x14, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xbb, 0xbd, 0xc0, 0xc1 -> {
                        out.append(constant(classFile, u2(code, pc)));
                        pc += 2;
                    }
                    case 0xb9 -> {
                        out.append(constant(classFile, u2(code, pc))).append(" count ").append(u1(code, pc + 2));
                        pc += 4;
                    }
                    case 0xba -> {
                        out.append(constant(classFile, u2(code, pc)));
                        pc += 4;
                    }
                    case 0xc5 -> {
                        out.append(constant(classFile, u2(code, pc))).append(" dim ").append(u1(code, pc + 2));
                        pc += 3;
                    }
                    case 0x15, 0x16, 0x17, 0x18, 0x19, 0x36, 0x37, 0x38, 0x39, 0x3a, 0xa9 -> {
                        out.append(' ').append(wide ? u2(code, pc) : u1(code, pc));
                        pc += wide ? 2 : 1;
                    }
                    case 0x84 -> {
                        if (wide) {
                            out.append(' ').append(u2(code, pc)).append(" by ").append(s2(code, pc + 2));
                            pc += 4;
                        } else {
                            out.append(' ').append(u1(code, pc)).append(" by ").append((byte) code[pc + 1]);
                            pc += 2;
                        }
                    }
                    case 0x99, 0x9a, 0x9b, 0x9c, 0x9d, 0x9e, 0x9f, 0xa0, 0xa1, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6,
                         0xa7, 0xa8, 0xc6, 0xc7 -> {
                        out.append(' ').append(start + s2(code, pc));
                        pc += 2;
                    }
                    case 0xc8, 0xc9 -> {
                        out.append(' ').append(start + s4(code, pc));
                        pc += 4;
                    }
                    case 0xbc -> {
                        int type = u1(code, pc++);
                        out.append(' ').append(type < ARRAY_TYPES.length && ARRAY_TYPES[type] != null ? ARRAY_TYPES[type] : "?" + type);
                    }
                    case 0xaa -> {
                        pc = (pc + 3) & ~3; // operands start at a multiple of four
                        int defaultOffset = s4(code, pc);
                        int low = s4(code, pc + 4);
                        int high = s4(code, pc + 8);
                        pc += 12;
                        out.append(' ').append(low).append(" to ").append(high);
                        for (int key = low; key <= high; key++) {
                            out.append(String.format("%n\t%d: %d", key, start + s4(code, pc)));
                            pc += 4;
                        }
                        out.append(String.format("%n\tdefault: %d", start + defaultOffset));
                    }
                    case 0xab -> {
                        pc = (pc + 3) & ~3;
                        int defaultOffset = s4(code, pc);
                        int pairs = s4(code, pc + 4);
                        pc += 8;
                        out.append(' ').append(pairs);
                        for (int i = 0; i < pairs; i++) {
                            out.append(String.format("%n\t%d: %d", s4(code, pc), start + s4(code, pc + 4)));
                            pc += 8;
                        }
                        out.append(String.format("%n\tdefault: %d", start + defaultOffset));
                    }
                    default -> {
                        // no operands
                    }
                }
                out.append(System.lineSeparator());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out.append("<the code ends inside an instruction>").append(System.lineSeparator());
        }
        return out.toString();
    }

    private static String mnemonic(int opcode, boolean wide) {
        String name = opcode < MNEMONICS.length ? MNEMONICS[opcode]
                : opcode == 0xca ? "breakpoint" : opcode == 0xfe ? "impdep1" : opcode == 0xff ? "impdep2" : "<invalid " + opcode + ">";
        return wide ? "wide " + name : name;
    }

    private static String constant(ClassFile classFile, int index) {
        try {
            return " #" + index + " <" + classFile.getConstantPoolEntryName(index) + ">";
        } catch (InvalidByteCodeException e) {
            return " #" + index + " <invalid>";
        }
    }

    private static int u1(byte[] code, int pc) {
        return code[pc] & 0xFF;
    }

    private static int u2(byte[] code, int pc) {
        return ((code[pc] & 0xFF) << 8) | (code[pc + 1] & 0xFF);
    }

    private static int s2(byte[] code, int pc) {
        return (short) u2(code, pc);
    }

    private static int s4(byte[] code, int pc) {
        return (u2(code, pc) << 16) | u2(code, pc + 2);
    }
}
