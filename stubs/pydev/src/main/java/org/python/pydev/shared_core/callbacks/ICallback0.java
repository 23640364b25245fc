// Stand-in for the code model's no-argument callback: only the members the language server calls.
package org.python.pydev.shared_core.callbacks;

public interface ICallback0<Ret> {

    Ret call();
}
