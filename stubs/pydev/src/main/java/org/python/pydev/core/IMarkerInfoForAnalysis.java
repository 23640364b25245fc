// Stand-in for the code model's view of an analysis marker: only the members the language server implements.
package org.python.pydev.core;

public interface IMarkerInfoForAnalysis {

    Integer getPyDevAnalisysType();

    boolean hasPosition();

    int getOffset();

    int getLength();

    void delete();

    Object getPyLintMessageIdAttribute();

    Object getFlake8MessageId();

    Object getMessage();
}
