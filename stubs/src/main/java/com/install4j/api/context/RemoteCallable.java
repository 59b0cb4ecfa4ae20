// Stand-in for the installer runtime's com.install4j.api.context.RemoteCallable (not the real product): only the members this project calls.
package com.install4j.api.context;

import java.io.Serializable;

/**
 * Code that a context runs with other privileges; its result travels back serialized.
 */
public interface RemoteCallable extends Serializable {

    Serializable execute();
}
