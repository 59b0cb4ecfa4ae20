// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.javatools.parser.java.v2.model;

public interface JavaType {

    String getQualifiedName();
}
