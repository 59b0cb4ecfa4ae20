/*
 * Static hooks called from an install4j installer initialize the frontend for installer use, check
 * a license entered in installer variables, search for Java runtimes and save the settings. They
 * all work on the ProfilerSettings singleton, so license and JRE registry changes reach disk only
 * when save is called, as saveConfig does. searchForJREs also derives extra JVM options and passes
 * them back through the installer variable zendeno.additionalVmOptions.
 */
package com.zendeno.installer;

import com.welneria.framework.licensing.LicenseValidationListener;
import com.welneria.framework.util.RuntimeFlags;
import com.install4j.api.JVMSelector;
import com.install4j.api.SystemInfo;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.zendeno.config.LicenseManager;
import com.zendeno.config.ProfilerSettings;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.jre.JavaInstallRegistry;
import com.zendeno.config.jre.JavaInstallation;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ui.jre.search.JavaInstallSearch;
import com.zendeno.frontend.ui.jre.search.JavaInstallSearchStatusCallback;
import com.zendeno.frontend.ui.jre.search.SearchLocations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class InstalledFilesWrapper {

    private static final String SEARCHING_MESSAGE = "<html>Searching for JREs";
    private static final String ADDITIONAL_VM_OPTIONS_KEY = "zendeno.additionalVmOptions";
    private static final String MAX_JAVA_VERSION_KEY = "MAX_JAVA_VERSION";
    private static final String PREFERRED_MIN_JAVA_VERSION_KEY = "PREFERRED_MIN_JAVA_VERSION";
    private static final String MIN_JAVA_VERSION_KEY = "MIN_JAVA_VERSION";

    public static void initZendeNo() {
        FrontendApplication.initForInstaller();
    }

    /**
     * Copies a non-blank key, name and company from installer variables into the license manager
     * and then validates. Name and company are applied only when a key is present, and a blank or
     * missing key leaves the stored license untouched before validation.
     */
    public static boolean isLicenseValid(InstallerContext context) {
        LicenseManager licenseManager = ProfilerSettings.getInstance().getLicenseManager();
        String licenseKey = (String) context.getVariable("zendeno.licenseKey");
        if (licenseKey != null && licenseKey.trim().length() > 0) {
            licenseManager.setLicenseKey(licenseKey);
            String licenseName = (String) context.getVariable("zendeno.licenseName");
            if (licenseName != null && licenseName.trim().length() > 0)
                licenseManager.setLicenseName(licenseName);
            String licenseCompany = (String) context.getVariable("zendeno.licenseCompany");
            if (licenseCompany != null && licenseCompany.trim().length() > 0)
                licenseManager.setLicenseCompany(licenseCompany);
        }
        // A validate result of -1 is treated as valid, and any other value counts as a failure.
        return licenseManager.validate((String)null, (LicenseValidationListener)null, false) == -1;
    }

    /**
     * Merges newly found Java installations into the registry, sets a default Java path and picks
     * a preferred JVM with extra options. The options reach the installer variable only when at
     * least one was added.
     */
    public static void searchForJREs(InstallerContext context) {
        ProfilerSettings settings = ProfilerSettings.getInstance();
        JavaInstallRegistry javaInstallRegistry = settings.getJavaInstallRegistry();
        List javaInstalls = javaInstallRegistry.getJavaInstallations();

        List additionalVmOptions = new ArrayList();

        boolean needs64BitJava = false;

        // The search runs unless the JRE is bundled or fixed, and it runs even then when the
        // registry holds no installations.
        if ((!RuntimeFlags.isBundledJre() && !RuntimeFlags.isFixedJre())
                || javaInstalls.size() == 0) {

            ProgressInterface progressInterface = context.getProgressInterface();
            progressInterface.setStatusMessage(SEARCHING_MESSAGE + " ...");

            JavaInstallSearch javaInstallSearch = new JavaInstallSearch(new JavaInstallSearchStatusCallback() {
                public void setStatusMessage(String statusMessage, int progressValue) {
                    progressInterface.setStatusMessage(SEARCHING_MESSAGE + " in " + statusMessage + " ...");
                    progressInterface.setPercentCompleted(progressValue);
                }

                @Override
                public void resetStatusMessage() {
                    progressInterface.setStatusMessage(SEARCHING_MESSAGE + " ...");
                }

                public void finished(List m) {
                    // This callback only flags completion in an installer variable and ignores its
                    // list; found installations are read from javaInstallSearch after search().
                    context.setVariable("JRE_SEARCH_FINISHED", true);
                }
            }, SearchLocations.COMMON_LOCATIONS, true);

            javaInstallSearch.search();

            // A HashSet copy of the registry list gives a fast membership test, which relies on
            // JavaInstallation equality. New finds are still appended to the registry's own list.
            Set javaInstalls2 = new HashSet();
            javaInstalls2.addAll(javaInstalls);

            for (Iterator it = javaInstallSearch.getFoundInstallations().iterator(); it.hasNext();) {
                JavaInstallation javaInstallation = (JavaInstallation) it.next();
                if (!javaInstalls2.contains(javaInstallation))
                    javaInstalls.add(javaInstallation);
            }

            String bestJavaInstallPath = javaInstallSearch.getDefaultJavaPath();
            javaInstallRegistry.setDefaultJavaPath(bestJavaInstallPath);

            List sessions = settings.getSessions();
            for (Iterator it = sessions.iterator(); it.hasNext(); ) {
                SessionConfig currentSessionConfig = (SessionConfig) it.next();
                // Only sessions with an empty Java path get the search's default, and sessions
                // with an explicit path keep it.
                if (currentSessionConfig.getJavaPath().equals("")) {
                    currentSessionConfig.setJavaPath(bestJavaInstallPath);
                }
            }

            // When the flags demand -d64, it is added here, and the check below keeps it from
            // being added a second time.
            if (RuntimeFlags.isD64Required()) {
                additionalVmOptions.add("-d64");
                needs64BitJava = true;
            }

            // Version bounds come from compiler variables. The preferred minimum is tried first
            // and the plain minimum only as a fallback, and both searches are capped by the
            // maximum.
            if (!RuntimeFlags.isBundledJre() && !RuntimeFlags.isFixedJre()) {
                String maxJavaVersionString =
                        context.getCompilerVariable(MAX_JAVA_VERSION_KEY);

                // first check if there is a newer java available that is
                // recommended
                JavaInstallation preferred = javaInstallSearch.findInstallation(context.getCompilerVariable(PREFERRED_MIN_JAVA_VERSION_KEY), maxJavaVersionString);
                if (preferred == null) {
                    // check for the minimum supported
                    preferred = javaInstallSearch.findInstallation(context.getCompilerVariable(MIN_JAVA_VERSION_KEY), maxJavaVersionString);
                }

                if (preferred != null) {
                    // -d64 takes precedence over -server, so at most one of them is added, and
                    // neither is added when -d64 was already forced above.
                    if (!RuntimeFlags.isD64Required()) {
                        if (preferred.supportsD64()) {
                            additionalVmOptions.add("-d64");
                            needs64BitJava = true;
                        } else if (preferred.supportsServerVm()) {
                            additionalVmOptions.add("-server");
                        }
                    }
                    // A 64-bit preferred runtime triggers the heap cap below even without -d64.
                    if (preferred.is64Bit()) needs64BitJava = true;

                    // make it the preferred JVM
                    JVMSelector.setPreferredJVM(preferred.getHomeDirectory());
                }
            }
        }

        String installerVmString = System.getProperty("sun.arch.data.model");
        // A 64-bit installer VM also triggers the heap cap, whether or not a JRE search ran.
        if (installerVmString.equals("64")) needs64BitJava = true;

        if (needs64BitJava) {
            // The cap applies only above 8,000,000,000 bytes and uses decimal gigabytes with
            // integer division. For example, 16e9 bytes gives (16 - 8) / 4 = 2 steps and 1024 +
            // 512 = 1536m, while 10e9 bytes gives 0 steps and 1024m.
            long physicalMemory = SystemInfo.getPhysicalMemory();
            // limit heap size for 64 bit VMs with more than 8G
            if (physicalMemory > 8000000000L) {
                // 1G if 8G RAM, plus 256M per additional 4G
                long maxHeap = 1024 + 256 * ((physicalMemory / 1000000000L - 8) / 4);
                additionalVmOptions.add("-Xmx" + maxHeap + "m");
            }
        }

        // An empty list leaves the variable unset instead of setting it to an empty array.
        if (!additionalVmOptions.isEmpty())
            context.setVariable(ADDITIONAL_VM_OPTIONS_KEY, additionalVmOptions.toArray(new String[additionalVmOptions.size()]));
    }

    /**
     * Marks the JRE registry as initialized before saving, so the flag is written along with the
     * rest of the settings. Exceptions from save are swallowed, and the installer carries on even
     * if saving fails.
     */
    public static void saveConfig(InstallerContext context) {
        ProgressInterface progressInterface = context.getProgressInterface();
        progressInterface.setDetailMessage("");
        progressInterface.setStatusMessage("Saving configuration ...");

        ProfilerSettings settings = ProfilerSettings.getInstance();

        settings.getJavaInstallRegistry().setInitialized(true);

        try {
            settings.save();
        } catch (Exception willHappen) {

        }
    }
}
