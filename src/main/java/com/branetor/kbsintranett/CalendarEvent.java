package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A calendar entry from either the API (through Gson) or the device calendar. Raw dates are kept
 * as strings, and day, month and time are display strings derived from them. It is Serializable
 * so that the details sheet can keep it in its arguments.
 */
public class CalendarEvent implements Serializable {

    @SerializedName("title")
    private String title;

    private String time;
    private String day;
    private String month;

    @SerializedName("start_date")
    private String rawDate;

    @SerializedName("end_date")
    private String rawEndDate;

    @SerializedName("description")
    private String description;

    @SerializedName("location")
    private String location;

    public CalendarEvent(String title, String rawDate, String rawEndDate, String description, String location) {
        this.title = title;
        this.rawDate = rawDate;
        this.rawEndDate = rawEndDate;
        this.description = description;
        this.location = location;
    }

    public CalendarEvent(String title, String time, String day, String month) {
        this.title = title;
        this.time = time;
        this.day = day;
        this.month = month;
    }

    public String getTitle() { return title; }
    public String getRawDate() { return rawDate; }
    public String getRawEndDate() { return rawEndDate; }

    /**
     * Returns "" instead of null, so callers can call isEmpty without a null check. The same holds
     * for getLocation.
     */
    public String getDescription() {
        return description != null ? description : "";
    }

    public String getLocation() {
        return location != null ? location : "";
    }

    public String getDay() { return day; }
    public void setDay(String day) { this.day = day; }

    public String getMonth() { return month; }
    public void setMonth(String month) { this.month = month; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
}
