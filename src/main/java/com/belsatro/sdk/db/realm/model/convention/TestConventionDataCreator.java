/*
 * Builds a test convention with venues, days, search terms and randomly generated time slots, and
 * stores or removes it in Realm by key. createTestData and deleteTestData each run an asynchronous
 * Realm transaction. createTestData writes the results of getConvention and getTimeSlots only when
 * no convention with that key exists yet. All times are anchored to today at DAY_START_HOUR in the
 * device's default time zone through getDayStart. Each convention day runs from that hour until
 * DAY_END_HOUR on the following morning. Time slots point back to the convention through
 * conventionKey, which is the field deleteTestData filters on.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.R;
import android.graphics.Color;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.log.Logger2;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import app.core.BelsatroSettings;

import app.resources2.StringRes;

public class TestConventionDataCreator {

    private static final String TAG = "TestConventionDataCreator";

    private static final int SEARCH_COUNT = 10;
    /**
     * A shared pool of ten terms, "Test-0" to "Test-9", filled once by the static block below. The
     * convention gets all of them, and each time slot draws a random subset.
     */
    private static final List<String> SEARCH_TERMS = new ArrayList<>();
    static {
        for(int i = 0; i<SEARCH_COUNT; i++) {
            SEARCH_TERMS.add("Test-" + i);
        }
    }

    public static final String CONVENTION_TEST_KEY = "test";
    private static final int TEST_DAY_COUNT = 2;
    private static final int TEST_VENUE_COUNT = 15;
    /**
     * Read once when the class loads. On the test server, only image cases 0 to 2 set an id, and
     * all three set the same one.
     */
    private static final boolean IS_TEST_SERVER = BelsatroSettings.getResourceBoolean(R.bool.TEST_SERVER);

    // defaults for convention day
    private static final boolean DAY_START_ON_DIFFERENT_DAY = true;
    private static final int DAY_START_HOUR = 10; // 24 hour format / 0 - 24
    public static final int DAY_END_HOUR = 3; // 24 hour format / 0 - 24, if DAY_START_ON_DIFFERENT_DAY is true this will be used as next day end hour

    public static void createTestData(String key, BelsatroRealmHelper.OnAfterTransactionListener afterTransactionListener) {
        BelsatroRealmHelper.transaction((realm)->{
            // Only the convention is checked, which makes repeat calls with the same key log and
            // write nothing, so the first random slots are kept.
            if(realm.where(BelsatroConventionData.class).equalTo("key", key).findFirst() != null) {
                Logger2.logDebug(TAG, "convention test data already created");
            } else {
                realm.copyToRealmOrUpdate(getConvention(key));
                realm.copyToRealmOrUpdate(getTimeSlots(key));
            }
        }).onAfterTransaction(afterTransactionListener).runTransactionAsync();
    }

    public static void deleteTestData(String key) {
        BelsatroRealmHelper.transaction((realm)->{
            RealmResults<BelsatroConventionData> dataResults = realm.where(BelsatroConventionData.class)
                    .equalTo("key", key)
                    .findAll();
            // The convention and every slot tagged with the key are deleted in the same
            // transaction, so neither is left without the other.
            dataResults.deleteAllFromRealm();

            RealmResults<BelsatroTimeSlotData> timeSlotDataResults = realm.where(BelsatroTimeSlotData.class)
                    .equalTo("conventionKey", key)
                    .findAll();
            timeSlotDataResults.deleteAllFromRealm();
        }).runTransactionAsync();
    }

    /**
     * Example: called at any hour of a given day, the start is that day at 10:00 and the end is
     * two days later at 03:00. That end matches the end of the last day built by getDays.
     */
    public static BelsatroConventionData getConvention(String key) {
        Calendar conventionStart = getDayStart(DAY_START_HOUR);
        Calendar conventionEnd = getDayStart(DAY_START_HOUR);

        if(DAY_START_ON_DIFFERENT_DAY) {
            conventionEnd.add(Calendar.DAY_OF_YEAR, TEST_DAY_COUNT);
            conventionEnd.set(Calendar.HOUR_OF_DAY, DAY_END_HOUR);
        }

        BelsatroConventionData data =new BelsatroConventionData();
        data.setKey(key);
        data.setTitle("Test convention");
        data.setStart(conventionStart.getTime());
        data.setEnd(conventionEnd.getTime());
        data.setVenues(getVenues());
        data.setDays(getDays());

        RealmList<BelsatroSearchHelp> searchHelps = new RealmList<>();
        for(int i = 0; i<SEARCH_COUNT; i++) {
            BelsatroSearchHelp help = new BelsatroSearchHelp();
            help.setTerm(SEARCH_TERMS.get(i));
            searchHelps.add(help);
        }
        data.setSearchHelps(searchHelps);

        return data;
    }

    /**
     * For example, getDayID(1) gives "day-1". The same ids are stored as the time slots' dayId,
     * which links each slot to its day.
     */
    private static String getDayID(int day) {
        return String.format("day-%d", day);
    }

    /**
     * Keeps the current date and resets only the time of day. Each call returns a new Calendar, so
     * callers may change it freely.
     */
    public static Calendar getDayStart(int hour) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    public static RealmList<BelsatroConventionDayData> getDays() {
        RealmList<BelsatroConventionDayData> dayData = new RealmList<>();
        Calendar dayStart = getDayStart(DAY_START_HOUR);

        for(int i = 0; i<TEST_DAY_COUNT; i++) {
            // The add builds on the same calendar, so day i starts 0+1+…+i days after today. With
            // two days, that gives today and tomorrow. getTimeSlots repeats these steps, so slot
            // days line up with these days.
            dayStart.add(Calendar.DAY_OF_YEAR, i);
            String day = getDayID(i);
            BelsatroConventionDayData data = new BelsatroConventionDayData();
            data.setId(day);
            data.setTitle(day);
            data.setStart(dayStart.getTime());
            // Copying into a fresh Calendar lets the end move without shifting dayStart for the
            // next iteration.
            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime(dayStart.getTime());

            if(DAY_START_ON_DIFFERENT_DAY) {
                dayEnd.add(Calendar.DAY_OF_YEAR, 1);
                // Example: a day starting at 10:00 ends at 03:00 the next morning, seventeen hours
                // later.
                dayEnd.set(Calendar.HOUR_OF_DAY, DAY_END_HOUR);
            } else {
                dayEnd.set(Calendar.HOUR_OF_DAY, DAY_END_HOUR);
            }

            data.setEnd(dayEnd.getTime());
            dayData.add(data);
        }
        return dayData;
    }

    /**
     * Returns a new Calendar and leaves cal unchanged. This lets getTimeSlots clamp the end
     * without touching the slot's start.
     */
    public static Calendar getEndTime(Calendar cal, int minutes) {
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(cal.getTimeInMillis());
        endTime.add(Calendar.MINUTE, minutes);
        return endTime;
    }

    /**
     * A null argument leaves the matching style field unset. Colours are stored as hex strings.
     */
    private static BelsatroStyle getStyle(@Nullable Integer backgroundColor, @Nullable Integer textColor) {
        BelsatroStyle style = new BelsatroStyle();
        if(backgroundColor != null) {
            style.setBackground_color(BelsatroUtil.color().colorToHex(backgroundColor));
        }
        if(textColor != null) {
            style.setText_color(BelsatroUtil.color().colorToHex(textColor));
        }
        return style;
    }

    /**
     * Returns unsaved slot objects for every day and venue. The Random is unseeded, so each call
     * produces different data.
     */
    public static List<BelsatroTimeSlotData> getTimeSlots(String conventionKey) {
        List<BelsatroTimeSlotData> timeSlots = new ArrayList<>();
        Calendar startTime;

        Random random = new Random();

        // Every slot gets this grey background, paired with white text further down.
        int color = BelsatroUtil.color().hexToColor("#8f8f8f");

        Calendar dayStart = getDayStart(DAY_START_HOUR);

        for (int day = 0; day<TEST_DAY_COUNT; day++) {
            dayStart.add(Calendar.DAY_OF_YEAR, day);
            // Hour and minute are reset after the day is added, so each day's start matches the
            // one from getDays.
            dayStart.set(Calendar.HOUR_OF_DAY, DAY_START_HOUR);
            dayStart.set(Calendar.MINUTE, 0);

            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime(dayStart.getTime());
            if(DAY_START_ON_DIFFERENT_DAY) {
                dayEnd.add(Calendar.DAY_OF_YEAR, 1);
                dayEnd.set(Calendar.HOUR_OF_DAY, DAY_END_HOUR);
            } else {
                dayEnd.set(Calendar.HOUR_OF_DAY, DAY_END_HOUR);
            }
            dayEnd.set(Calendar.MINUTE, 0);

            String dayName = getDayID(day);

            for(int venue = 0; venue< TEST_VENUE_COUNT; venue++) {
                String venueId = String.valueOf(venue);
                // Draws between 0 and 10 slots per venue and day. Zero leaves the venue empty on
                // that day.
                int timeSlotCount = random.nextInt(11);
                startTime = dayStart;

                for (int i = 0; i < timeSlotCount; i++) {
                    int gap = 0;
                    // Only draws of 8 and 9 pass, so about one slot in five starts after a gap of
                    // 30 to 150 minutes. Otherwise it starts right where the previous slot ended.
                    boolean nextRandom = random.nextInt(10) > 7;

                    if(nextRandom) {
                        gap = (random.nextInt(5) + 1) * 30;
                    }

                    // Lengths run from 30 to 210 minutes in half-hour steps.
                    int length = (random.nextInt(7) + 1) * 30;

                    startTime.add(Calendar.MINUTE, gap);

                    // if start time not on same day, break from here and move to next venue
                    if(startTime.getTimeInMillis() >= dayEnd.getTimeInMillis()) {
                        break;
                    }

                    Calendar endTime = getEndTime(startTime, length);

                    // Clamping can make the last slot shorter than its drawn length. Its end then
                    // equals dayEnd, so the next start fails the check above even with no gap, and
                    // that venue stops.
                    if(endTime.getTimeInMillis() > dayEnd.getTimeInMillis()) {
                        endTime.setTime(dayEnd.getTime());
                    }

                    BelsatroTimeSlotData timeSlotData = new BelsatroTimeSlotData();
                    // Example: convention "test", venue 3, slot 2 and day 1 give the key
                    // "test-3-2-1". Because index, venue and day are all included, keys are unique
                    // within one run.
                    timeSlotData.setKey(String.format("%s-%s-%d-%d", conventionKey, venueId, i, day));
                    timeSlotData.setConventionKey(conventionKey);
                    timeSlotData.setVenueID(venueId);
                    timeSlotData.setTitle(String.format("title: %s day: %d", i, day));

                    // About half of the slots get the shared description resource, and the rest
                    // have none.
                    if(random.nextBoolean()) {
                        timeSlotData.setDescription(BelsatroSettings.getResourceString(R.string.DESCRIPTION));
                    }

                    timeSlotData.setStart(startTime.getTime());
                    timeSlotData.setEnd(endTime.getTime());
                    timeSlotData.setDayId(dayName);

                    BelsatroImageData imageData = new BelsatroImageData();
                    // nextInt(6) only returns 0 to 5, so the default label is never reached on its
                    // own; it just shares case 0's branch.
                    switch (random.nextInt(6)) {
                        default:
                        case 0:
                            if(IS_TEST_SERVER) {
                                imageData.setImage_id("923b40ba-7772-11ec-9fd0-f5d0537d3686");
                            } else {
                                imageData.setImage_id("a2b29851-9aff-11ec-88d9-bd659292eb4b");
                            }
                            break;
                        case 1:
                            if(IS_TEST_SERVER) {
                                imageData.setImage_id("923b40ba-7772-11ec-9fd0-f5d0537d3686");
                            } else {
                                imageData.setImage_id("a26763fa-9aff-11ec-a46e-29022f42dd79");
                            }
                            break;
                        case 2:
                            if(IS_TEST_SERVER) {
                                imageData.setImage_id("923b40ba-7772-11ec-9fd0-f5d0537d3686");
                            } else {
                                imageData.setImage_id("a258c05c-9aff-11ec-bae1-29022f42dd79");
                            }
                            break;
                        case 3:
                            // On the test server, cases 3 to 5 leave the image without an id, so
                            // about half of the slots there carry an image object with no id.
                            if(!IS_TEST_SERVER) {
                                imageData.setImage_id("a21d80b5-9aff-11ec-8f90-29022f42dd79");
                            }
                            break;
                        case 4:
                            if(!IS_TEST_SERVER) {
                                imageData.setImage_id("a20e98a6-9aff-11ec-b4a0-29022f42dd79");
                            }
                            break;
                        case 5:
                            if(!IS_TEST_SERVER) {
                                imageData.setImage_id("a1d799f0-9aff-11ec-98fa-29022f42dd79");
                            }
                            break;
                    }
                    timeSlotData.setImage(imageData);

                    timeSlotData.setStyle(getStyle(color, Color.WHITE));

                    Set<String> termCache = new HashSet<>();
                    RealmList<BelsatroSearchHelp> searchHelps = new RealmList<>();
                    // The bound is redrawn on every check, so the loop ends the first time s is
                    // not below a fresh draw from 0 to 9. A first draw of 0 gives the slot no
                    // search helps.
                    for(int s = 0; s<random.nextInt(SEARCH_COUNT); s++) {
                        String term = SEARCH_TERMS.get(random.nextInt(SEARCH_COUNT));
                        // termCache skips repeated draws, so a slot never holds the same term
                        // twice and can end up with fewer helps than loop passes.
                        if(!termCache.contains(term)) {
                            termCache.add(term);
                            BelsatroSearchHelp help = new BelsatroSearchHelp();
                            help.setTerm(term);
                            searchHelps.add(help);
                        }
                    }
                    timeSlotData.setSearchHelps(searchHelps);

                    timeSlots.add(timeSlotData);

                    // Chains the slots: the next one starts at this end plus its gap, so slots at
                    // one venue never overlap.
                    startTime = endTime;
                }
            }
        }

        return timeSlots;
    }

    /**
     * The ids "0" to "14" match the venueId strings used in getTimeSlots, which is how slots are
     * linked to venues.
     */
    private static RealmList<BelsatroVenueData> getVenues() {
        RealmList<BelsatroVenueData> venues = new RealmList<>();
        for(int i = 0; i< TEST_VENUE_COUNT; i++) {
            BelsatroVenueData venue = new BelsatroVenueData();
            venue.setId(String.valueOf(i));
            venue.setTitle("Venue: " + i);
            venue.setDescription(BelsatroSettings.getResourceString(R.string.DESCRIPTION));
            venues.add(venue);
        }
        return venues;
    }
}
