// Stand-in for the code model's core logging: the same as the shared logging.
package org.python.pydev.core.log;

public class Log extends org.python.pydev.shared_core.log.Log {
}
