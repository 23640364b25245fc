// Stand-in for the code model's editor configuration (no editor widgets in a language server).
package org.python.pydev.core;

public interface IPyEditConfigurationWithoutEditor {

}
