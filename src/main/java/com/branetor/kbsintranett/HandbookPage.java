package com.branetor.kbsintranett;

/**
 * One handbook page: its title and its HTML content.
 */
public class HandbookPage {
    public int id;
    public String title;
    public String content;
}
