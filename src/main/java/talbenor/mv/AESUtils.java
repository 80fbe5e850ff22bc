/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as Base64 text. Encrypt and Decrypt choose key and IV the same way: a non-null, non-empty
 * argument is used, otherwise the class constant is. Text made by Encrypt reads back through
 * Decrypt only with the same key and IV.
 */
package talbenor.mv;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    //密匙
    private static final String KEY = "YOUR_AES_KEY_16B";
    //加密偏移
    private static final String IV = "YOUR_AES_IV_16B_";

    /*
     * 解密函数
     *
     * 密匙按utf-8编码
     *
     * @param sSrc 需要解密的内容
     *
     * @param sKey 密匙
     *
     * @param iv 偏移
     *
     * @return 返回解密成功的内容，失败时返回null
     *
     * @throws Exception
     */
    public static String Decrypt(String sSrc, String sKey, String iv) throws Exception {
        try {
            byte[] raw;
            // AES accepts only 16, 24 or 32 key bytes, or init throws; Decrypt turns that into
            // null.
            if (sKey != null && !sKey.equals("")) {
                raw = sKey.getBytes("utf-8");
            } else {
                raw = KEY.getBytes("utf-8");
            }
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            //使用CBC模式，需要一个向量iv
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv_parameterSpec;
            // CBC needs a 16-byte IV, and it must match the one used to encrypt or the first block
            // comes out wrong.
            if (iv != null && !iv.equals("")) {
                iv_parameterSpec = new IvParameterSpec(iv.getBytes());
            } else {
                iv_parameterSpec = new IvParameterSpec(IV.getBytes());
            }
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv_parameterSpec);
            byte[] encrypted = Base64.decode(sSrc, Base64.NO_WRAP | Base64.DEFAULT);//先用base64解码
            try {
                // doFinal removes the padding; a wrong key often fails the padding check here and
                // returns null.
                byte[] original = cipher.doFinal(encrypted);
                return new String(original);
            } catch (Exception e) {
                System.out.println(e.toString());
                return null;
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
            return null;
        }
    }

    /*
     * 加密函数
     *
     * 密匙按utf-8编码
     *
     * @param sSrc 需要加密的内容
     *
     * @param sKey 密匙
     *
     * @param iv 偏移
     *
     * @return 返回加密成功的内容
     *
     * @throws Exception
     */

    public static String Encrypt(String sSrc, String sKey, String iv) throws Exception {
        byte[] raw;
        if (sKey != null && !sKey.equals("")) {
            raw = sKey.getBytes("utf-8");
        } else {
            raw = KEY.getBytes("utf-8");
        }
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//"算法/模式/补码方式"
        IvParameterSpec iv_parameterSpec;
        if (iv != null && !iv.equals("")) {
            iv_parameterSpec = new IvParameterSpec(iv.getBytes());
        } else {
            iv_parameterSpec = new IvParameterSpec(IV.getBytes());
        }
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv_parameterSpec);
        // PKCS5 pads to whole 16-byte blocks: a 5-byte input gives 16 ciphertext bytes, which
        // Base64 writes as 24 characters. Unlike Decrypt, failures here reach the caller.
        byte[] encrypted = cipher.doFinal(sSrc.getBytes());
        return Base64.encodeToString(encrypted, Base64.NO_WRAP | Base64.DEFAULT);//此处使用BASE64做转码功能
    }
}
