package org.python.pydev.licensemanager.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.python.pydev.licensemanager.persistence.dao.ValueObject;

/**
 * This interface is the contract that specifies the business rules
 * and the data access methods
 * 
 * 
 */
public interface ILicenseManager extends Remote {

    /**
     * Gets the license number based in the value object specified
     * 
     * @param vo
     * @return the license number
     * @throws RemoteException
     */
    public ValueObject getLicenseNumber(ValueObject vo) throws RemoteException;

    /**
     * With the value object this method validate the license
     * and returns the string with the status
     * 
     * @param vo
     * @return the status of the license
     * @throws RemoteException
     */
    public String validateLicense(ValueObject vo) throws RemoteException;

}
