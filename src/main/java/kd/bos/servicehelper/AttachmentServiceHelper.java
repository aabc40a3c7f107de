package kd.bos.servicehelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.attachment.DisposableUrlParam;

public class AttachmentServiceHelper {

    private static final String DOWNLOAD_URL = "attachment/download.do?";

    /**
     * AES key (16 bytes) that encrypts the query string of a download url.
     */
    private static final byte[] URL_KEY = "bos-attach-url-k".getBytes(StandardCharsets.UTF_8);

    /**
     * The query parameters of the url, values URL-decoded; a url with no query gives an empty map.
     */
    public static Map<String, String> parseUrl(String url) {
        Map<String, String> params = new HashMap<>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        for (String pair : url.substring(start + 1).split("&")) {
            if (!pair.isEmpty()) {
                String[] nameValue = pair.split("=", 2);
                params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /**
     * The relative download url that carries the param's values, URL-encoded.
     */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return DOWNLOAD_URL + "path=" + encode(param.getPath()) + "&entityNum=" + encode(param.getEntityNum())
                + "&pkId=" + encode(param.getPkId()) + "&permItem=" + encode(param.getPermItem())
                + "&count=" + param.getCount() + "&disableTime=" + param.getDisableTime();
    }

    /**
     * The url with its query string replaced by the one parameter "enc": the query, AES-encrypted
     * and Base64 URL-safe.
     */
    public static String getEncreptURL(String url) {
        int start = url.indexOf('?');
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(URL_KEY, "AES"));
            byte[] query = cipher.doFinal(url.substring(start + 1).getBytes(StandardCharsets.UTF_8));
            return url.substring(0, start + 1) + "enc=" + Base64.getUrlEncoder().encodeToString(query);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
