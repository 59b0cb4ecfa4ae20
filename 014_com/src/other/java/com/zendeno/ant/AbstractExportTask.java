/*
 * Shared base for the export-style tasks, adding ignoreErrors, csvSeparator and a list of nested
 * parts, each with a name, a file and name/value options. The single-method createConfig from the
 * parent converts these Ant-side ExportPart and Option objects into buildtools part and option
 * objects. It then hands them to the wider createConfig that a subclass implements. Subclasses add
 * parts under their own element names through getExportParts.
 */
package com.zendeno.ant;

import com.zendeno.buildtools.b;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

public abstract class AbstractExportTask extends AbstractSnapshotTask {

  private boolean ignoreErrors;

  private String csvSeparator;

  private List<ExportPart> exportParts;

  public AbstractExportTask() {
    ignoreErrors = false;
    // The separator starts as an empty string rather than null and is forwarded unchanged when the
    // attribute is unset.
    csvSeparator = "";
    exportParts = new ArrayList<ExportPart>();
  }

  public void setIgnoreErrors(final boolean ignoreErrors) {
    this.ignoreErrors = ignoreErrors;
  }

  public void setCsvSeparator(final String csvSeparator) {
    this.csvSeparator = csvSeparator;
  }

  @Override
  protected b createConfig(final File libDir, final String obfuscator, final File mappingFile) {
    return createConfig(libDir, obfuscator, mappingFile, ignoreErrors, csvSeparator, createParts());
  }

  protected abstract com.zendeno.buildtools.a createConfig(File libDir, String obfuscator,
      File mappingFile, boolean ignoreErrors, String csvSeparator,
      List<com.zendeno.buildtools.a.a_2> parts);

  /**
   * Returns the live list, not a copy, so parts a subclass adds here are the ones createParts
   * later reads.
   */
  protected List<ExportPart> getExportParts() {
    return exportParts;
  }

  private List<com.zendeno.buildtools.a.a_2> createParts() {
    List<com.zendeno.buildtools.a.a_2> parts = new ArrayList<com.zendeno.buildtools.a.a_2>();
    // One buildtools part per ExportPart, in declaration order; name and file are not checked here
    // and may be null.
    for (ExportPart uip : exportParts) {
      parts.add(new com.zendeno.buildtools.a.a_2(uip.name, uip.file, createOptions(uip.options)));
    }
    return parts;
  }

  private List<com.zendeno.buildtools.a.b> createOptions(final List<Option> options) {
    List<com.zendeno.buildtools.a.b> globalOptions = new ArrayList<com.zendeno.buildtools.a.b>();
    for (Option option : options) {
      globalOptions.add(new com.zendeno.buildtools.a.b(option.name, option.value));
    }
    return globalOptions;
  }

  public static class ExportPart {

    private String name;

    private File file;

    private List<Option> options;

    public ExportPart() {
      options = new ArrayList<Option>();
    }

    /**
     * Ant calls addConfigured only after the nested option's attributes are set, so validate sees
     * their final values.
     */
    public void addConfiguredOption(final Option o) {
      o.validate();
      options.add(o);
    }

    public void setName(final String name) {
      this.name = name;
    }

    public void setFile(final File file) {
      this.file = file;
    }

  }

  public static class Option {

    private String name;

    private String value;

    public void setName(final String name) {
      this.name = name;
    }

    public void setValue(final String value) {
      this.value = value;
    }

    /**
     * Rejects a missing or blank name and a missing value, failing the build before the option is
     * stored.
     */
    private void validate() throws BuildException {
      if (name == null) {
        throw new BuildException("The property 'name' of all option elements must be set.");
      }
      // The trimmed name replaces the stored one, so " depth " is kept as "depth" and a
      // whitespace-only name fails the next check.
      name = name.trim();
      if (name.length() == 0) {
        throw new BuildException("The property 'name' of all option elements must not be empty.");
      }
      // The 'value' element may in fact be empty.
      if (value == null) {
        throw new BuildException("The property 'value' of all option elements must be set.");
      }
    }

  }

}
