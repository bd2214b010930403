/*
 * Keeps knowledge-base entries in a local SQLite table, KB_Content, and reads them back through
 * DbHelper. Server data parsed into these objects is normalized by formatData, written with save
 * and removed with delete. loadArticles and loadSynonyms fill four shared static lists, and the
 * getters hand those lists out directly, so callers see whatever the last load left in them. Each
 * query listener reads the cursor's current row before it calls moveToNext, so it relies on the
 * cursor already being on a row when onQuery runs.
 */
package ru.zaldevel.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.briletec.database.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class KbArticle {

    /**
     * These four lists are shared by all callers: loadArticles clears and refills articles and
     * diseases, and loadSynonyms clears and refills the two synonym lists.
     */
    private static ArrayList<KbArticle> articles = new ArrayList<>();
    private static ArrayList<KbArticle> diseases = new ArrayList<>();
    private static ArrayList<KbArticleSynonym> articleSynonyms = new ArrayList<>();
    private static ArrayList<KbArticleSynonym> diseaseSynonyms = new ArrayList<>();

    @SerializedName("ID")
    private String id = null;

    @SerializedName("HXID")
    private String hxid = null;

    @SerializedName("Title")
    private String name = null;

    @SerializedName("Date")
    private String date = null;

    @SerializedName("Type")
    private String type = null;

    @SerializedName("NeedUpdate")
    private boolean needUpdate = false;

    public KbArticle(String name) {
        this.name = name;
    }

    public KbArticle(String hxid, String name) {
        this.hxid = hxid;
        this.name = name;
    }

    public KbArticle(String hxid, String name, boolean needUpdate, String type) {
        this.hxid = hxid;
        this.name = name;
        this.needUpdate = needUpdate;
        this.type = type;
    }

    /**
     * An entry without an HXID is a letter header that loadArticles inserts into a list, not a
     * stored article; TextUtils.isEmpty treats null and "" alike.
     */
    public boolean isCategory() {
        return TextUtils.isEmpty(hxid);
    }

    public String getHxid() {
        return hxid;
    }

    public void setHxid(String hxid) {
        this.hxid = hxid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    /**
     * KbManager calls this before it reads getHxid and getDate, so both steps must run before the
     * dates are compared.
     */
    public void formatData() {
        if (!TextUtils.isEmpty(date)) {
            // Keeps all but the last four characters, then removes every "T", so a 23-character
            // value becomes its first 19 characters with each T removed.
            date = date.substring(0, date.length() - 4).replace("T", "");
        }

        // Falls back to the JSON "ID" value when no HXID came in.
        if (TextUtils.isEmpty(hxid)) {
            hxid = id;
        }
    }

    public static ArrayList<KbArticle> getArticles() {
        return articles;
    }

    public static ArrayList<KbArticle> getDiseases() {
        return diseases;
    }

    public static ArrayList<KbArticleSynonym> getArticleSynonyms() {
        return articleSynonyms;
    }

    public static ArrayList<KbArticleSynonym> getDiseaseSynonyms() {
        return diseaseSynonyms;
    }

    /**
     * Articles and diseases are selected by Type into separate lists, and each list is cleared
     * first.
     */
    public static void loadArticles() {
        loadArticles(KbArticleDetails.TYPE_ARTICLE, articles);
        loadArticles(KbArticleDetails.TYPE_DISEASE, diseases);
    }

    private static void loadArticles(String type, final ArrayList<KbArticle> loadList) {
        // Clearing first makes a reload replace the list instead of appending to it.
        loadList.clear();
        DbHelper.query("SELECT HXID, Title FROM KB_Content WHERE HXID IS NOT NULL AND Type = ? ORDER BY Title",
                new String[]{type},
                new DbHelper.OnQueryListener() {

                    @Override
                    public void onQuery(Cursor cursor) {
                        String firstLetter;
                        String prevLetter = null;
                        int hxidIndex = cursor.getColumnIndex("HXID");
                        int nameIndex = cursor.getColumnIndex("Title");
                        do {
                            String name = cursor.getString(nameIndex);
                            // Uses the first character of the title, upper-cased in the device
                            // locale, so each Title must hold at least one character.
                            firstLetter = name.substring(0, 1).toUpperCase(Locale.getDefault());
                            // Adds a header entry each time the first letter changes: titles
                            // "Apple", "Avocado", "Banana" give the list A, Apple, Avocado, B,
                            // Banana.
                            if (!firstLetter.equals(prevLetter)) {
                                loadList.add(new KbArticle(firstLetter));
                                prevLetter = firstLetter;
                            }

                            loadList.add(new KbArticle(cursor.getString(hxidIndex), name));
                        } while (cursor.moveToNext());
                    }
                });
    }

    /**
     * Maps each stored HXID of the given type to its Date string, which KbManager compares with
     * server dates; a repeated HXID keeps the date of the last row read.
     */
    public static HashMap<String, String> loadArticlesWithDate(String type) {
        final HashMap<String, String> result = new HashMap<>();
        DbHelper.query("SELECT HXID, Date FROM KB_Content WHERE HXID IS NOT NULL AND Type = ?",
                new String[]{type},
                new DbHelper.OnQueryListener() {

                    @Override
                    public void onQuery(Cursor cursor) {
                        int hxidIndex = cursor.getColumnIndex("HXID");
                        int dateIndex = cursor.getColumnIndex("Date");
                        do {
                            result.put(cursor.getString(hxidIndex), cursor.getString(dateIndex));
                        } while (cursor.moveToNext());
                    }
                });

        return result;
    }

    public static void delete(String hxid) {
        DbHelper.execute("DELETE FROM KB_Content WHERE HXID = ?", hxid);
    }

    /**
     * Both statements take their parameters in the same order with HXID last, so one execute call
     * serves both; a column added to one must go into the other at the same position.
     */
    public void save(boolean add) {
        String sql;
        if (add) {
            sql = "INSERT INTO KB_Content (Title, NeedUpdate, Date, Type, HXID) VALUES (?, ?, ?, ?, ?)";
        } else {
            sql = "UPDATE KB_Content SET Title = ?, NeedUpdate = ?, Date = ?, Type = ? WHERE HXID = ?";
        }

        DbHelper.execute(sql, getName(), getNeedUpdate(), getDate(), getType(), getHxid());
    }

    /**
     * The lists are cleared once, so rows from both tables accumulate in them, each in the list of
     * its entry's type.
     */
    public static void loadSynonyms() {
        articleSynonyms.clear();
        diseaseSynonyms.clear();
        loadSynonyms("RussianSynonyms");
        loadSynonyms("EnglishSynonyms");
    }

    /**
     * The table name goes into the SQL text through String.format, because only values can be
     * bound as parameters; the inner join keeps only synonyms whose HXID has a KB_Content row.
     */
    private static void loadSynonyms(String table) {
        DbHelper.query(String.format("SELECT c.HXID, c.Title, c.Type, s.Synonym FROM %s s INNER JOIN KB_Content c on s.HXID = c.HXID", table),
                null,
                new DbHelper.OnQueryListener() {

                    @Override
                    public void onQuery(Cursor cursor) {
                        int hxidIndex = cursor.getColumnIndex("HXID");
                        int titleIndex = cursor.getColumnIndex("Title");
                        int typeIndex = cursor.getColumnIndex("Type");
                        int synonymIndex = cursor.getColumnIndex("Synonym");
                        // Rows whose Type is Disease go to diseaseSynonyms; any other Type, null
                        // included, goes to articleSynonyms.
                        do {
                            (KbArticleDetails.TYPE_DISEASE.equals(cursor.getString(typeIndex)) ? diseaseSynonyms : articleSynonyms)
                                    .add(new KbArticleSynonym(cursor.getString(hxidIndex),
                                    cursor.getString(titleIndex),
                                    cursor.getString(synonymIndex)));
                        } while (cursor.moveToNext());
                    }
                });
    }

    /**
     * True when KB_Content has no row at all, whatever its Type or HXID.
     */
    public static boolean isEmpty() {
        return !DbHelper.exists("SELECT ID FROM KB_Content");
    }

    /**
     * Collects every matching title but returns only the first, or null when the query yields
     * none.
     */
    public static String loadName(String hxid) {
        final ArrayList<String> result = new ArrayList<>();
        DbHelper.query("SELECT Title FROM KB_Content WHERE HXID = ?", new String[]{hxid}, new DbHelper.OnQueryListener() {

            @Override
            public void onQuery(Cursor cursor) {
                int nameIndex = cursor.getColumnIndex("Title");
                do {
                    result.add(cursor.getString(nameIndex));
                } while (cursor.moveToNext());
            }
        });

        return result.size() > 0 ? result.get(0) : null;
    }

}
