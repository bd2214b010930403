package ru.zaldevel.model;

/**
 * A stored synonym of a knowledge-base article, read from the local database.
 */
public class KbArticleSynonym {

    private final String hxid;
    private final String title;
    private final String synonym;

    public KbArticleSynonym(String hxid, String title, String synonym) {
        this.hxid = hxid;
        this.title = title;
        this.synonym = synonym;
    }

    public String getHxid() {
        return hxid;
    }

    public String getSynonym() {
        return synonym;
    }
}
