/*
 * Static helpers that the init action calls in order. initZendeNo calls FrontendApplication.F();
 * isLicenseValid fills license data from installer variables and tests it; searchForJREs merges
 * found JREs into the stored model and collects VM options; saveConfig writes the model. Each
 * helper works on the shared instance from m.a(), so saveConfig stores the changes made by the
 * earlier steps.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InstalledFilesWrapper {
  private static final String SEARCHING_MESSAGE = "<html>Searching for JREs";
  private static final String ADDITIONAL_VM_OPTIONS = "zendeno.additionalVmOptions";

  private static final String MAX_JAVA_VERSION = "MAX_JAVA_VERSION";
  private static final String PREFERRED_MIN_JAVA_VERSION = "PREFERRED_MIN_JAVA_VERSION";
  private static final String MIN_JAVA_VERSION = "MIN_JAVA_VERSION";

  public static void initZendeNo() {
    FrontendApplication.F();
  }


  /**
   * Name and company are applied only when a non-blank key is set; a blank or missing key leaves
   * the stored data as is. The license counts as valid only when the check returns -1.
   */
  public static boolean isLicenseValid(InstallerContext context) {
    p licenseInfo = m.a().l();
    // If we have non-empty license settings, prefill the registration with it
    String key = (String) context.getVariable("zendeno.licenseKey");
    if (key != null && key.trim().length() > 0) {
      licenseInfo.c(key);
      String name = (String) context.getVariable("zendeno.licenseName");
      if (name != null && name.trim().length() > 0) {
        licenseInfo.a(name);
      }
      String company = (String) context.getVariable("zendeno.licenseCompany");
      if (company != null && company.trim().length() > 0) {
        licenseInfo.b(company);
      }
    }
    return licenseInfo.a(null, null, false) == -1;
  }

  public static void searchForJREs(InstallerContext context) {
    m appInfo = m.a();
    d jreModel = appInfo.m();

    List<h> jres = jreModel.g();
    List<String> additionalVmOptions = new ArrayList<String>();

    boolean x64 = false;
    // A search runs when either f.K test fails, when no JREs are known yet, or when jreModel.i()
    // is false. Otherwise only the 64-bit handling below applies.
    if ((!f.K.n() && !f.K.q()) || jres.size() == 0 || !jreModel.i()) {
      final ProgressInterface progressInterface = context.getProgressInterface();
      progressInterface.setStatusMessage(SEARCHING_MESSAGE + " ...");
      final e jreFinder = new e(new e.b() {
        @Override
        public void setJVMsFound(int jvmsFound) {
          progressInterface.setStatusMessage(SEARCHING_MESSAGE + " (<b>" + jvmsFound + "</b> JREs found) ...");
        }

        @Override
        public void setDirectory(String directoryName) {
          progressInterface.setDetailMessage(directoryName);
        }

        @Override
        public boolean isCanceled() {
          return context.isCancelling();
        }
      }, j.a, true);
      jreFinder.b();
      // This set holds the JREs known before the search. Found entries not in it are appended to
      // jres, which relies on h's equals and hashCode.
      HashSet<h> jreHash = new HashSet<h>(jres);

      String defaultJvm = jreFinder.d();
      String defaultJvmName = null;
      for (h info : (List<h>) (List) jreFinder.c()) {
        if (info.r_().equals(defaultJvm))
          defaultJvmName = info.b();
        if (!jreHash.contains(info))
          jres.add(info);
      }
      // look for corresponding default JRE by name
      for (h info : jreHash) {
        // A previously known JRE with the same name as the finder's default replaces the found
        // path, so existing entries win. If no found JRE matched defaultJvm, defaultJvmName stays
        // null, equals never matches, and the finder's value is kept.
        if (info.b().equals(defaultJvmName)) {
          defaultJvm = info.r_();
          break;
        }
      }
      jreModel.d(defaultJvm);
      // set JREs of all existing targets
      for (u modelType : (List<u>) (List) appInfo.k()) {
        String jrePath = modelType.aQ();
        h jreInfo = jrePath.equals("") ? null : jreModel.c(jrePath);
        // A target keeps its JRE only when its path is non-empty, resolves in the model and u()
        // holds. For example, an empty path is always reset to defaultJvm.
        if (jreInfo == null || !jreInfo.u()) {
          modelType.n(defaultJvm);
        } else {
          // keep existing JREs
        }
      }

      if (Util.isHpux()) {
        additionalVmOptions.add("-d64");
        x64 = true;
      }
      if (!f.K.n() && !f.K.q()) {
        String max = context.getCompilerVariable(MAX_JAVA_VERSION);
        // The preferred minimum version is tried first, then the plain minimum; both are capped by
        // MAX_JAVA_VERSION.
        h preferredJVM =
                jreFinder.a(context.getCompilerVariable(PREFERRED_MIN_JAVA_VERSION), max);
        if (preferredJVM == null)
          preferredJVM = jreFinder.a(context.getCompilerVariable(MIN_JAVA_VERSION), max);
        if (preferredJVM != null) {
          if (!Util.isHpux()) {
            if (preferredJVM.d()) {
              additionalVmOptions.add("-d64");
              x64 = true;
            } else if (preferredJVM.e()) {
              additionalVmOptions.add("-server");
            }
          }
          if (preferredJVM.l()) {
            x64 = true;
          }
          JVMSelector.setPreferredJVM(preferredJVM.b());
        }
      }
    }
    // This check runs even when no search happened, and it uses the data model of the installer's
    // own JVM.
    if (System.getProperty("sun.arch.data.model").equals("64"))
      x64 = true;

    if (x64) {
      String bitness64 = FrontendApplication.G();
      if (bitness64 != null)
        additionalVmOptions.add(bitness64);
    }
    // The variable is set only when at least one option was collected; otherwise any earlier value
    // is left unchanged.
    if (!additionalVmOptions.isEmpty()) {
      context.setVariable(ADDITIONAL_VM_OPTIONS, additionalVmOptions.toArray(new String[0]));
    }
  }

  public static void saveConfig(InstallerContext context) {
    ProgressInterface progressInterface = context.getProgressInterface();
    progressInterface.setDetailMessage("");
    progressInterface.setStatusMessage("Saving configuration ...");

    m appInfo = m.a();
    appInfo.m().b(true);
    // Any exception from r() is ignored, so the init action still returns true.
    try {
      appInfo.r();
    } catch (Exception e) {
    }
  }
}
