/*
 * Integrates a WebSphere server by editing its server.xml. The chosen file must hold a Server
 * element, either as the root or as a child of the root, with processDefinitions and jvmEntries
 * below it. The generic JVM arguments are written into jvmEntries before the configuration is
 * stored. onStepChanged drives this: it re-reads and checks the file as the user moves between the
 * startup, review, config file and session steps. When a check fails it calls resetConfig and
 * vetoes the move by returning false.
 */
package com.zendeno.frontend.e.a.serverconfig;

import com.welneria.framework.xml.XmlUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.appserver.IntegrationWizard;
import com.zendeno.frontend.integration.appserver.WizardStep;
import com.zendeno.frontend.integration.appserver.wizard.ConfigLocationStep;
import com.zendeno.frontend.integration.appserver.wizard.WebSphereLocationStep;
import com.zendeno.model.SessionConfig;

import java.io.File;

import org.jdom2.Element;

public class WebSphereConfigStep extends XmlConfigStep {
  private static final String SERVER_ELEMENT = "Server";
  private static final String JVM_ENTRIES_ELEMENT = "jvmEntries";
  private static final String GENERIC_JVM_ARGUMENTS = "genericJvmArguments";
  private static final String PROCESS_DEFINITIONS_ELEMENT = "processDefinitions";

  public WebSphereConfigStep(String className) {
    super(className);
  }

  @Override
  protected boolean isOptional() {
    return false;
  }

  private boolean hasValidServer() {
    Element rootElement = findServerElement();
    // The short-circuit order matters: storeConfig runs only after a Server element was found and
    // checkProcessDefinitions has already written the JVM arguments into it.
    return rootElement != null && checkProcessDefinitions(rootElement) && storeConfig();
  }

  private Element findServerElement() {
    Element rootElement = null;
    if (configRoot.getName().equals("Server")) {
      rootElement = configRoot;
    } else {
      // The loop does not stop at the first match, so when several children are named Server, the
      // last one wins.
      for (Object o : configRoot.getChildren()) {
        Element element = (Element) o;
        if (element.getName().equals("Server")) {
          rootElement = element;
        }
      }
    }

    // Shows an error dialog naming the file and returns null, which hasValidServer treats as
    // failure.
    if (rootElement == null) {
      Resources.showMessage(dialogParent, dialogTitle, FrontendMessages.buildText("websphere.config.file.error.message", "The file {0,comment:file path}\ndoes not seem to be a valid Websphere configuration file.").format(configFile), 0);
      return null;
    }
    return rootElement;
  }

  @Override
  public String getConfigFileName() {
    return "server.xml";
  }

  @Override
  protected ConfigLocationStep createSubStep(IntegrationWizard integrationWizard) {
    return new WebSphereLocationStep(integrationWizard, this);
  }

  @Override
  protected File resolveFile(File file) {
    // The chosen file is used as is, so configFile and resolvedConfigFile end up as the same file.
    return file;
  }

  @Override
  public boolean onStepChanged(String fromClass, String toClass) {
    // Going from the startup or review step to the config file step re-reads the selection; a file
    // that fails checkConfigFile resets the configuration and blocks the move.
    if ((fromClass.equals(startupStep.getName()) || fromClass.equals(reviewStep.getName())) && toClass.equals(configFileStep.getName())) {
      configFile = configFileStep.getSelectedFile();
      resolvedConfigFile = resolveFile(configFile);
      if (!checkConfigFile()) {
        resetConfig();
        return false;
      }
    }
    if (fromClass.equals(reviewStep.getName()) && !toClass.equals(sessionStep.getName())) {
      // Leaving review for any step other than the session step refreshes the file and calls
      // updateConfig; for a step named A on target host B, the session name becomes "A on B".
      sessionName = getName() + " on " + getTargetHost();
      configFile = configFileStep.getSelectedFile();
      resolvedConfigFile = resolveFile(configFile);
      updateConfig();
    } else if (fromClass.equals(sessionStep.getName()) && toClass.equals(reviewStep.getName())) {
      // Going from the session step to review reads the file again and needs a valid server. The
      // session step then gets a config built from the current sessionName, and sessionName takes
      // that config's name.
      readConfigFile();
      if (!hasValidServer()) {
        resetConfig();
        return false;
      } else {
        SessionConfig oldConfig = createSessionConfig(sessionName, null, null);
        sessionName = oldConfig.getName();
        sessionStep.setSessionConfig(oldConfig);
      }
    }
    // Any transition not vetoed above is passed on to the superclass, and its result is returned.
    return super.onStepChanged(fromClass, toClass);
  }

  private boolean checkProcessDefinitions(Element rootElement) {
    // This check also changes the document: on success it sets genericJvmArguments under
    // jvmEntries to getJvmArguments(). Each missing element shows its own error dialog and makes
    // the method return false.
    Element processDefinitionsElement = rootElement.getChild("processDefinitions");
    if (processDefinitionsElement == null) {
      Resources.showMessage(dialogParent, dialogTitle, FrontendMessages.buildText("websphere.root.element.error.message", "The selected Websphere application server does not\ncontain a {0,comment:XML tag} element.").format("processDefinitions"), 0);
      return false;
    } else {
      Element jvmEntriesElement = processDefinitionsElement.getChild("jvmEntries");
      if (jvmEntriesElement == null) {
        Resources.showMessage(dialogParent, dialogTitle, FrontendMessages.buildText("websphere.nested.element.error.message", "The {0,comment:XML tag} element of the selected Websphere application\nserver does not contain a {1,comment:XML tag} element.").format("processDefinitions", "jvmEntries"), 0);
        return false;
      } else {
        XmlUtil.setValue(jvmEntriesElement, "genericJvmArguments", getJvmArguments());
        return true;
      }
    }
  }

  @Override
  public void setupStep(IntegrationWizard integrationWizard) {
    super.setupStep(integrationWizard);
    // No executable step is listed; the config file step comes right after the optional jvm step.
    steps = new WizardStep[]{introStep, locationStep, optionalStep(jvmStep), configFileStep, optionalStep(startupStep), reviewStep, sessionStep};
  }

  @Override
  protected boolean isSearchable() {
    return false;
  }

  @Override
  public String[] getConfigFileNames() {
    return new String[]{"server.xml"};
  }
}
