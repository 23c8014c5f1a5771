/*
 * Checks a purchase's signature: the base64 X.509 public key is decoded into an RSA key, then a
 * SHA1withRSA verifier is run over the UTF-8 bytes of the signed data against the base64-decoded
 * signature. verifyPurchase returns true only when that check passes; empty inputs, a failed check
 * and any exception on the way all give false, each with a line logged under the "[IAB]" tag.
 */
package com.dalletor.common;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Purchase check for InAppMaster: the purchase JSON must carry a SHA1withRSA signature made with
 * the key whose base64 X.509 public part is given.
 */
public class Security
{
    static public boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        try
        {
            // Each empty part returns false here, before any key parsing or base64 decoding is
            // tried.
            if(TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            {
                Utils.printErrorWithTag("[IAB]", "verifyPurchase: empty key, data or signature!");
                return false;
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if(verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
            {
                return true;
            }
            Utils.printErrorWithTag("[IAB]", "verifyPurchase: signature verification failed!");
        }
        catch(Throwable e)
        {
            // Malformed base64, a key that is not RSA X.509, or a missing algorithm all end here
            // and fall through to false.
            Utils.printExceptionWithTag("[IAB]", e);
        }
        return false;
    }
}
