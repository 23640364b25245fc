// Stand-in for the code model's editor source viewer (no editor widgets in a language server).
package org.python.pydev.core;

public interface IPySourceViewer {

}
