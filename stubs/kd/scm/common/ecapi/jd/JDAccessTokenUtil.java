// Stand-in for the maker's library kd.scm.common.ecapi.jd.JDAccessTokenUtil: the JD token API, answered locally (token = hash of the request, expiry one year after issue).
package kd.scm.common.ecapi.jd;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.utils.StringUtils;

public class JDAccessTokenUtil {

    /** How long a refresh token is valid: 365 days, in milliseconds. */
    static final long REFRESH_TOKEN_VALIDITY = 365L * 24 * 60 * 60 * 1000;
    private static final ObjectMapper JSON = new ObjectMapper();
    /** Answers already given, by request; a repeated request is answered from here. */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /**
     * Asks for a token. The answer is JSON:
     * {"success":true,"resultCode":"0","resultMessage":"","result":{"access_token":..,"refresh_token":..,
     * "refresh_token_expires":"<epoch ms>","expires_in":..,"uid":<userName>,"time":"<epoch ms>"}}; when the
     * account, password, client id or client secret is blank:
     * {"success":false,"resultCode":"1001","resultMessage":"<which is blank>","result":null}.
     */
    public static String getJDTokenJSON(String userName, String password, String tenantId, String clientId, String clientSecret) {
        Map<String, Object> answer = new LinkedHashMap<>();
        String blank = StringUtils.isBlank(userName) ? "username" : StringUtils.isBlank(password) ? "password"
                : StringUtils.isBlank(clientId) ? "client_id" : StringUtils.isBlank(clientSecret) ? "client_secret" : null;
        if (blank != null) {
            answer.put("success", false);
            answer.put("resultCode", "1001");
            answer.put("resultMessage", blank + " is blank");
            answer.put("result", null);
            return write(answer);
        }
        String request = tenantId + "|" + clientId + "|" + clientSecret + "|" + userName + "|" + password;
        String cached = CACHE.get(request);
        if (cached != null) {
            return cached;
        }
        long now = System.currentTimeMillis();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("access_token", sha256(request + "|access"));
        result.put("refresh_token", sha256(request + "|refresh"));
        result.put("refresh_token_expires", String.valueOf(now + REFRESH_TOKEN_VALIDITY));
        result.put("expires_in", 86400);
        result.put("uid", userName);
        result.put("time", String.valueOf(now));
        answer.put("success", true);
        answer.put("resultCode", "0");
        answer.put("resultMessage", "");
        answer.put("result", result);
        String json = write(answer);
        CACHE.put(request, json);
        return json;
    }

    /** Forgets every answer given, so the next request gets a freshly issued token. */
    public static void clearCache() {
        CACHE.clear();
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String write(Map<String, Object> answer) {
        try {
            return JSON.writeValueAsString(answer);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
