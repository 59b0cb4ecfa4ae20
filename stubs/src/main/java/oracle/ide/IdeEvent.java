// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide;

import java.util.EventObject;

public class IdeEvent extends EventObject {

    public IdeEvent(Object source) {
        super(source);
    }
}
