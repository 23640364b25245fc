/*
 * Checked exception thrown when the plugin's version string is "Unknown".
 */
package org.python.pydev.pydev_lsp.lic;

public class UnknownVersionException extends Exception {
}
