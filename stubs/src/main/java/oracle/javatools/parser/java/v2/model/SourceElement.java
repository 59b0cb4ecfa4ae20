// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.javatools.parser.java.v2.model;

/**
 * The place of a declaration in its source file.
 */
public interface SourceElement {

    int getStartOffset();
}
