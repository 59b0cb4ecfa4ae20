/*
 * One entry of the integration chooser: a name, a shared icon, and a current selection among its
 * IntegrationType values. Entries sort by name, ignoring case. create builds the list-backed kind,
 * whose selection starts at its first type and changes through selectById.
 */
package com.zendeno.frontend.e.a.wizard;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Icon;

import com.zendeno.frontend.Resources;
import com.zendeno.frontend.integration.appserver.IntegrationType;

public abstract class ServerChoice implements Comparable {
  public static final Icon serverIcon = Resources.getIcon("integration_server_16.png");

  private static class ListServerChoice extends ServerChoice {
    private List<IntegrationType> choices;
    private IntegrationType selected;

    public ListServerChoice(String name, List<IntegrationType> choices) {
      super(name);
      this.choices = choices;
      // The list must have at least one element, since List.getFirst throws NoSuchElementException
      // on an empty list.
      selected = choices.getFirst();
    }

    @Override
    public List<IntegrationType> getChoices() {
      return choices;
    }

    @Override
    public IntegrationType getSelected() {
      return selected;
    }

    @Override
    protected void setSelected(IntegrationType selected) {
      this.selected = selected;
    }

    @Override
    public int compareTo(Object o) {
      return super.compareByName((ServerChoice)o);
    }
  }

  /**
   * Creates a server choice that groups the given choices, skipping null entries.
   */
  public static ServerChoice create(String name, IntegrationType... choices) {
    // Nulls are removed while argument order is kept, so create("Resin", null, t) yields a list
    // holding only t, which becomes the selection.
    return new ListServerChoice(name, Arrays.stream(choices).filter(Objects::nonNull).collect(Collectors.toList()));
  }

  private String name;

  public ServerChoice(String name) {
    this.name = name;
  }

  public abstract List<IntegrationType> getChoices();
  public abstract IntegrationType getSelected();

  protected abstract void setSelected(IntegrationType selected);

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  public Icon getIcon() {
    return serverIcon;
  }

  public int compareByName(ServerChoice t1) {
    // Both names are lowercased with Locale.ROOT, so the order does not depend on the default
    // locale; "JBoss" sorts before "resin" because "jboss" < "resin".
    return name.toLowerCase(Locale.ROOT).compareTo(t1.name.toLowerCase(Locale.ROOT));
  }

  public void selectById(int id) {
    // Only types returned by getChoices() can be selected, and an id with no match leaves the
    // selection unchanged.
    getChoices().stream().filter(choice -> choice.getId() == id).findFirst().ifPresent(this::setSelected);
  }

  @Override
  public int compareTo(Object o) {
    return compareByName((ServerChoice)o);
  }
}
