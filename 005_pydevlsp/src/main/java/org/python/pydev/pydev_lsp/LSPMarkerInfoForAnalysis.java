/*
 * Adapts a selection, a message and a numeric code into the marker-info shape that analysis code
 * expects. The region's offset and length are copied at construction, so later document edits do
 * not move them, and a position is always reported as present.
 */
package org.python.pydev.pydev_lsp;

import org.eclipse.jface.text.IRegion;
import org.python.pydev.core.IMarkerInfoForAnalysis;
import org.python.pydev.core.docutils.PySelection;

public class LSPMarkerInfoForAnalysis implements IMarkerInfoForAnalysis {

    private int offset;
    private int len;
    private String message;
    private String code;
    private int codeAsInt;

    public LSPMarkerInfoForAnalysis(PySelection ps, String message, String code) {
        IRegion region = ps.getRegion();
        this.offset = region.getOffset();
        this.len = region.getLength();
        this.message = message;
        this.code = code;
        // The code must be a decimal integer string such as "12"; anything else makes parseInt
        // throw NumberFormatException and construction fails.
        this.codeAsInt = Integer.parseInt(code);
    }

    @Override
    public Integer getPyDevAnalisysType() {
        return this.codeAsInt;
    }

    @Override
    public boolean hasPosition() {
        return true;
    }

    @Override
    public int getOffset() {
        return this.offset;
    }

    @Override
    public void delete() {

    }

    @Override
    public Object getPyLintMessageIdAttribute() {
        return null;
    }

    @Override
    public Object getFlake8MessageId() {
        return null;
    }

    @Override
    public int getLength() {
        return this.len;
    }

    @Override
    public Object getMessage() {
        return this.message;
    }

}
