/*
 * Produces the two byte arrays that a Windows attach enqueues into a target process: a command
 * block and a code block. When the requested bitness matches this JVM, NativeAttach builds them
 * in-process. Otherwise a helper executable from the native library directory is started, receives
 * the pipe name and arguments on stdin, and returns both arrays on stdout. Every integer on that
 * helper channel is four-byte little-endian, and strings and arrays carry a length prefix.
 */
package com.zendeno.attach.process;

import com.zendeno.agent.a.EncodingUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AttachCommand {
    /**
     * Any value other than "32", including a missing property, counts as 64-bit.
     */
    public static final boolean is32Bit = "32".equals(System.getProperty("sun.arch.data.model"));
    public static final boolean is64Bit = !is32Bit;
    final byte[] result;
    final byte[] code;

    public static AttachCommand create(String pipeName, String[] args, boolean smartAttach) throws IOException {
        // smartAttach is compared to this JVM's own bitness, and a mismatch routes the build
        // through the helper.
        boolean sameBitness = smartAttach == is64Bit;
        if (!sameBitness) {
            File libDir = NativeLibs.libDir(smartAttach);
            if (libDir == null) {
                throw new IOException("UNEXPECTED: could not find native lib dir to attach to process with " +
                        "different bitness");
            }
            File helperExe = new File(libDir, "jpwinattach.exe");
            return new AttachCommand(pipeName, args, helperExe);
        }
        return new AttachCommand(pipeName, args);
    }

    private AttachCommand(String pipeName, String[] args) {
        this.result = NativeAttach.buildCommand(pipeName, args);
        this.code = NativeAttach.winGetCode();
    }

    private AttachCommand(String pipeName, String[] args, File helperExe) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(helperExe.getAbsolutePath());
        Process process = pb.start();
        OutputStream stdin = process.getOutputStream();
        writeString(stdin, pipeName);
        writeInt(stdin, args.length);
        for (String string : args) {
            writeString(stdin, string);
        }
        stdin.flush();

        // Reads the command block, then the code block, in the order the helper writes them.
        DataInputStream stdout = new DataInputStream(process.getInputStream());
        try {
            this.result = readBytes(stdout);
            this.code = readBytes(stdout);
        } catch (IOException e) {
            System.out.println(process.exitValue());
            throw e;
        }
        // A nonzero helper exit code fails the command even after both arrays were read.
        try {
            int ret = process.waitFor();
            if (ret != 0) {
                throw new IOException("jpwinattach returned " + ret);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readBytes(DataInputStream dos) throws IOException {
        byte[] result = new byte[readInt(dos)];
        dos.readFully(result);
        return result;
    }

    private static void writeString(OutputStream dos, String s) throws IOException {
        // Example: a three-byte encoding is sent as 03 00 00 00 followed by those three bytes.
        byte[] data = EncodingUtil.toBytes(s, false);
        writeInt(dos, data.length);
        dos.write(data);
    }

    private static void writeInt(OutputStream dos, int value) throws IOException {
        ByteBuffer bbInt = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        bbInt.putInt(0, value);
        dos.write(bbInt.array());
    }

    private static int readInt(DataInputStream dos) throws IOException {
        ByteBuffer bbInt = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        dos.readFully(bbInt.array());
        return bbInt.getInt(0);
    }
}
