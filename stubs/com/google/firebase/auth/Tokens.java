package com.google.firebase.auth;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in (stubs/) for the token format shared by the sign-in stand-ins and the backend stand-in:
 * an unsigned JWT ("alg":"none") whose claims name the account (sub, email, name, provider).
 * Custom tokens, provider tokens and Firebase ID tokens all use it.
 */
public final class Tokens {
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    public static String create(Map<String, String> claims) {
        return ENCODER.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + ENCODER.encodeToString(new Gson().toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** The claims of a token, or null when it is not one that can be read. */
    public static Map<String, String> read(String token) {
        try {
            String[] parts = token.split("\\.");
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Map<String, String> claims = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
            return claims != null && claims.get("sub") != null ? claims : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Tokens() {}
}
