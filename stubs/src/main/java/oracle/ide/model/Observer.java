// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.model;

public interface Observer {

    void update(Object source, UpdateMessage message);
}
