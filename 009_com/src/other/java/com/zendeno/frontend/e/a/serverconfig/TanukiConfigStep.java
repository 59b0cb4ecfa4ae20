/*
 * Configures a server that is started through a service wrapper executable. Beyond the steps of
 * ExecutableConfigStep, it adds a chooser for a .conf file and builds a launch command from the
 * executable and that file. setupStep must run before buildCommandLine, because it creates the
 * configFileChooser that buildCommandLine reads.
 */
package com.zendeno.frontend.e.a.serverconfig;

import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.appserver.IntegrationWizard;
import com.zendeno.frontend.integration.appserver.WizardStep;
import com.zendeno.frontend.integration.appserver.wizard.FileLocationStep;

public class TanukiConfigStep extends ExecutableConfigStep {
  protected FileLocationStep configFileChooser;

  public TanukiConfigStep(String className) {
    super(className);
  }

  @Override
  public void setupStep(IntegrationWizard integrationWizard) {
    super.setupStep(integrationWizard);
    configFileChooser = new FileLocationStep(integrationWizard, new MultiFileFilter("conf", FrontendMessages.getMessage("file.type.service.wrapper.config.file")), "the config file", " in your " + getName() + " installation");
    configFileChooser.setName("locateTanukiConfigFile");
    // The config file step comes right after the executable step, and the jvm and startup steps
    // are wrapped by optionalStep.
    steps = new WizardStep[]{introStep, locationStep, optionalStep(jvmStep), executableStep, configFileChooser, optionalStep(startupStep), reviewStep, sessionStep};
  }

  @Override
  protected MultiFileFilter createFileFilter() {
    // On Windows the picker is limited to .exe files; other platforms use "*" with the same label.
    return new MultiFileFilter(platform.isWindows() ? "exe" : "*", FrontendMessages.getMessage("file.type.executable.files"));
  }

  @Override
  protected String getTargetDescription() {
    return "the executable";
  }

  @Override
  protected String getScriptName() {
    return "start_with_zendeno";
  }

  @Override
  protected String getExtraInfo() {
    return null;
  }

  @Override
  protected String buildCommandLine() {
    StringBuffer stringBuff = new StringBuffer();
    if (!platform.isWindows()) {
      // Off Windows the executable is run from the current directory: an executable named wrapper
      // gives "./wrapper", and appendArguments then extends it using the selected config file and
      // the executable.
      stringBuff.append("./");
    }
    stringBuff.append(executable.getName());
    appendArguments(stringBuff, configFileChooser.getSelectedFile(), executable);
    return stringBuff.toString();
  }

  @Override
  protected boolean isRequired() {
    return true;
  }
}
