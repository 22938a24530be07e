/*
 * Encrypts a JSON payload with a hybrid scheme. The JSON text is sealed with a fresh random
 * AES-256-GCM key and 12-byte IV. That key is then wrapped with RSA-OAEP under the public key
 * built into the build config. The result is an object holding the Base64 wrapped key, IV and
 * ciphertext.
 */
package com.miratia.autowok.remote;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

final class SecurePayload {

    private SecurePayload() { }

    /**
     * Any failure, such as a bad key string, is rethrown as IllegalStateException, so callers get
     * no partial result.
     */
    static JsonObject encrypt(JsonObject payload) {
        try {
            byte[] aesKey = new byte[32];
            byte[] iv = new byte[12];
            SecureRandom random = new SecureRandom();
            random.nextBytes(aesKey);
            random.nextBytes(iv);

            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
            // GCM appends its 128-bit tag to the ciphertext, so data holds both.
            byte[] encrypted = aes.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));

            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(BuildConfig.SECURE_PAYLOAD_PUBLIC_KEY)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            // OAEP uses SHA-256 for both the digest and MGF1; the receiver must unwrap with these
            // same settings.
            rsa.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            byte[] wrappedKey = rsa.doFinal(aesKey);

            JsonObject secure = new JsonObject();
            secure.addProperty("key", Base64.getEncoder().encodeToString(wrappedKey));
            secure.addProperty("iv", Base64.getEncoder().encodeToString(iv));
            secure.addProperty("data", Base64.getEncoder().encodeToString(encrypted));
            return secure;
        } catch (Exception e) {
            throw new IllegalStateException("安全载荷加密失败", e);
        }
    }
}
