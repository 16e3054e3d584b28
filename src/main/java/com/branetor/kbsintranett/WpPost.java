package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A WordPress REST post, fetched with _embed so that its featured image, terms and author come
 * with it. Serializable, so a post can be handed to the detail screen in a Bundle.
 */
public class WpPost implements Serializable {

    /** The category name of a post that has none. */
    public static final String NO_CATEGORY = "Ukategorisert";

    public int id;
    /** "yyyy-MM-dd'T'HH:mm:ss" from the server; the news screens replace it with a display date. */
    public String date;
    public Rendered title;
    public Rendered excerpt;
    public Rendered content;

    @SerializedName("_embedded")
    public Embedded embedded;

    public static class Rendered implements Serializable {
        public String rendered;
    }

    public static class Embedded implements Serializable {
        @SerializedName("wp:featuredmedia")
        public List<Media> featuredMedia;

        /** One list per taxonomy: categories, then tags. */
        @SerializedName("wp:term")
        public List<List<Term>> terms;

        public List<Author> author;
    }

    public static class Media implements Serializable {
        @SerializedName("source_url")
        public String sourceUrl;
    }

    public static class Term implements Serializable {
        public String name;
        public String taxonomy;
    }

    public static class Author implements Serializable {
        public String name;
    }

    public String getTitle() { return title != null && title.rendered != null ? title.rendered : ""; }
    public String getExcerpt() { return excerpt != null && excerpt.rendered != null ? excerpt.rendered : ""; }
    public String getContent() { return content != null && content.rendered != null ? content.rendered : ""; }

    /**
     * The featured image's address, or null without one.
     */
    public String getImageUrl() {
        if (embedded == null || embedded.featuredMedia == null || embedded.featuredMedia.isEmpty()) return null;
        return embedded.featuredMedia.get(0).sourceUrl;
    }

    public String getAuthorName() {
        if (embedded == null || embedded.author == null || embedded.author.isEmpty()) return "";
        String name = embedded.author.get(0).name;
        return name != null ? name : "";
    }

    /**
     * The name of the post's first category, or NO_CATEGORY.
     */
    public String getCategoryName() {
        if (embedded != null && embedded.terms != null) {
            for (List<Term> taxonomy : embedded.terms) {
                if (taxonomy == null) continue;
                for (Term term : taxonomy) {
                    if ("category".equals(term.taxonomy) && term.name != null) return term.name;
                }
            }
        }
        return NO_CATEGORY;
    }
}
