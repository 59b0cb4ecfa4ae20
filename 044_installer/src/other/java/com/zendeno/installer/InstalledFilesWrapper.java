/*
 * Static installer routines that work on the configuration object returned by n.b().
 * isLicenseValid copies the license fields from installer variables into it and runs its check.
 * searchForJREs merges newly found JREs into it, points targets without a usable JRE at the
 * preferred one, and publishes extra VM options as an installer variable. saveConfig sets a flag
 * on it and calls t(), so changes made by the other routines are in memory when that call runs.
 */
package com.zendeno.installer;

import com.welneria.framework.gui.cc;
import com.install4j.api.JVMSelector;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.zendeno.a.f;
import com.zendeno.b.d.d;
import com.zendeno.b.d.h;
import com.zendeno.b.n;
import com.zendeno.b.q;
import com.zendeno.b.v;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ai;
import com.zendeno.frontend.b.g.a.e;
import com.zendeno.frontend.b.g.a.g;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class InstalledFilesWrapper {
  /**
   * Installer variable that receives a String[] of extra VM options, and only when at least one
   * option was collected.
   */
  private static final String ADDITIONAL_VM_OPTIONS_VARIABLE = "zendeno.additionalVmOptions";

  /**
   * Compiler variables that give the version bounds used to pick the JRE for JVMSelector.
   */
  private static final String MAX_JAVA_VERSION_VARIABLE = "MAX_JAVA_VERSION";
  private static final String PREFERRED_MIN_JAVA_VERSION_VARIABLE = "PREFERRED_MIN_JAVA_VERSION";
  private static final String MIN_JAVA_VERSION_VARIABLE = "MIN_JAVA_VERSION";

  /**
   * Initializes the ZendeNo configuration.
   */
  public static void initZendeNo() {
    FrontendApplication.G();
  }

  /**
   * Applies the license entered in the installer, if any, and checks the license.
   * @param context install4j context
   * @return true if the license is valid
   */
  public static boolean isLicenseValid(InstallerContext context) {
    q licenseSettings = n.b().n();
    String licenseKey = (String)context.getVariable("zendeno.licenseKey");
    // A blank or missing key leaves the stored license untouched. Name and company are only
    // applied together with a non-blank key.
    if (licenseKey != null && !licenseKey.trim().isEmpty()) {
      licenseSettings.d(licenseKey);
      String licenseName = (String)context.getVariable("zendeno.licenseName");
      if (licenseName != null && !licenseName.trim().isEmpty()) {
        licenseSettings.a(licenseName);
      }
      String licenseCompany = (String)context.getVariable("zendeno.licenseCompany");
      if (licenseCompany != null && !licenseCompany.trim().isEmpty()) {
        licenseSettings.b(licenseCompany);
      }
    }
    int licenseCheckReturnCode = licenseSettings.a(null, null, false);
    // -1 is the only return code treated as valid; every other code gives false.
    return licenseCheckReturnCode == -1;
  }

  /**
   * Searches for JREs that can be used by ZendeNo and sets the additional VM options.
   * @param context install4j context
   */
  public static void searchForJREs(InstallerContext context) {
    n configManager = n.b();
    d jreSettings = configManager.o();

    List<h> jres = jreSettings.k();
    List<String> additionalVMParametersList = new ArrayList<>();
    boolean is64Bit = false;
    // The search runs if both f.e() and f.f() are false, if no JREs are configured, or if m() is
    // false. Otherwise only the 64-bit detection below runs.
    if ((!f.e() && !f.f()) || jres.isEmpty() || !jreSettings.m()) {
      // The destination "jre" directory is passed only in installer mode, so other modes search
      // with null.
      File jre = "installer".equals(context.getVariable("sys.installerApplicationMode")) ? context.getDestinationFile("jre") : null;
      ProgressInterface progressInterface = context.getProgressInterface();
      progressInterface.setStatusMessage(cc.c(InstallerMessages.getString("searching.for.jres.label")));
      e jreSearch = searchJreCandidates(context, progressInterface, jre);

      // This snapshot is taken before candidates are appended. The contains check and the second
      // loop therefore only see JREs that were configured before the search, matched via h's
      // equals and hashCode.
      Set<h> foundJres = new HashSet<>(jres);
      String preferredJreId = jreSearch.d();
      String preferredJreName = null;
      for (h foundJre : jreSearch.c()) {
        if (foundJre.v_().equals(preferredJreId))
          preferredJreName = foundJre.b();
        if (!foundJres.contains(foundJre))
                jres.add(foundJre);
      }
      // recompute the preferredJreId in case the preferred JRE was an already configured JRE
      for (h foundJre : foundJres) {
        if (foundJre.b().equals(preferredJreName)) {
          preferredJreId = foundJre.v_();
          break;
        }
      }
      jreSettings.g(preferredJreId);
      // A target keeps its JRE only when its id is non-empty, resolves through f(), and passes
      // p(). Otherwise it is switched to the preferred id.
      for (v target : configManager.m()) {
        h jre2 = null;
        String jreId = target.aY();
        if (!jreId.isEmpty()) {
          jre2 = jreSettings.f(jreId);
        }
        if (jre2 == null || !jre2.p()) {
          target.o(preferredJreId);
        }
      }
      // On HP-UX, -d64 is added and the 64-bit path is taken regardless of the chosen JRE.
      if (Util.isHpux()) {
        additionalVMParametersList.add("-d64");
        is64Bit = true;
      }
      if ((f.e() || f.f()) || Objects.equals("true", context.getCompilerVariable("bundledJre"))) {
        if (f.a()) {
          // no preferred JVM is set here, so remove the stored preferred JRE file
          File pref_jre_cfg = new File(new File(context.getInstallationDirectory(), ".install4j"), "pref_jre.cfg");
          //noinspection ResultOfMethodCallIgnored
          pref_jre_cfg.delete();
        }
      } else {
        String maxJavaVersion = context.getCompilerVariable(MAX_JAVA_VERSION_VARIABLE);
        // The preferred minimum version is tried first, falling back to the plain minimum. Both
        // lookups use the same maximum, and if both return null no preferred JVM is set.
        h preferredJre = jreSearch.a(context.getCompilerVariable(PREFERRED_MIN_JAVA_VERSION_VARIABLE), maxJavaVersion);
        if (preferredJre == null)
          preferredJre = jreSearch.a(context.getCompilerVariable(MIN_JAVA_VERSION_VARIABLE), maxJavaVersion);
        if (preferredJre != null) {
          if (preferredJre.d())
            additionalVMParametersList.add("-server");
          if (preferredJre.k())
            is64Bit = true;

          JVMSelector.setPreferredJVM(preferredJre.b());
        }
      }
    }

    // A 64-bit installer JVM also enables the performance hint, even when the search was skipped.
    if ("64".equals(System.getProperty("sun.arch.data.model")))
      is64Bit = true;

    if (is64Bit) {
      String performanceHintsParameter = ai.a();
      if (performanceHintsParameter != null)
        additionalVMParametersList.add(performanceHintsParameter);
    }

    // Example: on HP-UX with a chosen JRE whose d() is true and a non-null hint, the variable
    // becomes ["-d64", "-server", hint].
    if (!additionalVMParametersList.isEmpty()) {
      context.setVariable(ADDITIONAL_VM_OPTIONS_VARIABLE, additionalVMParametersList.toArray(new String[0]));
    }
  }

  /**
   * Searches for JRE candidates.
   * @param context install4j context
   * @param progressInterface the progress interface
   * @param jre the optional bundled JRE directory
   * @return e object containing the candidates
   */
  private static e searchJreCandidates(InstallerContext context, ProgressInterface progressInterface, File jre) {
    // The callback mirrors the search progress in the installer UI and lets the search stop once
    // the installer is cancelling.
    e jreSearch = new e(new e.b() {
      public void setJVMsFound(int count) {
        progressInterface.setStatusMessage(cc.c(InstallerMessages.getBoldArgumentsHtmlString("0.jres.found.label", count)));

      }

      public void setDirectory(String directory) {
        progressInterface.setDetailMessage(directory);
      }

      public boolean isCanceled()  {
        return context.isCancelling();
      }
    }, g.a, true, jre);
    jreSearch.b();
    return jreSearch;
  }

  /**
   * Saves the configuration.
   * @param context install4j context
   */
  public static void saveConfig(InstallerContext context) {
    ProgressInterface progressInterface = context.getProgressInterface();
    progressInterface.setDetailMessage("");
    progressInterface.setStatusMessage(InstallerMessages.getString("saving.configuration.label"));

    n configManager = n.b();
    configManager.o().c(true);

    // Failures from t() are swallowed, so the installer continues and reports nothing.
    try {
      configManager.t();
    } catch (Exception ignored) {
      // continue
    }
  }

}
