/*
 * Example of the licence client (not a stand-in): encrypts and decrypts with ClientEncryption, then
 * looks the licence server up over RMI and calls both ILicenseManager methods. The licence server
 * cannot be had, so it first starts the refusing stand-in on a loopback port (-Dlicense.server.port).
 */
package org.python.pydev.licensemanager.example;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import org.python.pydev.licensemanager.encryption.AbstractEncryption;
import org.python.pydev.licensemanager.encryption.ClientEncryption;
import org.python.pydev.licensemanager.persistence.dao.ValueObject;
import org.python.pydev.licensemanager.rmi.ILicenseManager;
import org.python.pydev.licensemanager.server.RefusingLicenseManager;

public class LicenseClientExample {

    public static void main(String[] args) throws Exception {
        AbstractEncryption encryption = ClientEncryption.getInstance();
        String plain = args.length > 0 ? args[0] : "licence user";
        String cipher = encryption.encrypt(plain);
        System.out.println("encrypt(\"" + plain + "\") = " + cipher);
        // The client key opens what the licence server's private key closed, so this is not the
        // plain text again: that takes the server's private key.
        String opened = encryption.decrypt(cipher);
        System.out.println("decrypt(that) = " + opened.length() + " chars, not the plain text: "
                + opened.codePoints().limit(16).mapToObj(c -> String.format("U+%04X", c)).toList() + "...");

        int port = RefusingLicenseManager.port();
        RefusingLicenseManager server = RefusingLicenseManager.start(port);
        try {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            ILicenseManager manager = (ILicenseManager) LocateRegistry.getRegistry(host, port)
                    .lookup(RefusingLicenseManager.NAME);
            System.out.println("looked up " + RefusingLicenseManager.NAME + " at " + host + ":" + port);
            try {
                System.out.println("getLicenseNumber: " + manager.getLicenseNumber(new ValueObject()));
            } catch (RemoteException e) {
                System.out.println("getLicenseNumber refused: " + e.getMessage());
            }
            try {
                System.out.println("validateLicense: " + manager.validateLicense(new ValueObject()));
            } catch (RemoteException e) {
                System.out.println("validateLicense refused: " + e.getMessage());
            }
        } finally {
            server.stop();
        }
    }
}
