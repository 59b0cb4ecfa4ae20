package app.layout3;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes the custom data of a ToolContext.
 */
public interface Persister {
	/**
	 * Writes the data of the context to the stream.
	 */ 
	void write(ToolContext context, Object data, ObjectOutputStream stream) throws IOException;
	/**
	 * Reads the data that write stored for the context; the stream must be positioned where write
	 * began.
	 */
	Object read(ToolContext context, ObjectInputStream stream) throws IOException;
	/**
	 * Resolves the data read for a context with respect to another context.
	 */
	Object resolve(ToolContext context, Object data, ToolContext g);
}
