package graphml.io;

import lib.io.graphml.input.CreationContext;
import lib.io.graphml.output.WriteContext;

/**
 * Resolves a name for a given base name, either during creation (reading) or during writing.
 */
public interface NameResolver {
  /**
   * Resolves a name for the given base name in the given creation context.
   * @param baseObjectName the base name
   * @param context the current CreationContext
   * @return the resolved name.
   */
  String resolveName(String baseObjectName, CreationContext context);
  /**
   * Same as the CreationContext overload, but resolves the name while writing rather than reading.
   */
  String resolveName(String baseObjectName, WriteContext context);
}
