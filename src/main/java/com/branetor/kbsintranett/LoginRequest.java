package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the WordPress login call: the Google ID token.
 */
public class LoginRequest {

    @SerializedName("token")
    private final String token;

    public LoginRequest(String token) {
        this.token = token;
    }
}
