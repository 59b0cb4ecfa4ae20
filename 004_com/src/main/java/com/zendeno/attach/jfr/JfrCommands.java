/*
 * Sends flight-recorder diagnostic commands to a target JVM through an attach handle, either as
 * direct calls or from a separate process through main. Each command method runs inside
 * TempDirRunner.runWithTempDir, sends one jcmd command, parses its text output and detaches the
 * handle in finally, so a handle serves one command. main attaches to args[0], picks done, unlock
 * or start from args[2], prints the result to stdout after RESULT_PREFIX for the launching process
 * to read, and exits with 0. Any exception goes to AgentAttacher.reportError instead.
 */
package com.zendeno.attach.jfr;

import com.zendeno.attach.AgentAttacher;
import com.zendeno.attach.AttachRefusedException;
import com.zendeno.attach.HeapDumpTool;
import com.zendeno.attach.TempDirRunner;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.attach.proxy.attach.VirtualMachineHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class JfrCommands {
    /**
     * main prints this as the recording id when the start is refused because commercial features
     * are locked.
     */
    public static final int FAILED = -1;
    public static final String FILE_EXTENSION = ".jfc";
    public static final String CMD_UNLOCK = "unlock";
    public static final String CMD_DONE = "done";
    public static final String CMD_START = "start";

    /**
     * main reads a tempDirRoot argument equal to this string as null.
     */
    public static final String NULL_MARKER = "null";
    /** The name of the recording this class starts; recording lists leave it out. */
    public static final String INTERNAL_RECORDING_NAME = "zendeno";
    private static final String STARTED_PREFIX = "Started recording ";
    public static final String RESULT_PREFIX = "JFR RESULT: ";

    private static final String UNLOCK_COMMAND = "VM.unlock_commercial_features";

    /**
     * The command output is drained and discarded. An IOException during the command yields false,
     * while attach failures propagate.
     */
    public static boolean unlockCommercialFeatures(final VirtualMachineHandle vm, String tempDirRoot) throws IOException, AttachNotSupportedException {
        try {
            return TempDirRunner.runWithTempDir(tempDirRoot, new Callable<Boolean>() {
                public Boolean unlock() throws IOException, AttachNotSupportedException {
                    try {
                        HeapDumpTool.drainStream(vm.executeCommand("jcmd", UNLOCK_COMMAND));
                        return true;
                    } catch (IOException e) {
                        return false;
                    } finally {
                        vm.detach();
                    }
                }

                public Boolean call() throws Exception {
                    return unlock();
                }
            });
        } catch (IOException | AttachNotSupportedException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isRecordingFinished(final VirtualMachineHandle vm, String tempDirRoot, final int version, final int recordingId) throws IOException, AttachNotSupportedException {
        try {
            return TempDirRunner.runWithTempDir(tempDirRoot, new Callable<Boolean>() {
                public Boolean isFinished() throws IOException, AttachNotSupportedException {
                    try {
                        // Recordings are selected with "recording=" up to version 8 and with
                        // "name=" after, in both cases by the numeric id.
                        String output = HeapDumpTool.readStream(vm.executeCommand("jcmd", "JFR.check " + (version <= 8 ? "recording" : "name") + "=" + recordingId));
                        int recIdx = output.indexOf("Recording " + recordingId + ": ");
                        if (recIdx == -1) { // alternative output format
                            recIdx = output.indexOf("Recording: recording=" + recordingId);
                        }
                        // The recording counts as unfinished only if its own line contains
                        // "(running)". Output that does not mention the recording at all counts as
                        // finished.
                        if (recIdx > -1) { // only look at the line of this recording
                            int newlineIdx = output.indexOf("\n", recIdx);
                            if (newlineIdx == -1) {
                                newlineIdx = output.length();
                            }
                            if (output.substring(recIdx, newlineIdx).contains("(running)")) {
                                return false;
                            }
                        }
                    } finally {
                        vm.detach();
                    }
                    return true;
                }

                public Boolean call() throws Exception {
                    return isFinished();
                }
            });
        } catch (IOException | AttachNotSupportedException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a command such as JFR.start name="zendeno" duration=30s filename="..." with one
     * settings="..." for each file, then returns the parsed recording number.
     */
    public static int startRecording(final VirtualMachineHandle vm, String tempDirRoot, String targetFlightFile, int dumpTimeoutInSeconds, List<String> settingsFiles) throws IOException, AttachNotSupportedException, AttachRefusedException {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append("JFR.start name=\"").append(INTERNAL_RECORDING_NAME).append("\"");
        // The duration is given in whole seconds, for example 30 becomes "duration=30s".
        commandBuilder.append(" duration=").append(dumpTimeoutInSeconds).append("s");
        commandBuilder.append(" filename=\"").append(targetFlightFile).append("\"");
        for (String settingsFile : settingsFiles) {
            commandBuilder.append(" settings=\"").append(settingsFile).append("\"");
        }

        final String command = commandBuilder.toString();
        try {
            return TempDirRunner.runWithTempDir(tempDirRoot, new Callable<Integer>() {
                public Integer start() throws IOException, AttachNotSupportedException, AttachRefusedException {
                    try {
                        String recording = HeapDumpTool.readStream(vm.executeCommand("jcmd", command));
                        // For output such as "Started recording 7. Use ..." this parses the text
                        // between the prefix and the next dot, giving 7.
                        final int startIndex = recording.indexOf(STARTED_PREFIX);
                        if (startIndex > -1) {
                            int dotIndex = recording.indexOf(".", startIndex);
                            if (dotIndex > -1) {
                                try {
                                    return Integer.parseInt(recording.substring(startIndex + STARTED_PREFIX.length(), dotIndex));
                                } catch (NumberFormatException e) {
                                    // ignore
                                }
                            }
                        }

                        // When no id can be parsed, output naming the unlock command means
                        // commercial features are locked, and AttachRefusedException tells the
                        // caller this. Any other output becomes the message of an
                        // AttachNotSupportedException.
                        if (recording.contains(UNLOCK_COMMAND)) {
                            throw new AttachRefusedException();
                        }

                        throw new AttachNotSupportedException(recording);
                    } finally {
                        vm.detach();
                    }
                }

                public Integer call() throws Exception {
                    return start();
                }
            });
        } catch (IOException | AttachNotSupportedException | AttachRefusedException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // arguments: <attach> <tempDirRoot> done <version> <recordingId>
    // arguments: <attach> <tempDirRoot> unlock
    // arguments: <attach> <tempDirRoot> start <targetFlightFile> <dumpTimeout> [settingsFile...]
    public static void main(String[] args) {
        try {
            AgentAttacher.redirectDebugOutput();
            AgentAttacher.extractLibraries();
            VirtualMachineHandle handle = VirtualMachineHandle.AttachFactory.getStatic().attach(args[0]);
            String tempDirRoot = args[1].equals(NULL_MARKER) ? null : args[1];
            String type = args[2];
            if (CMD_DONE.equals(type)) {
                boolean finished = isRecordingFinished(handle, tempDirRoot, Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                System.out.println(RESULT_PREFIX + finished);
            } else if (CMD_UNLOCK.equals(type)) {
                boolean success = unlockCommercialFeatures(handle, tempDirRoot);
                System.out.println(RESULT_PREFIX + success);
            } else if (CMD_START.equals(type)) {
                // Settings files are the arguments from index 5 onward, so exactly five arguments
                // give an empty list.
                List<String> settingsFiles = new ArrayList<>(Arrays.asList(args).subList(5, args.length));
                int recordingId;
                try {
                    recordingId = startRecording(handle, tempDirRoot, args[3], Integer.parseInt(args[4]), settingsFiles);
                } catch (AttachRefusedException e) {
                    recordingId = FAILED;
                }
                System.out.println(RESULT_PREFIX + recordingId);
            }
            System.exit(0);
        } catch (Exception e) {
            AgentAttacher.reportError(e);
        }
    }
}
