// Stand-in for the WTP generic server launch delegate, which only the Eclipse host (Web Tools Platform) supplies.
package org.eclipse.jst.server.generic.core.internal;

import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * Starts a generic server as the Java application its launch configuration describes.
 */
public class GenericServerLaunchConfigurationDelegate extends JavaLaunchDelegate {
}
