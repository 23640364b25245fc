/*
 * Holds the command id strings used between the server's command implementations and the client;
 * each command shown here returns one of them from getCommandId. Every id ending in ".internal"
 * has a public id with the same stem, and the internal ids are the ones EnterLicenseCommand and
 * ForceCodeAnalysisCommand answer to.
 */
package org.python.pydev.pydev_lsp.commands;

public interface ILSPCommandConstants {
    // Command ids.

    String PYDEV_OPEN_SERVER_LOG = "pydev.open.serverLog";
    /**
     * Interface fields are implicitly public static final compile-time constants, so they are
     * inlined into callers and a changed value takes effect only where those callers are
     * recompiled.
     */
    String PYDEV_OPEN_OUTPUT = "pydev.open.output";
    String PYDEV_CONFIG_CLICK_PY_DEV_STATUSITEM = "pydev.config.clickPyDevStatusitem";
    String PYDEV_SHOW_CONFIG = "pydev.show.config";
    String PYDEV_ENTER_LICENSE = "pydev.enter.license";
    String PYDEV_ENTER_LICENSE_INTERNAL = "pydev.enter.license.internal";
    String PYDEV_VALIDATE_LICENSE = "pydev.validate.license";
    String PYDEV_VALIDATE_LICENSE_INTERNAL = "pydev.validate.license.internal";
    String PYDEV_VERIFY_LICENSE = "pydev.verify.license";
    String PYDEV_VERIFY_LICENSE_INTERNAL = "pydev.verify.license.internal";
    String PYDEV_EDITOR_NEXT_METHOD_OR_CLASS = "pydev.editor.nextMethodOrClass";
    String PYDEV_EDITOR_PREV_METHOD_OR_CLASS = "pydev.editor.prevMethodOrClass";
    String PYDEV_CONFIG_INTERPRETER = "pydev.config.interpreter";
    /**
     * Served by ListTestsCommand, whose per-test maps have the same shape as those the test
     * collector builder sends after file changes.
     */
    String PYDEV_LIST_TESTS = "pydev.listTests";
    String PYDEV_RUN_TEST = "pydev.runTest";
    String PYDEV_DEBUG_TEST = "pydev.debugTest";
    String PYDEV_RUN_SUITE = "pydev.runSuite";
    String PYDEV_DEBUG_SUITE = "pydev.debugSuite";
    String PYDEV_GET_RUNFILES_PY = "pydev.getRunfilesPy";
    String PYDEV_RUN_CURRENT_FILE = "pydev.runCurrentFile";
    String PYDEV_DEBUG_CURRENT_FILE = "pydev.debugCurrentFile";
    String PYDEV_APPLY_SNIPPET = "pydev.applySnippet";
    String PYDEV_FORCE_CODE_ANALYSIS_INTERNAL = "pydev.forceCodeAnalysis.internal";
    String PYDEV_FORCE_CODE_ANALYSIS = "pydev.forceCodeAnalysis";
    String PYDEV_GET_PY_INTERPRETER_INFO = "pydev.getPyInterpreterInfo";
    String PYDEV_CLEAR_CACHES = "pydev.clearCaches";
    String PYDEV_UNITTEST_PIN_TEST = "pydev.unittest.pinTest";
    String PYDEV_UNITTEST_UNPIN_TEST = "pydev.unittest.unpinTest";

}
