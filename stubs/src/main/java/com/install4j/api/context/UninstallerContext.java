// Stand-in for the installer runtime's com.install4j.api.context.UninstallerContext (not the real product): only the members this project calls.
package com.install4j.api.context;

public interface UninstallerContext extends Context {
}
