package com.branetor.kbsintranett;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of Gravity Forms entries.
 */
public class GravityEntryResponse {

    @SerializedName("total_count")
    public int totalCount;

    public List<JsonObject> entries;
}
