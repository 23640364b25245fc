/*
 * Converts between Eclipse/PyDev document positions and LSP structures (locations, ranges, text
 * edits, selections). It also coerces loosely typed setting values into int, boolean, map or
 * string. Range conversions from offsets go through PySelection to get line and column; the other
 * constructors copy line and column values as given.
 */
package org.python.pydev.pydev_lsp;

import java.net.URI;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.ls.core.Selection;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.python.pydev.ast.item_pointer.ItemPointer;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.core.log.Log;
import org.python.pydev.shared_core.structure.Tuple;

/**
 * Class to deal with translation into the LSP structure
 *
 */
public class StructureTranslationUtilities {

    /**
     * Returns null when the pointer has no file URI. Line and column values are copied from the
     * pointer unchanged.
     */
    public static Location toLocation(ItemPointer itemPointer) {
        URI fileAsURI = itemPointer.getFileAsURI();
        if (fileAsURI != null) {
            Position start = new Position(itemPointer.start.line, itemPointer.start.column);
            Position end = new Position(itemPointer.end.line, itemPointer.end.column);
            Range range = new Range(start, end);
            return new Location(fileAsURI.toString(), range);
        }
        return null;
    }

    /**
     * Adds the character to the line's start offset, so a line starting at offset 10 with
     * character 4 gives 14. The character is not checked against the line length, and an unknown
     * line yields -1.
     */
    public static int toOffset(IDocument document, Position position) {
        try {
            IRegion lineInformation = document.getLineInformation(position.getLine());
            return lineInformation.getOffset() + position.getCharacter();
        } catch (BadLocationException e) {
            LSPLog.log(e);
            return -1;
        }
    }

    /**
     * The end position is found from offset + length, so a zero length gives an empty range at the
     * offset.
     */
    public static Range toRange(IDocument document, int offset, int length) {
        PySelection ps = new PySelection(document);
        Tuple<Integer, Integer> lineAndColStart = ps.getLineAndCol(offset);
        Tuple<Integer, Integer> lineAndColEnd = ps.getLineAndCol(offset + length);

        Position start = new Position(lineAndColStart.o1.intValue(), lineAndColStart.o2.intValue());
        Position end = new Position(lineAndColEnd.o1.intValue(), lineAndColEnd.o2.intValue());
        return new Range(start, end);
    }

    /**
     * A zero-width range: start and end are the same point.
     */
    public static Range toRange(int line, int col) {
        Position start = new Position(line, col);
        Position end = new Position(line, col);
        return new Range(start, end);
    }

    public static Range toRange(int startLine, int startCol, int endLine, int endCol) {
        Position start = new Position(startLine, startCol);
        Position end = new Position(endLine, endCol);
        return new Range(start, end);
    }

    /**
     * The range is computed against the document before the edit is applied.
     */
    public static TextEdit convertToLSPTextEdit(IDocument document, ReplaceEdit replaceEdit) {
        Range range = StructureTranslationUtilities.toRange(document, replaceEdit.getOffset(),
                replaceEdit.getLength());
        String newText = replaceEdit.getText();
        return new TextEdit(range, newText);
    }

    /**
     * endOffset is passed to toRange as the start offset, and the selection spans length
     * characters from there.
     */
    public static Selection toSelection(String uri, IDocument doc, int endOffset, int length) {
        Range range = StructureTranslationUtilities.toRange(doc, endOffset, length);

        Selection selection = new Selection(uri, range.getStart().getLine(),
                range.getStart().getCharacter(), range.getEnd().getLine(), range.getEnd().getCharacter());
        return selection;
    }

    /**
     * Float and Double are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. A String goes
     * through Integer.parseInt, so "2.0" throws NumberFormatException; null and any other type
     * throw RuntimeException.
     */
    public static int asInt(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Float) {
            return ((Float) value).intValue();
        } else if (value instanceof Double) {
            return ((Double) value).intValue();
        } else if (value instanceof String) {
            String string = (String) value;

            return Integer.parseInt(string);
        } else {
            throw new RuntimeException("Unable to get: " + value + " as int.");
        }
    }

    /**
     * Only the exact strings "true", "True" and "1" count as true, so "TRUE" is false. Null is
     * false, and other types are logged and treated as false.
     */
    public static boolean asBool(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else if (value instanceof String) {
            String string = (String) value;
            if (string.equals("true") || string.equals("True") || string.equals("1")) {
                return true;
            }
            return false;
        }
        Log.log("Unable to evaluate: " + value + " as a bool (returning false).");
        return false;
    }

    public static Map<Object, Object> asMap(Object object) {
        // Anything that isn't already a Map is converted through JSON.
        if (object == null) {
            return null;
        }
        // An existing Map is returned as is, with an unchecked cast to Object keys and values.
        if (object instanceof Map) {
            return (Map<Object, Object>) object;
        }
        return JSONUtility.toModel(object, Map.class);
    }

    public static String asString(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            return (String) object;
        }
        // Any non-String value is converted through JSONUtility.toModel.
        return JSONUtility.toModel(object, String.class);
    }

}
