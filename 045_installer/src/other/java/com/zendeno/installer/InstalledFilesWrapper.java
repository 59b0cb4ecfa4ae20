/*
 * Connects install4j installer actions to the application's own configuration, which every method
 * reaches through the object returned by m.a(). License fields and version limits come in as
 * installer or compiler variables, JREs found on disk are merged into the stored list, and a
 * default JVM is pushed to each target that lacks a usable one. VM options are collected and
 * handed back to the installer as a variable, and saveConfig writes the configuration through
 * app.r().
 */
package com.zendeno.installer;

import com.install4j.api.JVMSelector;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.zendeno.a.f;
import com.zendeno.b.d.d;
import com.zendeno.b.d.h;
import com.zendeno.b.m;
import com.zendeno.b.p;
import com.zendeno.b.u;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.b.g.a.e;
import com.zendeno.frontend.b.g.a.j;
import com.zendeno.frontend.bk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InstalledFilesWrapper {
    private static final String SEARCHING_MESSAGE = "<html>Searching for JREs";
    /**
     * Receives a String array of VM options, and only when at least one option was collected.
     */
    private static final String ADDITIONAL_VM_OPTIONS_VARIABLE = "zendeno.additionalVmOptions";

    /**
     * searchForJREs reads these three as compiler variables: the preferred minimum first, then the
     * plain minimum, each paired with the same maximum.
     */
    private static final String MAX_JAVA_VERSION_VARIABLE = "MAX_JAVA_VERSION";
    private static final String PREFERRED_MIN_JAVA_VERSION_VARIABLE = "PREFERRED_MIN_JAVA_VERSION";
    private static final String MIN_JAVA_VERSION_VARIABLE = "MIN_JAVA_VERSION";

    public static void initZendeNo() {
        FrontendApplication.G();
    }

    /**
     * Only a non-blank key causes name and company to be copied, and blank or whitespace-only
     * values are skipped. The result is true only when settings.a(null, null, false) returns
     * exactly -1.
     */
    public static boolean isLicenseValid(InstallerContext context) {
        p settings = m.a().l();
        String licenseKey = (String) context.getVariable("zendeno.licenseKey");
        if (licenseKey != null && licenseKey.trim().length() > 0) {
            settings.c(licenseKey);
            String licenseName = (String) context.getVariable("zendeno.licenseName");
            if (licenseName != null && licenseName.trim().length() > 0) {
                settings.a(licenseName);
            }
            String licenseCompany = (String) context.getVariable("zendeno.licenseCompany");
            if (licenseCompany != null && licenseCompany.trim().length() > 0) {
                settings.b(licenseCompany);
            }
        }
        return settings.a(null, null, false) == -1;
    }

    public static void searchForJREs(final InstallerContext context) {
        m app = m.a();
        d jreSettings = app.m();
        List knownJres = jreSettings.g();
        String newDefaultJVM = null;
        List vmOptions = new ArrayList();
        boolean use64Bit = false;
        // The search runs if both flags are false, no JRE is known yet, or jreSettings.i() is
        // false. An empty known list therefore always triggers it.
        if (!f.L.n() && !f.L.q() || knownJres.size() == 0 || !jreSettings.i()) {
            final ProgressInterface progress = context.getProgressInterface();
            progress.setStatusMessage("<html>Searching for JREs ...");
            // The callback shows the running count and the current directory in the progress UI,
            // and reports the installer's cancel state back to the search.
            e finder = new e(new e.b() {
                public void setJVMsFound(int number) {
                    progress.setStatusMessage("<html>Searching for JREs (<b>" + number + "</b> JREs found) ...");
                }

                public void setDirectory(String directory) {
                    progress.setDetailMessage(directory);
                }

                public boolean isCanceled() {
                    return context.isCancelling();
                }
            }, j.a, true);
            finder.b();
            // The snapshot is taken before new entries are added, so the loop below looks only at
            // JREs known before this search.
            Set existing = new HashSet(knownJres);
            newDefaultJVM = finder.d();
            String defaultJreName = null;
            for (h jre : (List<h>) (List) finder.c()) {
                // If no found JRE matches finder.d(), defaultJreName stays null and the next loop
                // keeps newDefaultJVM unchanged.
                if (jre.r_().equals(newDefaultJVM)) defaultJreName = jre.b();
                if (!existing.contains(jre)) knownJres.add(jre);
            }
            // keep an already known JRE as default if it has the same name as the detected one
            for (h jre : (Set<h>) existing) {
                if (jre.b().equals(defaultJreName)) {
                    newDefaultJVM = jre.r_();
                    break;
                }
            }
            jreSettings.d(newDefaultJVM);
            // A target keeps its own JVM only if the name is non-empty, resolves through c(), and
            // u() is true. Otherwise it gets the new default, so an empty name is always replaced.
            for (u target : (List<u>) (List) app.k()) {
                String definedJvmName = target.aT();
                h definedJre = !definedJvmName.equals("") ? jreSettings.c(definedJvmName) : null;
                if (definedJre == null || !definedJre.u()) {
                    target.n(newDefaultJVM);
                }
            }
            // On HP-UX, -d64 is added here, and the per-JRE branch below is skipped so the option
            // is not added twice.
            if (Util.isHpux()) {
                vmOptions.add("-d64");
                use64Bit = true;
            }
            if (!f.L.n() && !f.L.q()) {
                String maxJavaVersion = context.getCompilerVariable(MAX_JAVA_VERSION_VARIABLE);
                h jre = finder.a(context.getCompilerVariable(PREFERRED_MIN_JAVA_VERSION_VARIABLE), maxJavaVersion);
                // Falls back to the plain minimum when no JRE meets the preferred minimum within
                // the maximum.
                if (jre == null) jre = finder.a(context.getCompilerVariable(MIN_JAVA_VERSION_VARIABLE), maxJavaVersion);
                if (jre != null) {
                    if (!Util.isHpux()) {
                        // d() adds -d64 and marks 64-bit, and only when it is false can e() add
                        // -server.
                        if (jre.d()) {
                            vmOptions.add("-d64");
                            use64Bit = true;
                        } else if (jre.e()) {
                            vmOptions.add("-server");
                        }
                    }
                    if (jre.l()) use64Bit = true;
                    JVMSelector.setPreferredJVM(jre.b());
                }
            }
        }
        // This checks the JVM running the installer and runs even when the search was skipped.
        if (System.getProperty("sun.arch.data.model").equals("64")) {
            use64Bit = true;
        }
        if (use64Bit) {
            String additionalOption = bk.a();
            if (additionalOption != null) {
                vmOptions.add(additionalOption);
            }
        }
        // When nothing was collected, the variable is not written, so any earlier value stays.
        if (!vmOptions.isEmpty()) {
            context.setVariable(ADDITIONAL_VM_OPTIONS_VARIABLE, vmOptions.toArray(new String[0]));
        }
    }

    /**
     * Clears the detail text left by the JRE search. Any exception from app.r() is caught and
     * dropped, so the caller carries on either way.
     */
    public static void saveConfig(InstallerContext context) {
        ProgressInterface progressInterface = context.getProgressInterface();
        progressInterface.setDetailMessage("");
        progressInterface.setStatusMessage("Saving configuration ...");
        m app = m.a();
        app.m().b(true);
        try {
            app.r();
        } catch (Exception ex) {
        }
    }
}
