/*
 * Syncs the local knowledge base with the server and reports progress as a percentage. update
 * fetches the article and disease lists; for each list it compares server dates with stored ones,
 * inserts or updates changed entries, deletes entries the server no longer lists, and records the
 * run's time in Settings. counter and totalCount hold progress for one run, and update resets both
 * at its start. updateArticle separately stores the full text of a single entry.
 */
package ru.zaldevel.model;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.briletec.server.data.JsResult;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zaldevel.server.KbService;

public final class KbManager {

    private static final String LOG_TAG = "KbManager";
    private static final int ACTION_NONE = 0;
    private static final int ACTION_ADD = 1;
    private static final int ACTION_UPDATE = 2;
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is beyond the int range, so the long
     * literal is needed.
     */
    private static final long UPDATE_PERIOD = 30L * 24 * 60 * 60 * 1000; //30 days

    private int counter = -1;
    private int totalCount = -1;
    private OnProgressChangedListener progressChangedListener = null;

    /**
     * Checks knowledge base age and return true if it is time to update it
     *
     * @return info about whether it's time to update
     */
    public static boolean isUpdateRequired() {
        // True once 30 days have passed since the recorded update, or whenever KB_Content is
        // empty, whatever the date.
        return System.currentTimeMillis() > Settings.getInstance().getLastKbUpdate() + UPDATE_PERIOD || KbArticle.isEmpty();
    }

    /**
     * Returns null on a failed request or missing data. hxid and type come from the caller. HTML
     * in the four text fields is reduced to plain text before saving; a missing one is saved empty.
     */
    public static KbArticleDetails updateArticle(JsResult result, String hxid, String type) {
        if (!result.isSuccess()) {
            return null;
        }

        KbArticleDetails details = result.getData(KbArticleDetails.class);
        if (details == null) {
            return null;
        }

        details.setHxid(hxid);
        details.setType(type);
        details.setInfo(Html.fromHtml(details.getInfo() == null ? "" : details.getInfo()).toString());
        details.setShortInfo(Html.fromHtml(details.getShortInfo() == null ? "" : details.getShortInfo()).toString());
        details.setInterpretationInfo(Html.fromHtml(details.getInterpretationInfo() == null ? "" : details.getInterpretationInfo()).toString());
        details.setAdditionalInfo(Html.fromHtml(details.getAdditionalInfo() == null ? "" : details.getAdditionalInfo()).toString());
        details.save();

        return details;
    }

    public void update() {
        counter = 0;
        // Counts the steps after the first: the one below, then for each list that loaded one
        // before its items, one per item and one after them, so the last step is 100 percent.
        totalCount = 1;
        publishProgress();

        // A list is null when its request failed, and that list is then left out of both the step
        // count and the sync.
        ArrayList<KbArticle> articles = getArticles(KbArticleDetails.TYPE_ARTICLE);
        ArrayList<KbArticle> diseases = getArticles(KbArticleDetails.TYPE_DISEASE);

        // If both requests fail, only the 0 percent step is published and the last-update time
        // stays unchanged.
        if (articles != null || diseases != null) {

            if (articles != null) {
                // Example: 3 articles and 2 diseases give totalCount 1 + 5 + 4 = 10, so the steps
                // report 0, 10, 20 and so on up to 100.
                totalCount += articles.size() + 2;
            }
            if (diseases != null) {
                totalCount += diseases.size() + 2;
            }
            publishProgress();

            try {
                if (articles != null) {
                    updateArticles(KbArticleDetails.TYPE_ARTICLE, articles);
                }
                if (diseases != null) {
                    updateArticles(KbArticleDetails.TYPE_DISEASE, diseases);
                }

                // Reached only when every loaded list synced without an exception; a failed run
                // leaves the previous time in place.
                Settings settings = Settings.getInstance();
                settings.setLastKbUpdate(System.currentTimeMillis());
                settings.save();

                Log.d(LOG_TAG, "Knowledge base update completed.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.progressChangedListener = listener;
    }

    private ArrayList<KbArticle> getArticles(String type) {
        JsResult result = KbService.getKbItemsByType(type);
        if (!result.isSuccess()) {
            return null;
        } else {
            return result.getData(KbArticlesArray.class);
        }
    }

    private void updateArticles(String type, ArrayList<KbArticle> list) throws Exception {
        // processArticles changes this map by removing each HXID it matches.
        HashMap<String, String> localItemsWithDate = KbArticle.loadArticlesWithDate(type);
        publishProgress();
        Log.d(LOG_TAG, String.format("Found %d items on server and %d items in database.",
                list.size(), localItemsWithDate.size()));
        processArticles(list, localItemsWithDate, type);
    }

    /**
     * Both insert and update write NeedUpdate true, which marks the entry until
     * KbArticleDetails.save clears it.
     */
    private void processArticles(ArrayList<KbArticle> items, HashMap<String, String> localItems, String type) throws Exception {
        for (KbArticle item : items) {
            item.setNeedUpdate(true);
            item.setType(type);
            item.formatData();
            String hxid = item.getHxid();
            String date = item.getDate();
            int action;
            if (localItems.containsKey(hxid)) {
                String localDate = localItems.get(hxid);
                // Dates compare as strings, so a server date that sorts after the stored one
                // counts as newer; a stored row with no date is always updated.
                if (TextUtils.isEmpty(localDate) || date.compareTo(localDate) > 0) {
                    action = ACTION_UPDATE;
                } else {
                    action = ACTION_NONE;
                }
                // Removing matched keys leaves only local entries that are absent from the server
                // list. Example: server A, B, C and local A, B, D, with A newer on the server,
                // update A, skip B, insert C and delete D.
                localItems.remove(hxid);
            } else {
                action = ACTION_ADD;
            }

            switch (action) {
                case ACTION_NONE:
                    break;
                case ACTION_ADD:
                case ACTION_UPDATE:
                    item.save(action == ACTION_ADD);
                    break;
            }

            publishProgress();
        }

        for (String key : localItems.keySet()) { //delete articles that no longer exist on server
            KbArticle.delete(key);
            Log.d(LOG_TAG, "Deleted article with id " + key);
        }

        publishProgress();
    }

    /**
     * Sends counter × 100 / totalCount with integer division, then advances the counter; without a
     * listener nothing is sent and the counter stays where it is.
     */
    private void publishProgress() {
        if (progressChangedListener != null) {
            progressChangedListener.onProgressChanged(counter * 100 / totalCount);
            counter++;
        }
    }

    public interface OnProgressChangedListener {

        void onProgressChanged(int progress);

    }

}
