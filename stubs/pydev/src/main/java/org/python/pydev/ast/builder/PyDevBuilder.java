// Stand-in for the code model's python builder: on each workspace change it calls the builder
// participants registered under the extension point org.python.pydev.stubs.pydev_builder
// (<builder_participant class="..."/>, each a PyDevBuilderVisitor) for the python files changed
// or removed. PythonNature.addNature installs it when a project gets the Python nature.
package org.python.pydev.ast.builder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.python.pydev.core.log.Log;
import org.python.pydev.shared_core.callbacks.ICallback0;
import org.python.pydev.shared_core.io.FileUtils;

/**
 * Unlike PyDev's own builder, which is an IncrementalProjectBuilder run by Eclipse builds, this
 * stub listens for workspace POST_CHANGE events, so it never runs a full or clean build.
 */
public class PyDevBuilder implements IResourceChangeListener {

    public static final String EXTENSION_POINT = "org.python.pydev.stubs.pydev_builder";

    private static PyDevBuilder installed;

    /**
     * Starts listening to the workspace (once; later calls do nothing).
     */
    public static synchronized void install() {
        if (installed == null) {
            installed = new PyDevBuilder();
            ResourcesPlugin.getWorkspace().addResourceChangeListener(installed, IResourceChangeEvent.POST_CHANGE);
        }
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        IResourceDelta delta = event.getDelta();
        if (delta == null) {
            return;
        }
        List<IResource> changed = new ArrayList<>();
        List<IResource> removed = new ArrayList<>();
        try {
            delta.accept(d -> {
                IResource r = d.getResource();
                if (r.getType() == IResource.FILE && "py".equals(r.getFileExtension())) {
                    if (d.getKind() == IResourceDelta.REMOVED) {
                        removed.add(r);
                    } else if (d.getKind() == IResourceDelta.ADDED
                            || (d.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0) {
                        changed.add(r);
                    }
                }
                return true;
            });
        } catch (CoreException e) {
            Log.log(e);
            return;
        }
        if (changed.isEmpty() && removed.isEmpty()) {
            return;
        }
        // The participants may take long (or wait on other work): run them out of the notification.
        Job job = new Job("PyDev: builder participants") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                for (PyDevBuilderVisitor visitor : createParticipants()) {
                    visitor.memo = new VisitorMemo();
                    // The participants always get isFullBuild false and a null nature here, where
                    // PyDev's builder passes the project's Python nature.
                    visitor.visitingWillStart(monitor, false, null);
                    try {
                        for (IResource r : changed) {
                            visitor.visitChangedResource(r, documentOf(r), monitor);
                        }
                        for (IResource r : removed) {
                            visitor.visitRemovedResource(r, () -> null, monitor);
                        }
                    } catch (RuntimeException e) {
                        Log.log(e);
                    } finally {
                        visitor.visitingEnded(monitor);
                    }
                }
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.setPriority(Job.BUILD);
        job.schedule();
    }

    private static ICallback0<IDocument> documentOf(IResource r) {
        return () -> {
            try {
                return new Document(FileUtils.getFileContents(((IFile) r).getLocation().toFile()));
            } catch (Exception e) {
                Log.log(e);
                return null;
            }
        };
    }

    private static List<PyDevBuilderVisitor> createParticipants() {
        List<PyDevBuilderVisitor> ret = new ArrayList<>();
        for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getConfigurationElementsFor(EXTENSION_POINT)) {
            try {
                ret.add((PyDevBuilderVisitor) element.createExecutableExtension("class"));
            } catch (Exception e) {
                Log.log(e);
            }
        }
        return ret;
    }
}
