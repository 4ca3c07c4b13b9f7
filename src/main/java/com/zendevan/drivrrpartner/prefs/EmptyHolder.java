/*
 * Declares an empty class with no fields or methods.
 */
package com.zendevan.drivrrpartner.prefs;

public class EmptyHolder {
}
