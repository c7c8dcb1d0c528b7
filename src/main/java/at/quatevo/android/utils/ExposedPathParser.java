/*
 * Subclass of PathParser that adds no members of its own.
 */
package at.quatevo.android.utils;

public class ExposedPathParser extends PathParser {
}
