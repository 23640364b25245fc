package org.python.pydev.licensemanager.encryption;

/**
 * This class encrypts and decrypts data
 * 
 * 
 */
public abstract class AbstractEncryption {

    /**
     * Encrypts the text specified 
     * 
     * @param plain
     * @return the text encrypted
     */
    public abstract String encrypt(String plain);

    /**
     * Decrypts the text specified 
     * 
     * @param c
     * @return the text decrypted
     */
    public abstract String decrypt(String c);

}
