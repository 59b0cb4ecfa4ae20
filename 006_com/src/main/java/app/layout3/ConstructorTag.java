package app.layout3;

/**
 * Disambiguation
 *
 */
class ConstructorTag {
}
