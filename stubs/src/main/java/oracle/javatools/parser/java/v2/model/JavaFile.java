// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.javatools.parser.java.v2.model;

import java.net.URL;

/**
 * A Java source file and the classes it declares.
 */
public interface JavaFile {

    URL getURL();

    JavaClass getPrimaryClass();

    JavaClass[] getClasses();
}
