/*
 * Stand-in for the licence server, which cannot be had: an ILicenseManager that always refuses,
 * exported over RMI on the loopback address only.
 */
package org.python.pydev.licensemanager.server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import org.python.pydev.licensemanager.persistence.dao.ValueObject;
import org.python.pydev.licensemanager.rmi.ILicenseManager;

public class RefusingLicenseManager implements ILicenseManager {

    /** The name the licence manager is bound under in the registry. */
    public static final String NAME = "ILicenseManager";

    /** The system property that sets the registry's loopback port (default 1099). */
    public static final String PORT_PROPERTY = "license.server.port";

    private Registry registry;

    /**
     * Refuses: this stand-in issues no licence number.
     */
    @Override
    public ValueObject getLicenseNumber(ValueObject vo) throws RemoteException {
        throw new RemoteException("Licence refused: no licence server can be reached, no licence number is issued");
    }

    /**
     * Refuses: this stand-in validates no licence.
     */
    @Override
    public String validateLicense(ValueObject vo) throws RemoteException {
        throw new RemoteException("Licence refused: no licence server can be reached, no licence is valid");
    }

    /**
     * @return the registry port set by {@link #PORT_PROPERTY}
     */
    public static int port() {
        return Integer.getInteger(PORT_PROPERTY, Registry.REGISTRY_PORT);
    }

    /**
     * Creates a registry on the given port and binds a refusing licence manager in it, both
     * listening on the loopback address only.
     */
    public static RefusingLicenseManager start(int port) throws RemoteException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The stubs handed to clients carry this host name: keep them on loopback too.
        System.setProperty("java.rmi.server.hostname", loopback.getHostAddress());
        RMIServerSocketFactory onLoopback = p -> new ServerSocket(p, 0, loopback);
        RefusingLicenseManager manager = new RefusingLicenseManager();
        manager.registry = LocateRegistry.createRegistry(port, null, onLoopback);
        manager.registry.rebind(NAME, UnicastRemoteObject.exportObject(manager, 0, null, onLoopback));
        return manager;
    }

    /**
     * Unexports the licence manager and its registry.
     */
    public void stop() throws NoSuchObjectException {
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }
}
