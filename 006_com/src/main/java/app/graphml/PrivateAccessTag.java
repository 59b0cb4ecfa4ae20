package app.graphml;

/**
 * Marker type used to reach the private constructor of StylePropertiesHandler.
 */
class PrivateAccessTag {
}
