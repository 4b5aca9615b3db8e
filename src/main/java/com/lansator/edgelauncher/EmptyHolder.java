/*
 * Declares an empty final class with no members or behavior of its own.
 */
package com.lansator.edgelauncher;

public final class EmptyHolder {
}
