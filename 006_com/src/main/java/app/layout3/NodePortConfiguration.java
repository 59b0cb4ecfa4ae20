/*
 * Holds a named set of port handlers, filled by NodePortConfigRegistry.addConfiguration; a null
 * handler makes PortCandidate use its fallback behavior.
 */
package app.layout3;

final class NodePortConfiguration
{
  /**
   * Reported by PortCandidate.getConfigurationName.
   */
  final String name;
  qi painter;
  qf hitTester;
  qh pointHitTester;
  qe boundsProvider;
  qj updater;
  ql userDataCopier;
  qk boundsSetter;

  NodePortConfiguration(String name)
  {
    this.name = name;
  }
}
