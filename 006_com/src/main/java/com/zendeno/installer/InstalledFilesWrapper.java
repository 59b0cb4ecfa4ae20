/*
 * Static installer hooks that fill the shared ConfigStore settings and pass launch options back to
 * the installer. isLicenseValid copies license variables into the probe settings and validates
 * them. searchForJREs merges located JREs into the JVM list, sets the default JVM and collects
 * extra VM options into an installer variable. saveConfig marks setup as run and writes the store;
 * changes made by the first two stay in memory until it runs, so it belongs after them.
 */
package com.zendeno.installer;

import com.welneria.framework.license.PacketListener;
import com.welneria.framework.platform.SystemUtil;
import com.install4j.api.JVMSelector;
import com.install4j.api.SystemInfo;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.jvmsearch.JvmLocator;
import com.zendeno.frontend.jvmsearch.JvmSearchListener;
import com.zendeno.frontend.jvmsearch.SearchMode;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ProbeSettings;
import com.zendeno.session.Session;
import com.zendeno.settings.GeneralSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InstalledFilesWrapper {
    private static final String jreSearchMessage = "<html>Searching for JREs";

    private static final String additionalVmOptionsKey = "zendeno.additionalVmOptions";
    private static final String maxJavaVersionKey = "MAX_JAVA_VERSION";
    private static final String preferredMinJavaVersionKey = "PREFERRED_MIN_JAVA_VERSION";
    private static final String minJavaVersionKey = "MIN_JAVA_VERSION";

    public static void initZendeNo() {
        FrontendApplication.initForTools();
    }

    /**
     * Only non-blank key, name and company variables overwrite the stored values, so a blank key
     * leaves the existing settings to be validated as they are; the result is true only when
     * validate returns -1.
     */
    public static boolean isLicenseValid(InstallerContext context) {
        ProbeSettings probeSettings = ConfigStore.getInstance().getSettings();
        String licenseKey = (String) context.getVariable("zendeno.licenseKey");
        if (licenseKey != null && licenseKey.trim().length() > 0) {
            probeSettings.setKey(licenseKey);

            String licenseeString = (String)context.getVariable("zendeno.licenseName");
            if (licenseeString!=null && licenseeString.trim().length()>0) {
                probeSettings.setName(licenseeString);
            }

            String licenseCompany = (String)context.getVariable("zendeno.licenseCompany");
            if (licenseCompany!=null && licenseCompany.trim().length()>0) {
                probeSettings.setCompany(licenseCompany);
            }
        }
        return probeSettings.validate((String)null, (PacketListener)null, false)==-1;
    }

    public static void searchForJREs(final InstallerContext context) {
        ConfigStore configStore = ConfigStore.getInstance();
        GeneralSettings generalSettings = configStore.getOptionsStore();
        List jvmConfigurations = generalSettings.getJvmConfigurations();
        List vmOptions = new ArrayList();

        boolean needsHeapOption = false;
        // The search runs on every platform other than Windows and macOS, and on those two only
        // when no JVM configurations are recorded yet; for example Linux with three known JVMs
        // still searches, Windows with three does not.
        if (!SystemUtil.isWindows() && !SystemUtil.isMacOs() || jvmConfigurations.size()==0) {
            final ProgressInterface progressInterface = context.getProgressInterface();
            progressInterface.setStatusMessage(jreSearchMessage + " ...");
            JvmLocator jvmLocator = new JvmLocator(new JvmSearchListener() {
                @Override
                public void setJVMsFound(int jvmCount) {
                    progressInterface.setStatusMessage(jreSearchMessage + " (<b>" + jvmCount  + "</b> JREs found) ...");
                }

                @Override
                public void setDirectory(String directory) {
                    progressInterface.setDetailMessage(directory);
                }

                @Override
                public boolean isCanceled() {
                    return context.isCancelling(); 
                }
            }, SearchMode.COMMON_LOCATIONS, true);
            jvmLocator.search();
            // Candidates already present, by JreInstall equality, are skipped, so repeated runs do
            // not duplicate entries.
            Set knownJvms = new java.util.HashSet();
            knownJvms.addAll(jvmConfigurations);
            List candidateJvms = jvmLocator.getJvms();
            for (int i = 0; i < candidateJvms.size(); i++) {
                JreInstall settings = (JreInstall) candidateJvms.get(i);
                if (!knownJvms.contains(settings)) {
                    jvmConfigurations.add(settings);
                }
            }

            String defaultJvmId = jvmLocator.getDefaultJvmHome();
            generalSettings.setDefaultJvmId(defaultJvmId);
            List sessionConfigs = configStore.getSessions();
            // Sessions whose JVM configuration id is empty are pointed at the located default
            // home.
            for (int i=0; i<sessionConfigs.size(); i++) {
                Session ss = (Session)sessionConfigs.get(i);
                if (ss.getJvmConfigurationId().equals("")) {
                    ss.setJvmConfigurationId(defaultJvmId);
                }
            }

            if (SystemUtil.isHpUx()) {
                vmOptions.add("-d64");
                needsHeapOption = true;
            }

            if (!SystemUtil.isWindows() && !SystemUtil.isMacOs()) {
                String maxJavaVersion = context.getCompilerVariable(maxJavaVersionKey);
                // The preferred minimum version is tried first and the plain minimum only if
                // nothing matches; both share the same maximum.
                JreInstall newDefaultJvm = jvmLocator.findJvm(context.getCompilerVariable(preferredMinJavaVersionKey), maxJavaVersion);
                if (newDefaultJvm == null) {
                    newDefaultJvm = jvmLocator.findJvm(context.getCompilerVariable(minJavaVersionKey), maxJavaVersion);
                }
                if (newDefaultJvm != null) {
                    // HP-UX already got -d64 above, so the flag choice is skipped there to avoid
                    // adding it twice; elsewhere -d64 wins over -server.
                    if (!SystemUtil.isHpUx()) {
                        if (newDefaultJvm.is64BitSupported()) {
                            vmOptions.add("-d64");
                            needsHeapOption = true;
                        } else if (newDefaultJvm.isServerSupported()) {
                            vmOptions.add("-server");
                        }
                    }
                    if (newDefaultJvm.is64Bit()) {
                        needsHeapOption = true;
                    }

                    // The chosen JVM's home becomes the installer's preferred JVM.
                    JVMSelector.setPreferredJVM(newDefaultJvm.getHome());
                }
            }
        }

        // On Windows and macOS no JVM is chosen, so the heap option depends on whether the
        // installer itself runs on a 64-bit JVM.
        if ((SystemUtil.isWindows() || SystemUtil.isMacOs()) && System.getProperty("sun.arch.data.model").equals("64")) {
            needsHeapOption = true;
        }
        if (needsHeapOption) {
            long physicalMemory = SystemInfo.getPhysicalMemory();
            // Thresholds are 4.5 GiB and 2.5 GiB: 8 GiB of memory yields -Xmx1536m, 4 GiB yields
            // -Xmx1024m, and 2 GiB adds no heap option.
            if (physicalMemory>1024L*1024*1024*4.5) {
                vmOptions.add("-Xmx1536m");
            } else if (physicalMemory>1024L*1024*1024*2.5) {
                vmOptions.add("-Xmx1024m");
            }
        }
        // The variable is set only when at least one option was collected, so an empty list leaves
        // any existing value untouched.
        if (!vmOptions.isEmpty()) {
            context.setVariable(additionalVmOptionsKey, (String[])vmOptions.toArray(new String[vmOptions.size()]));
        }
    }

    public static void saveConfig(InstallerContext context) {
        ProgressInterface progressInterface = context.getProgressInterface();
        progressInterface.setDetailMessage("");
        progressInterface.setStatusMessage("Saving configuration ...");

        ConfigStore configStore = ConfigStore.getInstance();
        GeneralSettings optionsStore = configStore.getOptionsStore();
        // The flag is set before saving so it is written together with everything else in the
        // store.
        optionsStore.setSetupHasRun(true);
        try {
            configStore.saveDefault();
        } catch (Exception e) {
        }
    }
}
