/*
 * Pairs a title and a URL parsed from a tagged result string, and takes file names from URLs.
 */
package ru.zaldevel.model;

import java.util.ArrayList;

public class FileResult extends ArrayList<String> {

    private String title = null;
    private String url = null;

    public FileResult(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Takes the text after the last slash, so "/docs/a.pdf" gives "a.pdf". "/" splits to an empty
     * array and gives null.
     */
    public static String getFileName(String url) {
        String[] fileParts = url.split("/");
        if (fileParts.length != 0) {
            return fileParts[fileParts.length - 1];
        } else {
            return null;
        }
    }

    public static FileResult getFileResult(String resultString) {
        return new FileResult(getTitle(resultString), getUrl(resultString));
    }

    private static String getUrl(String resultString) {
        // Returns the text between the first two single quotes: "<a href='u'>T</a>" splits into
        // three parts, and index 1 is u.
        String[] parts = resultString.split("'");
        if (parts.length > 2) {
            return parts[1];
        } else {
            return null;
        }
    }

    private static String getTitle(String resultString) {
        // Splits on angle brackets: the same string gives "", "a href='u'", "T" and "/a", so index
        // 2 is T.
        String[] parts = resultString.split(">|<");
        if (parts.length > 3) {
            return parts[2];
        } else {
            return null;
        }
    }
}
