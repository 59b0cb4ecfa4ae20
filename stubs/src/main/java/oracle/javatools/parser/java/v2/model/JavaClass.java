// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.javatools.parser.java.v2.model;

import java.net.URL;

/**
 * A class of the Java model, with its source file and position.
 */
public interface JavaClass extends JavaType {

    URL getURL();

    SourceElement getSourceElement();

    JavaMethod getDeclaredConstructor(JavaType[] parameterTypes);

    JavaMethod getDeclaredMethod(String name, JavaType[] parameterTypes);

    JavaMethod getMethod(String name, JavaType[] parameterTypes);
}
