/*
 * A ScriptConfig with an extra enabled flag that defaults to false and is saved with the base
 * fields under "enabled". Copy and clone both go through the base copy and cast the result back to
 * this type.
 */
package com.zendeno.script;

import com.welneria.scripting.ScriptException;

import java.io.IOException;

import org.jdom2.Element;

public class ConditionalScriptConfig extends ScriptConfig {
  private boolean enabled = false;

  public ConditionalScriptConfig(String elementName, String baseName, String originName) {
    super(elementName, baseName, originName);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    firePropertyChange("enabled", this.enabled, enabled);
    this.enabled = enabled;
  }

  @Override
  protected void writeExtras(Element e) {
    super.writeExtras(e);
    writeBoolean(e, "enabled", enabled);
  }

  @Override
  protected void readExtras(Element e) {
    super.readExtras(e);
    enabled = readBoolean(e, "enabled", enabled);
  }

  @Override
  public void compile(ScriptMethod sm, CompileContext cc) throws IOException, ScriptException {
    // While disabled the call returns without touching the context, so no origin is pushed and no
    // id is drawn from the counter.
    if (enabled) super.compile(sm, cc);
  }

  public ConditionalScriptConfig copyConditional() {
    return (ConditionalScriptConfig)super.copy();
  }

  @Override
  public String toString() {
    return "ConditionalScriptConfig{" +
           "code='" + getCode() + '\'' +
           "enabled=" + enabled +
           '}';
  }

  @Override
  public ScriptConfig copy() {
    return copyConditional();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copyConditional();
  }
}
