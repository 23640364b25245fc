// Stand-in for the code model's base of resources outside the workspace (a file or folder the
// workspace does not hold): queries answer from the file system, changes through the workspace fail.
package org.python.pydev.shared_core.resource_stubs;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public abstract class AbstractResourceStub implements IResource {

    protected final IProject project;
    protected final File file;
    private final Map<QualifiedName, Object> sessionProperties = new HashMap<>();

    public AbstractResourceStub(IProject project, File file) {
        this.project = project;
        this.file = file;
    }

    /**
     * Every change made through the workspace, and several queries, throw this unchecked exception
     * instead of acting as Eclipse resources do; methods that declare CoreException still throw
     * this instead.
     */
    protected RuntimeException unsupported(String what) {
        return new UnsupportedOperationException(what + ": not available for a resource outside the workspace: " + file);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && ((AbstractResourceStub) obj).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + file + "]";
    }

    @Override
    public void accept(IResourceProxyVisitor a0, int a1)throws CoreException {
        throw unsupported("accept");
    }

    @Override
    public void accept(IResourceProxyVisitor a0, int a1, int a2)throws CoreException {
        throw unsupported("accept");
    }

    @Override
    public void accept(IResourceVisitor a0)throws CoreException {
        throw unsupported("accept");
    }

    @Override
    public void accept(IResourceVisitor a0, int a1, boolean a2)throws CoreException {
        throw unsupported("accept");
    }

    @Override
    public void accept(IResourceVisitor a0, int a1, int a2)throws CoreException {
        throw unsupported("accept");
    }

    @Override
    public void clearHistory(IProgressMonitor a0)throws CoreException {
        throw unsupported("clearHistory");
    }

    @Override
    public void copy(IPath a0, boolean a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("copy");
    }

    @Override
    public void copy(IPath a0, int a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("copy");
    }

    @Override
    public void copy(IProjectDescription a0, boolean a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("copy");
    }

    @Override
    public void copy(IProjectDescription a0, int a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("copy");
    }

    @Override
    public IMarker createMarker(String a0)throws CoreException {
        throw unsupported("createMarker");
    }

    @Override
    public IResourceProxy createProxy() {
        throw unsupported("createProxy");
    }

    @Override
    public void delete(boolean a0, IProgressMonitor a1)throws CoreException {
        throw unsupported("delete");
    }

    @Override
    public void delete(int a0, IProgressMonitor a1)throws CoreException {
        throw unsupported("delete");
    }

    @Override
    public void deleteMarkers(String a0, boolean a1, int a2)throws CoreException {
        // No markers are kept on a stub.
    }

    /**
     * Checks the disk, not the workspace tree, so a file on disk exists here even though the
     * workspace does not hold it.
     */
    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public IMarker findMarker(long a0)throws CoreException {
        throw unsupported("findMarker");
    }

    @Override
    public IMarker[] findMarkers(String a0, boolean a1, int a2)throws CoreException {
        return new IMarker[0];
    }

    @Override
    public int findMaxProblemSeverity(String a0, boolean a1, int a2)throws CoreException {
        return -1;
    }

    @Override
    public String getFileExtension() {
        String name = file.getName();
        int i = name.lastIndexOf('.');
        return i < 0 ? null : name.substring(i + 1);
    }

    /**
     * Unlike Eclipse, where the full path is workspace-relative and begins with the project name,
     * this is the absolute file system path, the same as getLocation.
     */
    @Override
    public IPath getFullPath() {
        return Path.fromOSString(file.getAbsolutePath());
    }

    @Override
    public long getLocalTimeStamp() {
        return file.exists() ? file.lastModified() : IResource.NULL_STAMP;
    }

    @Override
    public IPath getLocation() {
        return Path.fromOSString(file.getAbsolutePath());
    }

    @Override
    public URI getLocationURI() {
        return file.toURI();
    }

    @Override
    public IMarker getMarker(long a0) {
        throw unsupported("getMarker");
    }

    /**
     * In Eclipse this stamp is a counter unrelated to file times; here it is the file's
     * last-modified time.
     */
    @Override
    public long getModificationStamp() {
        return file.exists() ? file.lastModified() : IResource.NULL_STAMP;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public IPathVariableManager getPathVariableManager() {
        throw unsupported("getPathVariableManager");
    }

    /**
     * Always a folder stub, built even when the parent is the project's own directory, and null
     * only at the file system root; in Eclipse a top-level resource's parent is its project.
     */
    @Override
    public IContainer getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : new FolderStub(project, parent);
    }

    @Override
    public Map<QualifiedName, String> getPersistentProperties()throws CoreException {
        return new HashMap<>();
    }

    @Override
    public String getPersistentProperty(QualifiedName a0)throws CoreException {
        return null;
    }

    @Override
    public IProject getProject() {
        return project;
    }

    /**
     * When the file is not under the project's location, this returns the whole absolute location;
     * Eclipse always gives a path relative to the project.
     */
    @Override
    public IPath getProjectRelativePath() {
        IPath location = getLocation();
        IPath projectLocation = project == null ? null : project.getLocation();
        if (projectLocation != null && projectLocation.isPrefixOf(location)) {
            return location.removeFirstSegments(projectLocation.segmentCount()).setDevice(null);
        }
        return location;
    }

    @Override
    public IPath getRawLocation() {
        return Path.fromOSString(file.getAbsolutePath());
    }

    @Override
    public URI getRawLocationURI() {
        return file.toURI();
    }

    @Override
    public ResourceAttributes getResourceAttributes() {
        if (!file.exists()) {
            return null;
        }
        ResourceAttributes attributes = new ResourceAttributes();
        attributes.setReadOnly(isReadOnly());
        return attributes;
    }

    @Override
    public Map<QualifiedName, Object> getSessionProperties()throws CoreException {
        return new HashMap<>(sessionProperties);
    }

    @Override
    public Object getSessionProperty(QualifiedName a0)throws CoreException {
        return sessionProperties.get(a0);
    }

    @Override
    public IWorkspace getWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }

    @Override
    public boolean isAccessible() {
        return exists();
    }

    @Override
    public boolean isDerived() {
        return false;
    }

    @Override
    public boolean isDerived(int a0) {
        return false;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isHidden(int a0) {
        return false;
    }

    @Override
    public boolean isLinked() {
        return false;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public boolean isLinked(int a0) {
        return false;
    }

    @Override
    public boolean isLocal(int a0) {
        return true;
    }

    @Override
    public boolean isPhantom() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return file.exists() && !file.canWrite();
    }

    @Override
    public boolean isSynchronized(int a0) {
        return true;
    }

    @Override
    public boolean isTeamPrivateMember() {
        return false;
    }

    @Override
    public boolean isTeamPrivateMember(int a0) {
        return false;
    }

    @Override
    public void move(IPath a0, boolean a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("move");
    }

    @Override
    public void move(IPath a0, int a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("move");
    }

    @Override
    public void move(IProjectDescription a0, boolean a1, boolean a2, IProgressMonitor a3)throws CoreException {
        throw unsupported("move");
    }

    @Override
    public void move(IProjectDescription a0, int a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("move");
    }

    @Override
    public void refreshLocal(int a0, IProgressMonitor a1)throws CoreException {
        // Nothing is cached: every query reads the file system.
    }

    @Override
    public void revertModificationStamp(long a0)throws CoreException {
        throw unsupported("revertModificationStamp");
    }

    @Override
    public void setDerived(boolean a0)throws CoreException {
        throw unsupported("setDerived");
    }

    @Override
    public void setDerived(boolean a0, IProgressMonitor a1)throws CoreException {
        throw unsupported("setDerived");
    }

    @Override
    public void setHidden(boolean a0)throws CoreException {
        throw unsupported("setHidden");
    }

    @Override
    public void setLocal(boolean a0, int a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("setLocal");
    }

    @Override
    public long setLocalTimeStamp(long a0)throws CoreException {
        throw unsupported("setLocalTimeStamp");
    }

    @Override
    public void setPersistentProperty(QualifiedName a0, String a1)throws CoreException {
        throw unsupported("setPersistentProperty");
    }

    @Override
    public void setReadOnly(boolean a0) {
        throw unsupported("setReadOnly");
    }

    @Override
    public void setResourceAttributes(ResourceAttributes a0)throws CoreException {
        throw unsupported("setResourceAttributes");
    }

    /**
     * Properties are kept in memory even when the file does not exist; Eclipse throws
     * CoreException for a resource that does not exist.
     */
    @Override
    public void setSessionProperty(QualifiedName a0, Object a1)throws CoreException {
        if (a1 == null) {
            sessionProperties.remove(a0);
        } else {
            sessionProperties.put(a0, a1);
        }
    }

    @Override
    public void setTeamPrivateMember(boolean a0)throws CoreException {
        throw unsupported("setTeamPrivateMember");
    }

    @Override
    public void touch(IProgressMonitor a0)throws CoreException {
        throw unsupported("touch");
    }

    /**
     * Only this same object is contained or conflicting; Eclipse resource rules also contain their
     * descendants and conflict with ancestors and descendants.
     */
    @Override
    public boolean contains(ISchedulingRule a0) {
        return a0 == this;
    }

    @Override
    public boolean isConflicting(ISchedulingRule a0) {
        return a0 == this;
    }

    @Override
    public <T> T getAdapter(Class<T> a0) {
        return a0.isInstance(this) ? a0.cast(this) : Platform.getAdapterManager().getAdapter(this, a0);
    }

    // Shared by the file and the folder stubs (IFile and IFolder members).
    public void createLink(IPath a0, int a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("createLink");
    }

    public void createLink(URI a0, int a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("createLink");
    }

    public void delete(boolean a0, boolean a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("delete");
    }
}
