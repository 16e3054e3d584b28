package com.branetor.kbsintranett;

/**
 * One tile of the handbook menu.
 */
public class HandbookItem {

    private int id;
    private String title;
    private String desc;
    /** Picks the tile's picture: "car", "doc", "health", "people", "warning" or anything else. */
    private String icon;

    public int getId() { return id; }
    public String getTitle() { return title != null ? title : ""; }
    public String getDesc() { return desc != null ? desc : ""; }
    public String getIcon() { return icon; }
}
