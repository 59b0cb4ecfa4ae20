/*
 * Declares an empty package-private class that holds no state or behavior.
 */
package app.swing.table;

class ConstructorTag {
}
