// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.javatools.parser.java.v2.model;

/**
 * A method or constructor of the Java model.
 */
public interface JavaMethod {

    JavaClass getOwningClass();

    SourceElement getSourceElement();
}
