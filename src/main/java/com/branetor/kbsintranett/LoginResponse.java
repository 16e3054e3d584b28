package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the WordPress login call: the session cookie and the user's role, id and profile.
 */
public class LoginResponse {

    @SerializedName("success")
    public boolean success;

    @SerializedName("full_cookie")
    public String fullCookie;

    @SerializedName("role")
    public String role;

    @SerializedName("user_id")
    public int userId;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("stilling")
    public String stilling;

    @SerializedName("mobiltelefon")
    public String mobiltelefon;
}
