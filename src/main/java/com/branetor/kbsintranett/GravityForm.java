package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A Gravity Forms form as the server sends it. The forms list holds only id, title and the active
 * flag; a single form also has its description and fields.
 */
public class GravityForm {

    public int id;
    public String title;
    public String description;

    /**
     * Gravity Forms sends the flag as "1" or "0"; true and false are read too.
     */
    @SerializedName("is_active")
    public String isActive;

    public List<GravityField> fields;

    public boolean getIsActive() {
        return "1".equals(isActive) || "true".equalsIgnoreCase(isActive);
    }
}
