/*
 * Holds fixed string keys and placeholder values as public constants, with no behaviour of their
 * own.
 */
package org.python.pydev.licensemanager.persistence.businessrules;

/**
 * This class defines the constants
 * 
 * 
 */
public class LicenseDefaults {

    public static final String COUSER = "COUSER";

    public static final String USER = "NOUSER";

    public static final String LICENSE_NUMBER = "NOLICENSENUMBER";

    public static final String COUNT = "COCOUNT";

    public static final String DATA = "DATA";

    /**
     * These lowercase values differ from the uppercase ones above, so no constant in one group
     * equals any in the other.
     */
    public static final String NO_USER = "no_user";

    public static final String NO_LICENSE_NUMBER = "no_license";

    public static final String CO_COUNT = "co_count";

    public static final String CO_USER = "co_user";
}
