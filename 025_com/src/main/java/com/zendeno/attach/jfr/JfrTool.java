/*
 * Runs JFR diagnostic commands against a running VM over a jcmd connection, both as library calls
 * and as a command-line entry point. main attaches to the process given by its arguments,
 * dispatches on the command word to check, unlock or start, and prints a single line starting with
 * RESULT_PREFIX for the caller to read. Each command helper sends one jcmd request, reads the
 * reply and detaches in a finally block, so a connection serves only one helper call.
 */
package com.zendeno.attach.jfr;

import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.NativeLibraryLocator;
import com.zendeno.attach.UnlockRequiredException;
import com.zendeno.attach.VmProvider;
import com.zendeno.attach.hotspot.JcmdConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class for a JFR recording.
 */
public class JfrTool {
    /**
     * Printed by the start command when no recording ID is available because commercial features
     * must be unlocked first.
     */
    public static final int NO_RESULT = -1;

    public static final String JFC_EXTENSION = ".jfc";
    public static final String UNLOCK_COMMAND = "unlock";
    public static final String DONE_COMMAND = "done";
    public static final String START_COMMAND = "start";
    public static final String NULL_MARKER = "null";
    private static final String STARTED_PREFIX = "Started recording ";
    public static final String RESULT_PREFIX = "JFR RESULT: ";
    private static final String UNLOCK_FEATURE_COMMAND = "VM.unlock_commercial_features";

    /**
     * Tries to unlock commercial features.
     * @param jcmdConnection the connection to the VM
     * @return <code>true</code> if the commercial features could be unlocked
     */
    public static boolean unlockCommercialFeatures(JcmdConnection jcmdConnection) throws IOException, AttachException {
        // Only an IOException from the jcmd call or from draining counts as failure and yields
        // false. An AttachException propagates, and the connection is detached either way.
        try {
            JcmdConnection.drain(jcmdConnection.jcmd(UNLOCK_FEATURE_COMMAND));
            return true;
        }
        catch (IOException err) {
            return false;
        }
        finally {
            jcmdConnection.detach();
        }
    }

    /**
     * Queries the JFR status of the given recording.
     * @param jcmdConnection the connection to the VM
     * @param jdkVersion Java major version
     * @param recordingId the recording ID
     * @return <code>true</code> if the recording is not running any more
     */
    public static boolean isRecordingFinished(JcmdConnection jcmdConnection, int jdkVersion, int recordingId) throws IOException, AttachException {
        try {
            // JDK 8 selects the recording by its recording parameter, later versions by name, with
            // the numeric ID as the value in both cases.
            String recordingParam = jdkVersion <= 8 ? "recording" : "name";
            InputStream stream = jcmdConnection.jcmd("JFR.check " + recordingParam + "=" + recordingId);
            String response = readResponse(stream);
            // Two reply layouts are recognised, "Recording 5: ..." and "Recording:
            // recording=5...". Only the text from the match to the end of that line is checked for
            // "(running)".
            int recordingPos = response.indexOf("Recording " + recordingId + ": ");
            if (recordingPos == -1) {
                recordingPos = response.indexOf("Recording: recording=" + recordingId);
            }
            if (recordingPos > -1) {
                int crPos  = response.indexOf("\n", recordingPos);
                if (crPos == -1) {
                    crPos = response.length();
                }
                String status = response.substring(recordingPos, crPos);
                return !status.contains("(running)");
            }
            else {
                // No matching line means the VM no longer lists the recording, which is reported
                // as finished.
                return true;
            }
        }
        finally {
            jcmdConnection.detach();
        }
    }

    /**
     * Starts the JFR recording.
     * @param jcmdConnection the connection to the VM
     * @param destination the file to which the recording is written
     * @param recordingSeconds recording duration in seconds
     * @param productAndSettings the product and settings parameters
     * @return the recording ID
     * @throws UnlockRequiredException if {@link #unlockCommercialFeatures(JcmdConnection)} needs to be called first
     */
    public static int startRecording(JcmdConnection jcmdConnection, String destination, int recordingSeconds, List<String> productAndSettings) throws IOException, AttachException, UnlockRequiredException {
        // Builds e.g. JFR.start name="zendeno" duration=60s filename="/tmp/r.jfr"
        // settings="profile", adding one settings argument per list entry.
        StringBuilder sb = new StringBuilder();
        sb.append("JFR.start name=\"").append("zendeno").append("\"");
        sb.append(" duration=").append(recordingSeconds).append("s");
        sb.append(" filename=\"").append(destination).append("\"");
        for (String setting : productAndSettings) {
            sb.append(" settings=\"").append(setting).append("\"");
        }

        try {
            InputStream stream = jcmdConnection.jcmd(sb.toString());
            String response = readResponse(stream);

            // The ID is the text between the prefix and the next dot: "Started recording 3."
            // yields 3.
            int recordingIdPos = response.indexOf(STARTED_PREFIX);
            if (recordingIdPos > -1) {
                int dotPos = response.indexOf(".", recordingIdPos);
                if (dotPos > -1) {
                    try {
                        int recordingId = Integer.parseInt(response.substring(recordingIdPos + STARTED_PREFIX.length(), dotPos));
                        return recordingId;
                    } catch (NumberFormatException err) {
                        // handled below
                    }
                }
            }

            // A reply naming the unlock command becomes UnlockRequiredException so the caller can
            // unlock and retry; any other unparsable reply becomes an AttachException carrying the
            // reply text.
            if (response.contains(UNLOCK_FEATURE_COMMAND)) {
                throw new UnlockRequiredException();
            }

            throw new AttachException(response);
        }
        finally {
            jcmdConnection.detach();
        }
    }

    /**
     * Executes a JFR command and prints the result.
     * @param args command-line arguments
     */
    public static void main(String[] args) {
        try {
            NativeLibraryLocator.initialize();
            NativeLibraryLocator.loadLibrary();

            // Arguments: VM type name, process ID, VM option or the literal "null", command word,
            // then command-specific values from index 4 on.
            String vmOption = args[2].equals(NULL_MARKER) ? null : args[2];
            JcmdConnection connection = (JcmdConnection) VmProvider.VmType.fromName(args[0]).getAttachProvider().attach(Integer.parseInt(args[1]), vmOption, NativeLibraryLocator.attachOptions);
            String command = args[3];
            int result = NO_RESULT;
            if (DONE_COMMAND.equals(command)) {
                // The done command expects the JDK major version at index 4 and the recording ID
                // at index 5.
                boolean finished = isRecordingFinished(connection, Integer.parseInt(args[4]), Integer.parseInt(args[5]));
                System.out.println(RESULT_PREFIX + finished);
            }
            else if (UNLOCK_COMMAND.equals(command)) {
                boolean unlocked = unlockCommercialFeatures(connection);
                System.out.println(RESULT_PREFIX + unlocked);
            }
            else if (START_COMMAND.equals(command)) {
                // The start command takes the destination at index 4, the seconds at index 5 and
                // every remaining argument as a settings value.
                List<String> arguments = new ArrayList<>(Arrays.asList(args).subList(6, args.length));
                try {
                    result = startRecording(connection, args[4], Integer.parseInt(args[5]), arguments);
                }
                catch (UnlockRequiredException ex) {
                    // result stays NO_RESULT
                }
                System.out.println(RESULT_PREFIX + result);
            }

            // An unrecognised command prints nothing and still exits with status 0; an exception
            // goes to handleException instead of reaching this exit.
            System.exit(0);
        }
        catch (Exception err) {
            NativeLibraryLocator.handleException(err);
        }
    }

    /**
     * Accumulates 256-byte reads until read returns no bytes, decoding each chunk as UTF-8, and
     * closes the stream before returning.
     */
    private static String readResponse(InputStream stream) throws IOException {
        StringBuilder response = new StringBuilder();
        byte[] bytes = new byte[256];
        int bytesRead;
        do {
            bytesRead = stream.read(bytes);
            if (bytesRead > 0) {
                response.append(new String(bytes, 0, bytesRead, "UTF-8"));
            }
        }
        while (bytesRead > 0);

        stream.close();
        return response.toString();
    }
}
