/*
 * Adapts one Jdk to a table row: getValue and setValue map JdkColumn cells to the JDK's
 * properties, and validate checks each edit before it is stored. Validating a home directory also
 * reconfigures the JDK from that directory through the owning JdkTable, which then repaints the
 * version cell. The online Javadoc location derived from the version is the default Javadoc
 * setting for newly added JDKs.
 */
package com.welneria.jdk.config;

import com.welneria.bundle.jdk.model.Jdk;
import com.welneria.framework.gui.table.list.ColumnTableModel;
import com.welneria.framework.gui.table.list.ListEditorBase;
import com.welneria.framework.util.VersionParser;
import com.jidesoft.validation.ValidationResult;

import java.io.File;

import javax.swing.SwingUtilities;

public class JdkRow<C extends Jdk> extends ColumnTableModel<JdkColumn> {

  private JdkTable<C> table;

  private C jdk;
  
  /**
  * @param jdk the jdk represented by the row.
  */
  public JdkRow(C jdk, JdkTable<C> table) {
    this.jdk = jdk;
    this.table = table;
  }
  
  public C getJdk() {
    return jdk;
  }

  @Override
  protected ValidationResult validate(Object oldValue, Object newValue, JdkColumn column, ListEditorBase listEditor) {
    // All validated columns hold strings, so the cast and trim apply to each; whitespace-only
    // input counts as empty.
    String newString = ((String)newValue).trim();
    switch(column) {
      case NAME: {
        if(newString.length() == 0) {
          return new ValidationResult(0, false, 1, "Please enter a name for this JDK.");
        }
        // hasJdkNamed also sees this row's own name, so the check runs only when the value
        // changed; otherwise keeping a name would be rejected.
        if(!newValue.equals(oldValue) && table.hasJdkNamed(newString)) {
          return new ValidationResult(0, false, 1, "This name already exists.");
        }
        break;
      }
      case JAVA_HOME: {
        if(newString.length() == 0) {
          return new ValidationResult(0, false, 1, "Please enter a home directory of a JDK.");
        }
        // configureFromDirectory shows its own message on failure, so the result carries no text;
        // on success it has already set the version, JRE flag, home and possibly the name on this
        // JDK.
        if(!table.configureFromDirectory(newString, jdk)) {
          return new ValidationResult(0, false, 0);
        }
        // Deferred so that the version cell is repainted after the current edit has finished.
        SwingUtilities.invokeLater(() -> table.refreshVersion(this));
        break;
      }
      case JAVADOC_DIRECTORY: {
        // Accepts an empty value, a URL, or a directory containing index.html.
        if(!com.welneria.bundle.jdk.JdkUtils.isUrl(newString) && newString.length() > 0 && !new File(newString, "index.html").exists()) {
          return new ValidationResult(0, false, 1, "Please enter a valid Javadoc directory or URL for this JDK.");
        }
        break;
      }
      default:
        break;
    }
    return ValidationResult.OK;
  }

  @Override
  protected Object getValue(JdkColumn column) {
    switch(column) {
      case NAME:
        return jdk.getName();
      case JAVA_HOME:
        return jdk.getJavaHome();
      case JAVADOC_DIRECTORY:
        return jdk.getJavadocDirectory();
      case JAVA_VERSION:
        return jdk.getVersion();
      default:
        throw new RuntimeException(column.toString());
    }
  }

  @Override
  protected void setValue(Object value, JdkColumn column) {
    switch(column) {
      case NAME:
        jdk.setName((String)value);
        break;
      case JAVA_HOME:
        jdk.setJavaHome((String)value);
        break;
      case JAVADOC_DIRECTORY:
        jdk.setJavadocDirectory((String)value);
        break;
      default:
        throw new RuntimeException(column.toString());
    }
  }

  @Override
  protected Class<JdkColumn> getColumnType() {
    return JdkColumn.class;
  }
  
  //------------------------------------------------------------------------------------------
  
  public String getJavadocUrl() {
    String versionNumber = jdk.getVersion();
    try {
      int version = VersionParser.parseMajorVersion(versionNumber);
      // Major versions above 10 use the newer path layout of the online docs and lower ones the
      // older layout; 17 and 8, for example, take the two different forms.
      if(version > 10) {
        return "https://docs.oracle.com/en/java/javase/" + version + "/docs/api/";
      }
      return "https://docs.oracle.com/javase/" + version +"/docs/api/";
    }
    catch(NumberFormatException e) {
      // An unparsable version gives an empty Javadoc setting instead of an exception.
      return "";
    }
  }

  public void syncJavadocDirectory() {
    jdk.setJavadocDirectory(getJavadocUrl());
  }

}
