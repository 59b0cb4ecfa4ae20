// Stand-in for the TestNG launch delegate, which only the Eclipse host (TestNG plug-in) supplies.
package org.testng.eclipse.launch;

import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * Runs a TestNG launch configuration as the Java application it describes.
 */
public class TestNGLaunchConfigurationDelegate extends JavaLaunchDelegate {
}
