package io.graphml.reader;

/**
 * An artificial parameter class to mark the constructor that 
 * instantiates ParserLookup instances. 
 */
class ConstructorMarker {

  /**
   * Default constructor.
   */
  ConstructorMarker() {
    super();
  }
}
