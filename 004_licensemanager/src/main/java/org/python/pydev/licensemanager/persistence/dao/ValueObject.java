package org.python.pydev.licensemanager.persistence.dao;

import java.io.Serializable;

/**
 * The value object the client and the licence server exchange through
 * {@link org.python.pydev.licensemanager.rmi.ILicenseManager}; it crosses RMI,
 * so it is serializable.
 * 
 * 
 */
public class ValueObject implements Serializable {

    private static final long serialVersionUID = 1L;

}
