// Stand-in for the code model's partitioning of python documents: comments, single-line and
// triple-quoted strings (the rest is code, the default content type).
package org.python.pydev.core.partition;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class PyPartitionScanner extends RuleBasedPartitionScanner {

    private static final String PYTHON_PARTITION_TYPE = "__python_partition_type";
    private static final String PY_COMMENT = "__python_comment";
    private static final String PY_SINGLELINE_STRING = "__python_singleline_string";
    private static final String PY_MULTILINE_STRING = "__python_multiline_string";
    private static final String[] TYPES = { PY_COMMENT, PY_SINGLELINE_STRING, PY_MULTILINE_STRING };

    public PyPartitionScanner() {
        Token comment = new Token(PY_COMMENT);
        Token singleLine = new Token(PY_SINGLELINE_STRING);
        Token multiLine = new Token(PY_MULTILINE_STRING);
        // Single- and double-quoted strings share one content type here, and string prefixes are
        // not told apart, whereas PyDev's own scanner gives separate partition types for each
        // quote style and for bytes and unicode strings.
        setPredicateRules(new IPredicateRule[] {
                new EndOfLineRule("#", comment),
                new MultiLineRule("\"\"\"", "\"\"\"", multiLine, '\\', true),
                new MultiLineRule("'''", "'''", multiLine, '\\', true),
                new SingleLineRule("\"", "\"", singleLine, '\\', true),
                new SingleLineRule("'", "'", singleLine, '\\', true),
        });
    }

    /**
     * Connects the python partitioner to the document unless it already has one.
     */
    public static void checkPartitionScanner(IDocument document) {
        if (document == null) {
            return;
        }
        IDocumentExtension3 docExtension = (IDocumentExtension3) document;
        if (docExtension.getDocumentPartitioner(PYTHON_PARTITION_TYPE) == null) {
            FastPartitioner partitioner = new FastPartitioner(new PyPartitionScanner(), TYPES);
            docExtension.setDocumentPartitioner(PYTHON_PARTITION_TYPE, partitioner);
            partitioner.connect(document);
        }
    }
}
