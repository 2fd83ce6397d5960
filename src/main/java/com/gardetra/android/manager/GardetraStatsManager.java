/*
 * Keeps app usage statistics in the default SharedPreferences through a singleton that
 * initInstance must create before getInstance returns anything but null. Keys prefixed "stat_"
 * hold lasting values such as feedback counts and credits, which the setStat overloads write. Keys
 * prefixed "stat_ver_" are counters that addStat bumps. These counters are wiped whenever the
 * stored app version differs from the running one. isMeetMinEngagement reads both kinds of key
 * back to judge engagement, and toString dumps every stat key.
 */
package com.gardetra.android.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.gardetra.android.utils.GardetraUtils;

import java.util.Map;

public class GardetraStatsManager {

    /**
     * Prefix of every stat key; it is also a prefix of PREF_STAT_VER_, so a startsWith check
     * against it matches both kinds of key.
     */
    private static final String PREF_STAT_ = "stat_";
    /**
     * Prefix of the per-version counters that resetVersionStats removes and addStat bumps.
     */
    private static final String PREF_STAT_VER_ = "stat_ver_";

    private static GardetraStatsManager instance = null;
    /**
     * Static and assigned only by the first initInstance call; every other method dereferences it,
     * so none of them may run before initialization.
     */
    private static SharedPreferences settings;

    /**
     * Only the first call has any effect. The stored version defaults to "", so a fresh install
     * also counts as a new version and starts with empty per-version counters.
     */
    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new GardetraStatsManager();
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            String lastVersion = settings.getString(PREF_STAT_ + "gardetra_version", "");
            String currentVersion = GardetraUtils.getAppVersionName(context);
            if (!lastVersion.equals(currentVersion)) {
                // initialize stats if this is the first run of a new app version
                instance.setStat("gardetra_version", currentVersion);
                // The version key is "stat_gardetra_version", which does not start with
                // "stat_ver_", so this reset keeps the value just written.
                instance.resetVersionStats();
            }
        }
    }

    public static GardetraStatsManager getInstance() {
        return instance;
    }

    private GardetraStatsManager() {
    }

    /**
     * Gathers every removal into one editor and commits synchronously, so the counters are gone
     * before initInstance returns; nothing is written when the store is empty.
     */
    private void resetVersionStats() {
        Map<String, ?> prefs = settings.getAll();
        if (prefs != null && prefs.size() > 0) {
            Editor editor = settings.edit();
            for (String key : prefs.keySet()) {
                if (key.startsWith(PREF_STAT_VER_)) {
                    editor.remove(key);
                }
            }
            editor.commit();
        }
    }

    /**
     * The overloads differ only in stored type: an int stays an int, a double becomes a
     * two-decimal string and a String is stored as is. All of them write with apply, so the disk
     * write finishes in the background. Any Throwable is swallowed and reported with a label
     * naming the overload letter, the stat and the exception class.
     */
    private void setStat(String stat, int value) {
        try {
            Editor editor = settings.edit();
            editor.putInt(PREF_STAT_ + stat, value);
            editor.apply();
        } catch (Throwable e) {
			GardetraUtils.trackEvent(null, "error", "stats", "setStat.i." + stat + "." + e.getClass().getSimpleName(), 0L);
        }
    }

    private void setStat(String stat, double value) {
        try {
            Editor editor = settings.edit();
            // Formats with the default locale, e.g. 3.14159 becomes "3.14"; because the value is
            // stored as text it must be read back with getString.
            editor.putString(PREF_STAT_ + stat, String.format("%.2f", value));
            editor.apply();
        } catch (Throwable e) {
			GardetraUtils.trackEvent(null, "error", "stats", "setStat.d." + stat + "." + e.getClass().getSimpleName(), 0L);
        }
    }

    private void setStat(String stat, String value) {
        try {
            Editor editor = settings.edit();
            editor.putString(PREF_STAT_ + stat, value);
            editor.apply();
        } catch (Throwable e) {
			GardetraUtils.trackEvent(null, "error", "stats", "setStat.s." + stat + "." + e.getClass().getSimpleName(), 0L);
        }
    }

    /**
     * Bumps both the per-version counter and the lasting total. Once the per-version counter
     * reaches 10000, nothing changes at all. The total stops on its own at 10000, e.g. ver 42 with
     * total 10000 gives ver 43 and total 10000.
     */
    private void addStat(String stat) {
        // add stat using "commit" so it is saved right away
        try {
            int ver = settings.getInt(PREF_STAT_VER_ + stat, 0);
            if (ver < 10000) {
                Editor editor = settings.edit();
                // The pre-increment writes the old value plus one, e.g. a stored 4 becomes 5, or 1
                // when the key is absent.
                editor.putInt(PREF_STAT_VER_ + stat, ++ver);
                int statValue = settings.getInt(PREF_STAT_ + stat, 0);
                if (statValue < 10000) {
                    editor.putInt(PREF_STAT_ + stat, ++statValue);
                }
                editor.commit();
            }
        } catch (Throwable e) {
			GardetraUtils.trackEvent(null, "error", "stats", "addStat." + stat + "." + e.getClass().getSimpleName(), 0L);
        }
    }

    /**
     * Each wrapper fixes a stat name; the names isMeetMinEngagement reads are spelled out there as
     * full keys and must match these literals.
     */
    public void addStatScreensViewed() {
        this.addStat("screens_viewed");
    }

    public void addStatEndedItemsViewed() {
        this.addStat("ended_items_viewed");
    }

    public void addStatItemsViewed() {
        this.addStat("items_viewed");
    }

    public void addStatBidSuccess() {
        this.addStat("bid_success");
    }

    public void addStatGINSuccess() {
        this.addStat("gin_success");
    }

    public void addStatListSuccess() {
        this.addStat("list_success");
    }

    public void addStatPhotoUploadAttempt() {
        this.addStat("photo_attempts");
    }

    public void addStatPhotoUploadSuccess() {
        this.addStat("photo_success");
    }

    public void addStatCommentSuccess() {
        this.addStat("comment_success");
    }

    public void addStatMessageSuccess() {
        this.addStat("message_success");
    }

    public void addStatWatch() {
        this.addStat("watch");
    }

    public void addStatUnwatch() {
        this.addStat("unwatch");
    }

    public void addStatFlag() {
        this.addStat("flag");
    }

    public void addStatDeleteAuction() {
        this.addStat("delete_auction");
    }

    public void addStatDirectMessage() {
        this.addStat("direct_message");
    }

    public void addStatFan() {
        this.addStat("fan");
    }

    public void addStatUnfan() {
        this.addStat("unfan");
    }

    public void addStatBlock() {
        this.addStat("block");
    }

    public void addStatUnblock() {
        this.addStat("unblock");
    }

    public void addStatLayoutError() {
        this.addStat("layout_error");
    }

    public void addStatLowMemory() {
        this.addStat("low_memory");
    }

    public void addStatEmptyImage() {
        this.addStat("empty_image");
    }

    /**
     * Memory sizes go through the double overload and are therefore stored as two-decimal strings.
     */
    public void setStatMemoryPss(double size) {
        this.setStat("memory_pss", size);
    }

    public void setStatMemoryPrivate(double size) {
        this.setStat("memory_private", size);
    }

    public void setStatMemoryShared(double size) {
        this.setStat("memory_shared", size);
    }

    /**
     * Profile counts use the int overload, so isMeetMinEngagement can read credits, all_feedback
     * and badges back with getInt.
     */
    public void setStatCredits(int value) {
        this.setStat("credits", value);
    }

    public void setStatAllFeedback(int value) {
        this.setStat("all_feedback", value);
    }

    public void setStatSellerFeedback(int value) {
        this.setStat("seller_feedback", value);
    }

    public void setStatBadges(int value) {
        this.setStat("badges", value);
    }

    /**
     * Mixes lasting profile stats with per-version counters, so the usage and action thresholds
     * start over after each app update. High feedback, badges or credits need only moderate usage
     * and few errors. Without them, on API 13 or later, the user also needs some successful
     * actions. Below API 13, only the stricter 200-screen and 100-item test counts.
     */
    public boolean isMeetMinEngagement() {
        int allFeedback = settings.getInt("stat_all_feedback", 0);
        int badges = settings.getInt("stat_badges", 0);
        int credits = settings.getInt("stat_credits", 0);
        int screensViewed = settings.getInt("stat_ver_screens_viewed", 0);
        int itemsViewed = settings.getInt("stat_ver_items_viewed", 0);
        int bidSuccess = settings.getInt("stat_ver_bid_success", 0);
        int ginSuccess = settings.getInt("stat_ver_gin_success", 0);
        int listSuccess = settings.getInt("stat_ver_list_success", 0);
        int photoUploadSuccess = settings.getInt("stat_ver_photo_success", 0);
        int commentSuccess = settings.getInt("stat_ver_comment_success", 0);
        int emptyImageCount = settings.getInt("stat_ver_empty_image", 0);
        int layoutErrorsCount = settings.getInt("stat_ver_layout_error", 0);

        boolean highFeedbackOrCredits = false;
        boolean highRating = false;
        boolean highUsage = false;
        boolean sufficientUserInteraction = false;
        // Starts true and turns false only when every action count sits at or below its small
        // limit.
        boolean successfulActions = true;
        boolean lowErrorsCount = false;

        // check for high feedback/credits
        if (allFeedback > 50 || badges > 50 || credits > 100000) {
            highFeedbackOrCredits = true;
        }

        // check for devices running API 13 (3.2) or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            highRating = true;
        } else {
            highRating = false;
        }

        // check for version stats (usage engagement)
        if (screensViewed > 200 && itemsViewed > 100) {
            highUsage = true;
        }
        // Example: 40 screens and 20 items pass this check but fail the highUsage check above.
        if (screensViewed > 30 && itemsViewed > 15) {
            sufficientUserInteraction = true;
        }

        // check for successful actions
        if (bidSuccess <= 1 && ginSuccess <= 1 && listSuccess <= 1 && photoUploadSuccess <= 3 && commentSuccess <= 3) {
            successfulActions = false; // at most one bid, gin and list, at most three photo uploads and three comments
        }

        // check for low number of errors
        if (emptyImageCount < 50 && layoutErrorsCount < 5) {
            lowErrorsCount = true;
        }

        // check for minimum engagement
        if (highFeedbackOrCredits) {
            return sufficientUserInteraction && lowErrorsCount;
        } else if (highRating) {
            return sufficientUserInteraction && successfulActions && lowErrorsCount;
        } else {
            return highUsage;
        }
    }

    @Override
    public String toString() {
        // Builds one key=value line per key starting with "stat_", which includes the "stat_ver_"
        // counters, in the map's iteration order; an empty store yields an empty string.
        StringBuilder sb = new StringBuilder();
        Map<String, ?> prefs = settings.getAll();
        if (prefs != null && prefs.size() > 0) {
            for (String key : prefs.keySet()) {
                if (key.startsWith(PREF_STAT_)) {
                    if (prefs.get(key) != null) {
                        sb.append(key);
                        sb.append("=");
                        sb.append(prefs.get(key).toString());
                        sb.append("\n");
                    } else {
                        // A null value is written as the text null so the key still shows.
                        sb.append(key);
                        sb.append("=");
                        sb.append("null\n");
                    }
                }
            }
        }
        return sb.toString();
    }
}
