/*
 * Runs flight recorder diagnostic commands against an attached JVM and is launched as a separate
 * process through main. main attaches to the process named on the command line, runs one
 * subcommand (unlock, start, stop, dump or info) and prints its result on a line starting with
 * RESULT_PREFIX. The command methods send JFR.start, JFR.stop, JFR.dump, JFR.check or
 * VM.unlock_commercial_features through the AttachChannel, read the whole reply as text and judge
 * success by looking for fixed phrases in it. The unlock, info, dump, stop and start methods each
 * detach the channel in a finally block, so a channel serves a single command.
 */
package com.zendeno.attach.jfr;

import com.exe4j.runtime.util.FileUtil;
import com.zendeno.attach.AttachException;
import com.zendeno.attach.AttachLauncher;
import com.zendeno.attach.AttachProvider;
import com.zendeno.attach.CommercialFeaturesLockedException;
import com.zendeno.attach.process.AttachChannel;
import com.zendeno.cli.EnableApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JfrCommands {

    /**
     * Printed as the start result when commercial features are locked.
     */
    public final static int NOT_STARTED = -1;

    /**
     * Template files in a JDK's lib/jfr directory are found by this suffix, which is cut off to
     * form the template name.
     */
    public static final String JFC_EXTENSION = ".jfc";

    /**
     * Values of the fourth command-line argument that select the subcommand in main.
     */
    public static final String UNLOCK_COMMAND = "unlock";
    public static final String START_COMMAND  = "start";
    public static final String STOP_COMMAND   = "stop";
    public static final String DUMP_COMMAND   = "dump";
    public static final String INFO_COMMAND   = "info";

    /**
     * A command-line argument equal to this text stands for null.
     */
    public static final String NULL_ARG = "null";

    private static final String STARTED_PREFIX = "Started recording ";
    private static final String STOPPED_PREFIX = "Stopped recording ";

    /**
     * Marks the output line that carries a subcommand's result.
     */
    public static final String RESULT_PREFIX = "JFR RESULT: ";

    /**
     * Sent as the unlock command and also searched for in command output, where its presence is
     * taken to mean that commercial features are locked.
     */
    private static final String UNLOCK_COMMERCIAL_FEATURES = "VM.unlock_commercial_features";

    /**
     * Every recording started or stopped here uses this name, and JfrRecordingInfo uses it to set
     * that recording apart.
     */
    public static final String INTERNAL_RECORDING_NAME = "zendeno_internal";

    /**
     * Returns true if the unlock command could be executed and its response read, and false if
     * either raised an IOException. IOExceptions from detaching and runtime exceptions propagate;
     * other checked exceptions are wrapped in RuntimeException.
     */
    public static boolean unlockCommercialFeatures(AttachChannel attachChannel) throws IOException, AttachException {
        try {
            try {
                AttachChannel.readResponse(attachChannel.execute(UNLOCK_COMMERCIAL_FEATURES));
                return true;
            } catch (IOException ignored) {
                return false;
            } finally {
                attachChannel.detach();
            }
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists recordings with verbose JFR.check output, loads templates from javaHome, and lets the
     * JfrRecordingInfo list constructor split off the internal recording. A null javaHome gives
     * null templates.
     */
    public static JfrRecordingInfo loadRecordingInfo(AttachChannel attachChannel, String javaHome) throws IOException, CommercialFeaturesLockedException {
        try {
            List<JfrRecording> recordings = listRecordings(attachChannel, true);
            Map<String, String> templates = loadTemplates(javaHome);
            return new JfrRecordingInfo(recordings, templates);
        } catch (IOException | CommercialFeaturesLockedException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            attachChannel.detach();
        }
    }

    /**
     * Reads every regular file ending in .jfc from javaHome/lib/jfr into a map keyed by the name
     * without the suffix, e.g. "default.jfc" becomes "default". Returns null when javaHome is
     * null, the directory is missing or it holds no such files. The try wraps the whole loop, so a
     * read failure stops loading and keeps only the templates read before it.
     */
    private static Map<String, String> loadTemplates(String javaHome) {
        Map<String, String> templates = null;
        if (javaHome != null) {
            File jfrDir = new File(javaHome, "lib/jfr");
            if (jfrDir.isDirectory()) {
                File[] jfcFiles = jfrDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isFile() && file.getName().endsWith(JFC_EXTENSION);
                    }
                });
                if (jfcFiles != null && jfcFiles.length > 0) {
                    templates = new LinkedHashMap<>();
                    // Sorting by name fixes the map's iteration order, since listFiles returns
                    // files in no set order.
                    Arrays.sort(jfcFiles, new Comparator() {
                        public int compareByName(File o1, File o2) {
                            return o1.getName().compareTo(o2.getName());
                        }

                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByName((File) o1, (File) o2);
                        }
                    });
                    try {
                        for (File file : jfcFiles) {
                            templates.put(file.getName().substring(0, file.getName().length() - JFC_EXTENSION.length()),
                                    FileUtil.readTextFile(file, "UTF-8"));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return templates;
    }


    /**
     * Sends JFR.check, with verbose=true when requested, and parses the reply. A reply that
     * mentions the unlock command is taken as locked commercial features and raises
     * CommercialFeaturesLockedException instead.
     */
    private static List<JfrRecording> listRecordings(AttachChannel attachChannel, boolean verbose) throws IOException, CommercialFeaturesLockedException {
        InputStream in = attachChannel.execute("JFR.check" + (verbose ? " verbose=true" : ""));

        String result = readStream(in);
        if (result.contains(UNLOCK_COMMERCIAL_FEATURES)) {
            throw new CommercialFeaturesLockedException();
        }
        List<JfrRecording> recordings = JfrRecording.parseRecordings(result);
        return recordings;
    }

    /**
     * Dumps a recording to fileName. IOException, AttachException and runtime exceptions pass
     * through, other exceptions are wrapped, and the channel is detached afterwards.
     */
    public static void dumpRecording(AttachChannel attachChannel, String fileName, int idOrName, boolean byId) throws IOException, AttachException {
        try {
            executeDump(attachChannel, fileName, idOrName, byId);
        } catch (IOException | AttachException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            attachChannel.detach();
        }
    }

    /**
     * byId chooses a recording= or name= selector, with the value quoted in both cases. Success is
     * judged only by "Dumped recording" appearing in the reply; any other reply becomes the
     * AttachException message.
     */
    private static void executeDump(AttachChannel attachChannel, String fileName, int idOrName, boolean byId) throws IOException, AttachException {
        String nameOrId = byId ? "recording" : "name";
        InputStream in = attachChannel.execute("JFR.dump " + nameOrId + "=\"" + idOrName + "\" filename=\"" + fileName + "\"");
        String result = readStream(in);
        if (!result.contains("Dumped recording")) {
            throw new AttachException(result);
        }
    }

    /**
     * Stops the internal recording and writes it to filename; the reply must contain "Stopped
     * recording ", or its full text is thrown as an AttachException.
     */
    public static void stopRecording(AttachChannel attachChannel, String filename) throws IOException, AttachException {
        try {
            InputStream in = attachChannel.execute("JFR.stop name=\"" + INTERNAL_RECORDING_NAME + "\" filename=\"" + filename + "\"");
            String result = readStream(in);
            if (!result.contains(STOPPED_PREFIX)) {
                throw new AttachException(result);
            }
        } catch (IOException | AttachException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            attachChannel.detach();
        }
    }

    /**
     * Starts a recording named INTERNAL_RECORDING_NAME, capped at maxSizeMb megabytes, and returns
     * the id the JVM reports.
     */
    public static int startRecording(AttachChannel attachChannel, String name, String fileName, long maxSizeMb, List<String> settingsFilePaths) throws IOException, AttachException, CommercialFeaturesLockedException {
        StringBuilder builder = new StringBuilder();
        builder.append("JFR.start name=\"").append(INTERNAL_RECORDING_NAME).append("\"");
        builder.append(" maxsize=").append(maxSizeMb).append("M");
        // The file name and dumponexit=true are sent only when a file name is given and the
        // channel allows file output; otherwise neither is sent.
        if (fileName != null && !attachChannel.isFileOutputRestricted()) {
            builder.append(" filename=\"").append(fileName).append("\"");
            builder.append(" dumponexit=true");
        }
        // Each path becomes its own settings= argument, so several paths go into one command.
        for (String settingFilePath : settingsFilePaths) {
            builder.append(" settings=\"").append(settingFilePath).append("\"");
        }
        try {
            InputStream in = attachChannel.execute(builder.toString());
            String result = readStream(in);
            // The id is the text between "Started recording " and the next dot, e.g. "Started
            // recording 3. ..." gives 3. An id that cannot be parsed falls through to the lock
            // check and then to an AttachException carrying the whole reply.
            int startRecordingIdx = result.indexOf(STARTED_PREFIX);
            if (startRecordingIdx > -1) {
                int dot = result.indexOf(".", startRecordingIdx);
                if (dot > -1) {
                    String recordingIdString = result.substring(startRecordingIdx + STARTED_PREFIX.length(), dot);
                    try {
                        return Integer.parseInt(recordingIdString);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            if (result.contains(UNLOCK_COMMERCIAL_FEATURES)) {
                throw new CommercialFeaturesLockedException();
            }
            throw new AttachException(result);
        } catch (IOException | AttachException | CommercialFeaturesLockedException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            attachChannel.detach();
        }
    }


    /**
     * Arguments are the VM type code, the process id, the Java home or "null", the subcommand, and
     * then the subcommand's own arguments from index 4. On success the process exits with status
     * 0, and any exception goes to AttachLauncher.reportFailure. An unknown subcommand prints
     * nothing but still exits with 0.
     */
    public static void main(String[] args) {
        try {
            AttachLauncher.redirectOutputIfDebug();

            AttachLauncher.resolveAgentFile();

            String javaHomePath = args[2].equals(NULL_ARG) ? null : args[2];
            AttachChannel attachChannel = (AttachChannel) AttachProvider.VmType.fromCode(args[0]).getProvider().attach(Integer.parseInt(args[1]), javaHomePath, AttachLauncher.ATTACH_IMPERSONATE, AttachLauncher.NAMESPACED_MOUNT);

            String subCommand = args[3];
            if (UNLOCK_COMMAND.equals(subCommand)) {
                boolean unlocked = unlockCommercialFeatures(attachChannel);
                System.out.println(RESULT_PREFIX + unlocked);
            } else if (STOP_COMMAND.equals(subCommand)) {
                stopRecording(attachChannel, args[4]);
                System.out.println(RESULT_PREFIX + true);
            } else if (INFO_COMMAND.equals(subCommand)) {
                // For info, the prefix is printed alone, followed by the recording info as XML.
                JfrRecordingInfo recordingInfo = loadRecordingInfo(attachChannel, NULL_ARG.equals(args[4]) ? null : args[4]);
                System.out.println(RESULT_PREFIX);
                EnableApplication.printXml(recordingInfo.toXml());
            } else if (DUMP_COMMAND.equals(subCommand)) {
                // Dump arguments: the file at 4, the id or name parsed as an int at 5, and "true"
                // at 6 to select by id.
                dumpRecording(attachChannel, args[4], Integer.parseInt(args[5]), Boolean.parseBoolean(args[6]));
                System.out.println(RESULT_PREFIX + true);
            } else if (START_COMMAND.equals(subCommand)) {
                // Start arguments: the name at 4, the output file or "null" at 5, the maximum size
                // in MB at 6, and every argument from 7 on is a settings file path.
                ArrayList<String> settings = new ArrayList<>(Arrays.asList(args).subList(7, args.length));
                int recordingId;
                try {
                    recordingId = startRecording(attachChannel, args[4], args[5].equals(NULL_ARG) ? null : args[5], Integer.parseInt(args[6]), settings);
                } catch (CommercialFeaturesLockedException e) {
                    recordingId = NOT_STARTED;
                }
                System.out.println(RESULT_PREFIX + recordingId);
            }

            System.exit(0);
        } catch (Exception e) {
            AttachLauncher.reportFailure(e);
        }
    }

    /**
     * Reads the stream in 256-byte chunks, decoding each chunk as UTF-8, and stops at the first
     * read that returns zero or less. The stream is closed once the loop ends.
     */
    private static String readStream(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        byte[] buf = new byte[256];
        while (true) {
            int len = in.read(buf);
            if (len > 0) {
                builder.append(new String(buf, 0, len, "UTF-8"));
            }
            if (len <= 0) {
                break;
            }
        }
        in.close();
        return builder.toString();
    }
}
