package net.valnerel.cmapi.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptAES {
    /**
     * AES-CBC without padding (the sender pads with zero bytes, which the caller trims). Returns
     * null when the data can't be decrypted.
     */
    public static byte[] decode(byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            LogUtils.e(e);
            return null;
        }
    }
}
