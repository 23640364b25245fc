/*
 * Contract for the commands the language server executes: each supplies an id and an execute
 * method returning a future. Collaborators arrive through setter hooks that do nothing by default,
 * so each command overrides only the ones it needs. getUriFromParams is the shared way to read a
 * single uri argument.
 */
package org.python.pydev.pydev_lsp.commands;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.python.pydev.pydev_lsp.PyDevDocumentLifeCycleHandler;
import org.python.pydev.pydev_lsp.StructureTranslationUtilities;
import org.python.pydev.pydev_lsp.projects.PyDevProjects;
import org.python.pydev.pydev_lsp.settings.PyDevSettings;

public interface ILSPCommand {

    default void setClient(EnhancedClientConnection client) {
    }

    default void setPyDevProjects(PyDevProjects pyDevProjects) {
    }

    default void setPyDevSettings(PyDevSettings pyDevSettings) {
    }

    default void setDocumentLifeCycleHandler(PyDevDocumentLifeCycleHandler documentLifeCycleHandler) {
    }

    default Optional<String> getUriFromParams(ExecuteCommandParams params) {
        List<Object> arguments = params.getArguments();
        if (arguments.size() == 1) {
            Object object = arguments.get(0);
            if (object != null) {
                Map<Object, Object> map = StructureTranslationUtilities.asMap(object);
                Object uri = map.get("uri");
                if (uri != null) {
                    return Optional.of(uri.toString());
                }
            }
        }
        return Optional.empty();
    }

    String getCommandId();

    CompletableFuture<Object> execute(ExecuteCommandParams params);
}
