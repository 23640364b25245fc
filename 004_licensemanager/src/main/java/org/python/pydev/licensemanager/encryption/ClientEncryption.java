/*
 * Maps text to a number and raises it to the fixed exponent e modulo the fixed modulus N, in both
 * directions, passing ciphertext as a decimal string; getInstance lazily creates one shared
 * instance.
 */
package org.python.pydev.licensemanager.encryption;

import java.math.BigInteger;

/**
 * This class encrypts and decrypts the data using the client key
 * 
 * 
 */
public class ClientEncryption extends AbstractEncryption {

    private static ClientEncryption encryption;

    private BigInteger e;

    private BigInteger N;

    public ClientEncryption() {
        // Both encrypt and decrypt use this single exponent with N.
        e = new BigInteger("65537", 10);
        N = new BigInteger(
                "115177032176946546558269068827440200244040503869596632334637862913980482577252368423165152466486515398576152630074226512838661350005676884681271881673730676993314466894521803768688453811901029052598776873607299993786360160003193977375556220882426365859708520873206921482917525578030271496655309864011180862013",
                10);
    }

    /**
     * @return the instance of {@link AbstractEncryption}
     */
    public static AbstractEncryption getInstance() {
        // Created on the first call; later calls return that same object.
        if (encryption == null) {
            return encryption = new ClientEncryption();
        }
        return encryption;
    }

    /**
     * Encrypts the string specified
     * 
     * @see org.python.pydev.licensemanager.encryption.AbstractEncryption#encrypt(java.lang.String)
     */
    @Override
    public String encrypt(String plain) {
        // Bytes come from the platform default charset and are read as a signed big-endian number;
        // an empty string gives zero bytes, which BigInteger rejects.
        BigInteger m = new BigInteger(plain.getBytes());
        BigInteger c = m.modPow(e, N);
        return new String(c.toString());
    }

    /**
     * Decrypts the string specified
     * 
     * @see org.python.pydev.licensemanager.encryption.AbstractEncryption#decrypt(java.lang.String)
     */
    @Override
    public String decrypt(String c) {
        BigInteger cc = new BigInteger(c);
        BigInteger dec = cc.modPow(e, N);
        return new String(dec.toByteArray());
    }

}
