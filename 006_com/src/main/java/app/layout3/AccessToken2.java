/*
 * Empty type whose only role is an extra constructor parameter; callers pass null.
 */
package app.layout3;

class AccessToken2 {
	AccessToken2() {
	}
}
