// Stand-in for the Kwai analytics SDK's CodecUtils: lowercase MD5 hex of a string.
package com.kwai.monitor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class CodecUtils {

    public static String encode(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
