// Stand-in for the WTP Tomcat launch delegate, which only the Eclipse host (Web Tools Platform) supplies.
package org.eclipse.jst.server.tomcat.core.internal;

import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * Starts a Tomcat server as the Java application its launch configuration describes.
 */
public class TomcatLaunchConfigurationDelegate extends JavaLaunchDelegate {
}
