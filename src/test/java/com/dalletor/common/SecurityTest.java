/*
 * Exercises Security.verifyPurchase with a freshly generated 1024-bit RSA key pair. A SHA1withRSA
 * signature over the UTF-8 purchase JSON must pass, while an empty key, data or signature, data
 * changed after signing, and a signature that is not valid base64 must each give false.
 */
package com.dalletor.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void refusesEmptyPartsBadSignaturesAndUnreadableOnes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The public key is given in the same base64 X.509 form verifyPurchase decodes.
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String data = "{\"productId\":\"remove_ads\",\"purchaseToken\":\"t\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(Security.verifyPurchase(key, data, signature));
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase(key, "", signature));
        assertFalse(Security.verifyPurchase(key, data, ""));
        // Changing only the product id invalidates the signature, even though the key and
        // signature are the same.
        assertFalse(Security.verifyPurchase(key, data.replace("remove_ads", "hintpackage_0"), signature));
        // The malformed signature must give false rather than throw, because verifyPurchase
        // catches decode failures.
        assertFalse(Security.verifyPurchase(key, data, "not base64!"));
    }
}
