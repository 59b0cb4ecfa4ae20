package app.graphml;

import java.io.IOException;

/**
 * Writes the source path, target path and representative edge id of an
 * edge to a GraphML file.
 * This is inverse to EdgeParser.
 * @see EdgeParser
 */
public class EdgeWriter implements GraphicsWriter {

  private EdgeModel edgeModel;

  public EdgeWriter( EdgeModel model ) {
    edgeModel = model;
  }

  public void write( Object item, GraphmlWriter out ) throws IOException {
    EdgeData data = (EdgeData) item;
    out.writeEscapedAttribute( "sourcePath", data.getSourcePath() );
    out.writeEscapedAttribute( "targetPath", data.getTargetPath() );
    if ( data.getRepresentative() >= 0 ) {
      out.writeIntAttribute( "representative", data.getRepresentative() );
    }
  }

}
