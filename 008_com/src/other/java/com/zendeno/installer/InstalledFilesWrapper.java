/*
 * Static hooks for an install4j installer that share state through the AnalysisCache singleton.
 * initializeFrontend starts the application quietly. applyLicense copies license fields from
 * installer variables into the cached LicenseInfo. configureJvmOptions searches for JREs, merges
 * them into the saved JVM list, picks a default and a preferred JVM, and puts extra VM options
 * into an installer variable. saveConfiguration marks setup as done and saves the cache, so it
 * must run after the others for their changes to persist.
 */
package com.zendeno.installer;

import com.common.util.platform.Flags;
import com.install4j.api.JVMSelector;
import com.install4j.api.SystemInfo;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.zendeno.frontend.settings.jvm.search.SearchScope;
import com.zendeno.frontend.settings.jvm.search.JreFinder;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.model.AnalysisCache;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.LicenseInfo;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.settings.JvmConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InstalledFilesWrapper {
	/**
	 * The "<html>" prefix makes the status text render as HTML, which lets jresFound show the
	 * count in bold.
	 */
	private static final String SEARCH_JRE_MESSAGE = "<html>Searching for JREs";
    private static final String ADDITIONAL_VM_OPTIONS_KEY = "zendeno.additionalVmOptions";
	private static final String MAX_JAVA_VERSION_KEY = "MAX_JAVA_VERSION";
	private static final String PREFERRED_MIN_JAVA_VERSION_KEY = "PREFERRED_MIN_JAVA_VERSION";
	private static final String MIN_JAVA_VERSION_KEY = "MIN_JAVA_VERSION";

	public static void initializeFrontend() {
        FrontendApplication.startQuietly();
    }

	public static boolean applyLicense(final InstallerContext context) {
        LicenseInfo licenseInfo = AnalysisCache.getInstance().getLicenseInfo();
        String licenseKey = (String)context.getVariable("zendeno.licenseKey");
        // Name and company are applied only together with a nonblank key; blank or missing values
        // leave the existing fields as they are.
        if (licenseKey != null && licenseKey.trim().length() > 0) {
            licenseInfo.setLicenseKey(licenseKey);

            String licenseName = (String)context.getVariable("zendeno.licenseName");
            if (licenseName != null && licenseName.trim().length() > 0) {
                licenseInfo.setLicenseName(licenseName);
            }

            String licenseCompany = (String) context.getVariable("zendeno.licenseCompany");
            if (licenseCompany != null && licenseCompany.trim().length() > 0) {
                licenseInfo.setLicenseCompany(licenseCompany);
            }
        }
        // Returns true only when check(null, null, false) yields -1.
        return licenseInfo.check(null, null, false) == -1;
	}

	public static void configureJvmOptions(final InstallerContext context) {
        AnalysisCache analysisCache = AnalysisCache.getInstance();

        GeneralSettings generalSettings = analysisCache.getGeneralSettings();
        List<JvmConfiguration> jvmConfigurations = generalSettings.getJvmConfigurations();

        // Search for JREs, register the new ones and find a default JRE
        List<String> vmOptions = new ArrayList<String>();
        boolean is64bit = false;
        // The JRE search always runs on platforms that are neither macOS nor Unix; on macOS and
        // Unix it runs only when no JVM configuration is saved yet.
        if ((!Flags.isMac() && !Flags.isUnix()) || jvmConfigurations.size() == 0) {
            final ProgressInterface progressInterface = context.getProgressInterface();

            progressInterface.setStatusMessage(SEARCH_JRE_MESSAGE + " ...");
            // Relays search progress to the installer UI and stops the search when the user
            // cancels the installer.
            JreFinder jreFinder = new JreFinder(new JreFinder.Listener() {
                @Override
                public void jresFound(int valid) {
                    progressInterface.setStatusMessage(SEARCH_JRE_MESSAGE + " (<b>" + valid + "</b> JREs found) ...");
                }

                @Override
                public void locationSearched(String detail) {
                    progressInterface.setDetailMessage(detail);
                }

                @Override
                public boolean isCancelled() {
                    return context.isCancelling();
                }
            }, SearchScope.COMMON_LOCATIONS, true);
            jreFinder.search();

            // A found JVM already in the saved list, as decided by JvmConfiguration equality, is
            // not added again; new ones are appended to the live settings list.
            Set<JvmConfiguration> foundConfigurations = new HashSet<JvmConfiguration>();
            foundConfigurations.addAll(jvmConfigurations);
            for (JvmConfiguration jvmConfiguration : jreFinder.getFoundJvms()) {
                if (!foundConfigurations.contains(jvmConfiguration)) {
                    jvmConfigurations.add(jvmConfiguration);
                }
            }

            String defaultJreId = jreFinder.getDefaultJreId();
            generalSettings.setDefaultJreId(defaultJreId);

            for (FilterSettings filterSettings : analysisCache.getFilterSettings()) {
                // Filter settings with no JRE assigned (an empty id) get the new default.
                if (filterSettings.getJreId().equals("")) {
                    filterSettings.setJreId(defaultJreId);
                }
            }

            if (Flags.requires64BitMode()) {
                vmOptions.add("-d64");
                is64bit = true;
            }

            if (!Flags.isMac() && !Flags.isUnix()) {
                String maxJavaVersion = context.getCompilerVariable(MAX_JAVA_VERSION_KEY);
                // The preferred minimum version is tried first, then the plain minimum, both
                // capped by the same maximum.
                JvmConfiguration bestJvm = jreFinder.findJvm(context.getCompilerVariable(PREFERRED_MIN_JAVA_VERSION_KEY), maxJavaVersion);
                if (bestJvm == null) {
                    bestJvm = jreFinder.findJvm(context.getCompilerVariable(MIN_JAVA_VERSION_KEY), maxJavaVersion);
                }

                if (bestJvm != null) {
                    // When 64-bit mode is not already forced, a 64-bit-capable JVM gets -d64;
                    // otherwise a server-VM-capable one gets -server.
                    if (!Flags.requires64BitMode()) {
                        if (bestJvm.is64BitCapable()) {
                            is64bit = true;
                            vmOptions.add("-d64");
                        } else if (bestJvm.supportsServerVm()) {
                            vmOptions.add("-server");
                        }
                    }
                    if (bestJvm.is64Bit()) {
                        is64bit = true;
                    }
                    // Tells install4j which JVM home the installed launcher should prefer.
                    JVMSelector.setPreferredJVM(bestJvm.getJavaHome());
                }
            }
        }

        // On macOS and Unix, bitness comes from the data model of the JVM running the installer.
        if ((Flags.isMac() || Flags.isUnix()) && System.getProperty("sun.arch.data.model").equals("64")) {
            is64bit = true;
        }

        if (is64bit) {
            long physicalMemory = SystemInfo.getPhysicalMemory();
            // The thresholds are computed in double. For example, 4 GiB (4294967296) is below 4.5
            // GiB (4831838208) but above 2.5 GiB (2684354560), so -Xmx1024m is added; at 2.5 GiB
            // or less no heap option is set.
            if (physicalMemory > 4.5 * 1024 * 1024 * 1024) {
                vmOptions.add("-Xmx1536m");
            } else if (physicalMemory > 2.5 * 1024 * 1024 * 1024) {
                vmOptions.add("-Xmx1024m");
            }
        }

        if (!vmOptions.isEmpty()) {
            // The variable is set only when there are options, so it stays unset otherwise.
            context.setVariable(ADDITIONAL_VM_OPTIONS_KEY, vmOptions.toArray(new String[vmOptions.size()]));
        }
	}

	public static void saveConfiguration(InstallerContext context) {
        ProgressInterface progressInterface = context.getProgressInterface();
        // Clears the detail line left over from the JRE search.
        progressInterface.setDetailMessage("");
        progressInterface.setStatusMessage("Saving configuration ...");

        AnalysisCache analysisCache = AnalysisCache.getInstance();
        // Set before save so the flag is stored with the rest of the settings; save failures are
        // ignored.
        analysisCache.getGeneralSettings().setSetupHasRun(true);
        try {
            analysisCache.save();
        }
        catch (Exception e) {
            // ignore
        }
	}
}
