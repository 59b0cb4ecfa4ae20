/*
 * Prepares the environment, starts the frontend headless, initialises its bin directories and then
 * runs an IntegrationScenario built with 0.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.integration.scenario.IntegrationScenario;

public class IntegrationApplication {

  public static void main(String[] args) {
    FrontendApplication.prepareEnvironment();
    FrontendApplication.startHeadless();
    FrontendApplication.getInstance().initBinDirs();
    new IntegrationScenario(0).run();
  }

}
