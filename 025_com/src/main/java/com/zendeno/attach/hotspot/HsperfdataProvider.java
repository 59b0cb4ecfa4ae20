/*
 * Finds local JVMs by scanning directories whose names start with hsperfdata_ in a temp directory
 * for readable files named only by digits, and builds one descriptor per such file. The calling
 * JVM and pid -1 are skipped. When a PerfDataTarget cannot be built because the target is
 * unsupported, Windows falls back to a ProcessVmInfo, depending on the session scope. The single
 * INSTANCE is used for listing, and its attach and createConnection calls hand off directly to
 * AttachFactory.create.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.AttachConnection;
import com.zendeno.attach.AttachFailedException;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.VmProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HsperfdataProvider extends VmProvider {
    static final String HSPERFDATA_PREFIX = "hsperfdata_";

    /**
     * Used with lookingAt, so only the start of the name has to match. For example,
     * "hsperfdata_alice" and "hsperfdata_" both pass.
     */
    private static final Pattern HSPERFDATA_PATTERN = Pattern.compile(HSPERFDATA_PREFIX + "\\S*");
    /**
     * Whole name must be digits: "4711" passes, while "4711.tmp" and "-1" fail.
     */
    private static final Pattern PID_PATTERN = Pattern.compile("^[0-9]+$");

    /**
     * Resolved once through a native call when this class initializes. Loading this class
     * therefore also loads NativeAttach and runs its static setup.
     */
    private static final File TEMP_DIR = NativeAttach.getDefaultTempDir();

    public static final HsperfdataProvider INSTANCE = new HsperfdataProvider();

    private HsperfdataProvider() {}

    /**
     * sessionPath becomes the factory's session directory, and isSocketRoot becomes its
     * namespace-resolution flag.
     */
    public JcmdConnection createConnection(int pid, String sessionPath, boolean isSocketRoot) throws IOException, AttachFailedException {
        return AttachFactory.create(pid, sessionPath, isSocketRoot);
    }

    @Override
    public synchronized List<VmDescriptor> list(String sessionPath, SessionScope sessionScope) {
        File tempDir = sessionPath == null ? TEMP_DIR : new File(sessionPath);

        List<VmDescriptor> result = new ArrayList<>();

        int outPid = AgentEnvironment.getPid();

        FilenameFilter pidFilter = pidFilter();
        // listFiles returns null when the path is not a directory or cannot be read, which is why
        // both listings are null-checked.
        File[] directories = tempDir.listFiles(prefixFilter());
        if (directories != null) {
            for (File dir : directories) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles(pidFilter);
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) {
                                if (file.canRead()) {
                                    try {
                                        // A digit-only name too large for an int, such as
                                        // "99999999999", throws NumberFormatException and is
                                        // skipped by the outer catch.
                                        int vmId = Integer.parseInt(file.getName());
                                        if (vmId == -1 || vmId == outPid) {
                                            continue;
                                        }

                                        try {
                                            result.add(new PerfDataTarget(file, vmId));
                                        } catch (AttachException.UnsupportedAttachException e1) {
                                            // The fallback applies only on Windows, and only when
                                            // the scope is not CURRENT_SESSION_ONLY. ALL_SESSIONS
                                            // always adds the process; any other scope adds it
                                            // only when its session id is nonzero. For example, a
                                            // pid in session 0 is dropped under a scope other than
                                            // ALL_SESSIONS.
                                            if (sessionScope != SessionScope.CURRENT_SESSION_ONLY && EncodingUtil.isWindows()) {
                                                try {
                                                    if (sessionScope == SessionScope.ALL_SESSIONS || NativeAttach.getSessionId(vmId) != 0) {
                                                        result.add(new ProcessVmInfo(vmId, sessionPath, false));
                                                    }
                                                } catch (Exception e2) {
                                                    // Errors from the fallback are silent unless this
                                                    // debug property is set, in which case both the
                                                    // original and the fallback traces are printed.
                                                    if (Boolean.getBoolean("zendeno.debugMonitorException")) {
                                                        e1.printStackTrace();
                                                        e2.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                // Off Windows, or when limited to the current
                                                // session, the unsupported-attach failure is only
                                                // printed.
                                                e1.printStackTrace();
                                            }
                                        }
                                        catch (PerfDataTarget.UnsupportedVmException ignored) {}
                                        catch (AttachException.AttachPermissionException e) {
                                            System.err.println(e.getMessage());
                                        }
                                        catch (AttachException.MonitorsNotAccessibleException e) {
                                            if (Boolean.getBoolean("zendeno.debugMonitorException")) {
                                                e.printStackTrace();
                                            }
                                        }
                                        catch (AttachException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    catch (NumberFormatException ignored) {}
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private static FilenameFilter pidFilter() {
        return new FilenameFilter() {
            // Each filter owns one Matcher that it resets for every name. A Matcher is not
            // thread-safe, and each call to list builds fresh filters, so none is shared between
            // threads.
            final Matcher m = PID_PATTERN.matcher("");

            @Override
            public boolean accept(File file, String name) {
                m.reset(name);
                return m.matches();
            }
        };
    }

    private static FilenameFilter prefixFilter() {
        return new FilenameFilter() {
            final Matcher m = HSPERFDATA_PATTERN.matcher("");

            @Override
            public boolean accept(File file, String name) {
                m.reset(name);
                return m.lookingAt();
            }
        };
    }

    public static File getTempDir() {
        return TEMP_DIR;
    }

    /**
     * Returns null off Windows, for pid -1 and for the calling JVM. Otherwise it builds a
     * ProcessVmInfo with no session path and true as its third argument, and a
     * NumberFormatException during that construction also yields null.
     */
    public HotspotDescriptor findByPid(int pid) throws IOException, AttachFailedException {
        if (!EncodingUtil.isWindows()) return null;

        int outPid = AgentEnvironment.getPid();
        try {
            if (pid == -1 || pid == outPid) {
                return null;
            }

            return new ProcessVmInfo(pid, null, true);
        }

        catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public AttachConnection attach(int pid, String address, boolean isAgentAddress) throws IOException, AttachFailedException {
        return createConnection(pid, address, isAgentAddress);
    }
}
