// Stand-in for the WTP external server launch delegate, which only the Eclipse host (Web Tools Platform) supplies.
package org.eclipse.jst.server.generic.core.internal;

/**
 * Starts a generic server that runs from an external start script.
 */
public class ExternalLaunchConfigurationDelegate extends GenericServerLaunchConfigurationDelegate {
}
