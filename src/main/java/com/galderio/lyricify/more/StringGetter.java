/*
 * Static string helpers that cut text around markers for LRC parsing, turn a time fraction into
 * milliseconds, and build an MD5 hex digest. Each helper catches its own exceptions except GetMs.
 */
package com.galderio.lyricify.more;

import java.security.MessageDigest;

public class StringGetter {
    /**
     * Returns the text before the first sign, or "" when the sign is absent, since substring(0,
     * -1) throws.
     */
    public static String GetStringLeft(String text,String sign) {
        try {
            return text.substring(0, text.indexOf(sign));
        }catch(Exception e){
            return "";
        }
    }

    /**
     * Example: ("[00:23.38]x", "[", "]") gives "00:23.38". The search for sign2 starts one past
     * sign1. If sign2 is missing the result is "". If sign1 is missing, the start becomes
     * sign1.length()-1.
     */
    public static String GetStringMid(String text,String sign1,String sign2) {
        try {
            return text.substring(text.indexOf(sign1) + sign1.length(), text.indexOf(sign2, text.indexOf(sign1) + 1));
        }catch(Exception e){
            return "";
        }
    }

    public static String GetStringRight(String text,String sign) {
        try {
            // The +1 skips a single character, so this fits one-character signs. When the sign is
            // absent it returns the whole text.
            return text.substring(text.lastIndexOf(sign) + 1);
        }catch(Exception e){
            return "";
        }
    }

    /**
     * A time's fraction as milliseconds, read by its digits: "5" and "50" give 500, "345" gives
     * 345. An empty fraction throws.
     */
    public static int GetMs(String fraction) {
        // Extra digits are cut off: "3456" becomes "345".
        return Integer.parseInt((fraction + "00").substring(0, 3));
    }

    /**
     * Returns 32 lowercase hex digits, or "" on failure. getBytes uses the platform default
     * charset.
     */
    public static String GetMd5(String text){
        try {
            //生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            //计算md5函数
            md.update(text.getBytes());
            //一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方）
            byte[] b = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Maps signed bytes to 0..255. Padding below keeps two digits per byte, so 10
                // becomes "0a".
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            //32位加密
            return buf.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
