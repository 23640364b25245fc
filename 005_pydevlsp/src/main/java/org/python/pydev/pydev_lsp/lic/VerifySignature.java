/*
 * Checks a base64 signature over a UTF-8 string against one fixed RSA public key built from a
 * decimal modulus and the exponent 65537. verify first tries SHA384withRSA; if that returns false
 * or throws, it tries MD5withRSA and returns that result.
 */
package org.python.pydev.pydev_lsp.lic;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

@SuppressWarnings("restriction")
public final class VerifySignature {

    public static boolean verify(String base64Signed, String plaintext) throws Exception {
        String modulus = "28162459931992800627914693038976684385935225554961996289482474382336352336436647682133842408669633384970525808909186926072423050073660008453758950934481137565554444235336244179215473669138981771667655535769050487154569519667242463188132624436479718068995687868749958007588807187993217307669082546084999291841790593763095667476535645181222861917078289984925738904211906543900782686731517841847476797641856899676676869555001357624315419167253801076901503578080636366974421276489558645811145822624014168175647949434349207663682121913878985743708609486484077875556453943558798995991912690757881506752216133206378906719879"
                ;

        String exponent = "65537";

        // The key is rebuilt from the decimal strings on every call.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(exponent)));

        // Any error in this attempt, including malformed base64, is swallowed so the MD5 attempt
        // still runs.
        try {
            Signature brs = Signature.getInstance("SHA384withRSA");

            brs.initVerify(key);
            brs.update(plaintext.getBytes("utf-8"));

            boolean ret = brs.verify(Base64Coder.decode(base64Signed));
            if (ret) {
                return ret;
            }
        } catch (Exception e) {

        }

        // i.e.: if it didn't verify with SHA384withRSA, fall back to MD5withRSA.
        Signature brs = Signature.getInstance("MD5withRSA");
        brs.initVerify(key);

        brs.update(plaintext.getBytes("utf-8"));

        // Exceptions from this second attempt propagate to the caller.
        boolean ret = brs.verify(Base64Coder.decode(base64Signed));
        return ret;

    }

}
