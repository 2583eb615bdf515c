/*
 * Runs a weekly tracking schedule as a lazy singleton. It reads schedule entries from Settings,
 * sorts them by start time, finds the entry that covers a given moment, and sets one exact
 * AlarmManager alarm that starts ScheduleAlarmService with an enable or disable flag. The
 * constructor subscribes the manager to EventBus config-change events, which trigger reload, and
 * start, stop and reload keep the scheduler-enabled setting in line with the pending alarm. Log
 * texts and system-service names come from decrypt(decryptFallback(...)), two static routines that
 * build cipher tables once and XOR each string's characters with a key stream seeded from a stack
 * frame's class and method name. The schedules list, the static instance and the two static table
 * arrays are the shared state.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class TSScheduleManager {
    /**
     * Built by initKeyTables on the first decrypt call. Slot 0 holds the substitution box, slots 1
     * to 4 the four round lookup tables, slot 5 the expanded round keys, slot 6 the counter seed
     * and slot 7 the Integer stack-frame index.
     */
    private static Object[] keyTables;
    /**
     * Uses the same eight-slot layout as keyTables but is built separately by
     * initFallbackKeyTables for decryptFallback, so the two routines never share arrays.
     */
    private static Object[] fallbackKeyTables;

    /**
     * Lazy singleton. destroy sets it back to null, so the next getInstance builds a fresh manager
     * that registers with the event bus again.
     */
    private static TSScheduleManager instance;

    public static TSScheduleManager getInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    /**
     * Filled only by loadSchedules and kept in start-time order. reload empties it, and an empty
     * list makes start and scheduleAlarm read Settings again before they use it.
     */
    private List<Schedule> schedules = new ArrayList<>();
    /**
     * Used only to format the alarm time in setAlarm's log line; the pattern is fixed to
     * Locale.US, while the weekday name there uses the device locale.
     */
    private SimpleDateFormat dateFormat;

    public TSScheduleManager() {
        // Every text in this class is fetched this way. Each routine's key stream depends on the
        // class and method name of a frame on the calling thread's stack, so the same literal can
        // yield different text when it is fetched from a different method.
        dateFormat = new SimpleDateFormat(decrypt(decryptFallback("")), Locale.US);
        EventBus bus = EventBus.getDefault();
        // EventBus refuses to register the same subscriber twice, so the check keeps the
        // constructor from failing when the object is already subscribed.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    /**
     * ASYNC delivery runs this handler on an event-bus worker thread, not on the thread that
     * posted the event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Reloads only when Settings reports a change for the particular key given by the decoded
        // string; other config changes leave the alarm as it is.
        if (Settings.changed(decrypt(decryptFallback("")))) {
            // When the scheduler is off, reload only clears the cached entries, so a change made
            // while stopped is picked up at the next start.
            reload(event.getContext());
        }
    }

    /**
     * Turns the scheduler on and arms the first alarm. With an empty list it loads from Settings
     * first and, if nothing loads, calls stop so the flag and any pending alarm are cleared. With
     * a list already loaded and the flag set, it only logs a warning and returns, so a repeated
     * start does not re-arm.
     */
    public void start(Context context) {
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(decrypt(decryptFallback("")));
            return;
        }
        Settings.setSchedulerEnabled(true);

        // Builds one multi-line log block: a header, one boxed row per entry in sorted order, then
        // a closing string.
        StringBuffer text = new StringBuffer();
        text.append(TSLog.header(decrypt(decryptFallback(""))));
        for (Schedule schedule : schedules) {
            text.append(TSLog.boxRow(schedule.toString()));
        }
        text.append(decrypt(decryptFallback("")));

        TSLog.logger.info(text.toString());

        // The search starts from the current moment, together with the tracking state stored in
        // Settings, so the first alarm either flips tracking at once or waits for the next window
        // boundary.
        scheduleAlarm(context, Calendar.getInstance(Locale.US), Settings.getEnabled());

    }

    /**
     * The log line appears only when the flag was on, but the flag is cleared and the alarm is
     * cancelled on every call, so a second stop changes nothing further.
     */
    public void stop(Context context) {

        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(decrypt(decryptFallback(""))));
        }
        Settings.setSchedulerEnabled(false);
        cancelAlarm(context);
    }

    /**
     * Clearing the list first makes start take its loading branch, so entries newly stored in
     * Settings replace the old ones; if none of them parse, start calls stop instead of arming an
     * alarm.
     */
    public void reload(Context context) {
        schedules.clear();
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(decrypt(decryptFallback(""))));
            cancelAlarm(context);
            Settings.setSchedulerEnabled(false);
            start(context);
        }
    }

    /**
     * Finds the schedule that applies to the given date and sets an alarm to enable or disable
     * tracking at its next start or end time, moving on to the following day when none is left.
     */
    public void scheduleAlarm(Context context, Calendar date, Boolean enabled) {
        // Loads the entries on first use; when Settings holds no usable entry, the scheduler is
        // switched off and no alarm is set.
        if (schedules.isEmpty() && !loadSchedules()) {
            stop(context);
            return;
        }

        // Assume schedules are maintained ascending chronological order and find the next upcoming scheduleItem.
        int currentDay = date.get(Calendar.DAY_OF_WEEK);
        TSLog.logger.debug(TSLog.calendar(decrypt(decryptFallback(""))+ currentDay + decrypt(decryptFallback(""))));

        Schedule nextSchedule = null;
        // Walks the entries in start-time order and takes the first whose day set contains today
        // and whose end time is still ahead. alignDate is called with the target date before each
        // check.
        for (Schedule schedule : schedules) {
            schedule.alignDate(date);
            if (schedule.containsDay(currentDay)) {
                // Entries that have already ended today are skipped; for example, at 10:00 an
                // entry ending at 09:00 is passed over and the search moves on to later ones.
                if (date.before(schedule.endTime)) {
                    nextSchedule = schedule;
                    break;
                }
            }
        }

        if (nextSchedule != null) {

            // Inside the window. If tracking is off, it is switched on at once; otherwise an alarm
            // is set to switch it off at the end. Example: window 08:00–17:00, now 10:00, tracking
            // on, so a disable alarm is set for 17:00.
            if (date.after(nextSchedule.startTime) && date.before(nextSchedule.endTime)) {
                if (!enabled) {
                    TSLog.logger.debug(TSLog.calendar(decrypt(decryptFallback(""))));
                    // The alarm time is date itself, which is already reached, so the alarm fires
                    // right away.
                    setAlarm(context, true, date);
                } else {
                    setAlarm(context, false, nextSchedule.endTime);
                }
            } else if (date.before(nextSchedule.startTime)) {
                if (enabled) {
                    TSLog.logger.debug(TSLog.calendar(decrypt(decryptFallback(""))));
                    setAlarm(context, false, date);
                } else {
                    setAlarm(context, true, nextSchedule.startTime);
                }
            } else if (date.after(nextSchedule.endTime)) {
                if (enabled) {
                    TSLog.logger.debug(TSLog.calendar(decrypt(decryptFallback(""))));
                    setAlarm(context, false, date);
                } else {
                    TSLog.logger.debug(TSLog.calendar(decrypt(decryptFallback(""))));
                    // Moves to midnight of the next day and searches again with the same flag.
                    // Only the hour and minute are reset; seconds and milliseconds keep their
                    // values.
                    date.add(Calendar.DAY_OF_YEAR, 1);
                    date.set(Calendar.HOUR_OF_DAY, 0);
                    date.set(Calendar.MINUTE, 0);
                    scheduleAlarm(context, date, enabled);
                }
            } else {
                // Reached when date equals startTime exactly, because neither before nor after
                // holds; no alarm is set in that case.
                TSLog.logger.warn(TSLog.warn(decrypt(decryptFallback(""))));
            }
        } else {
            // No entry is left for today. If tracking is on, it is switched off now; otherwise the
            // search moves to midnight of the following day and repeats one day at a time until
            // some entry's day set contains the day being tried.
            if (enabled) {
                TSLog.logger.debug(TSLog.calendar(decrypt(decryptFallback("")) ));
                setAlarm(context, false, date);
            } else {
                TSLog.logger.debug(TSLog.calendar(decrypt(decryptFallback("")) + currentDay  + decrypt(decryptFallback(""))));
                date.add(Calendar.DAY_OF_YEAR, 1);
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                scheduleAlarm(context, date, enabled);
            }
        }
    }

    /**
     * Rebuilds a PendingIntent for the same service with request code 0. PendingIntent matching
     * ignores extras, so this matches the alarm that setAlarm posted, whatever flag it carried.
     */
    private void cancelAlarm(Context context) {
        Intent intent = new Intent(context, ScheduleAlarmService.class);
        PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(decrypt(decryptFallback("")));
        alarmManager.cancel(pending);
    }

    /**
     * Posts one RTC_WAKEUP alarm at date's wall-clock time that starts ScheduleAlarmService with
     * the boolean as an extra. FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same
     * intent, so only the most recent setAlarm call stays armed.
     */
    private void setAlarm(Context context, Boolean enabled, Calendar date) {
        Context appContext = context.getApplicationContext();

        Locale locale = Locale.getDefault();
        // The log names the action, the time formatted through dateFormat, and the weekday's long
        // name in the device's default locale.
        TSLog.logger.info(TSLog.calendar(decrypt(decryptFallback("")) +
                ((enabled) ? decrypt(decryptFallback("")) : decrypt(decryptFallback(""))) +
                decrypt(decryptFallback("")) + dateFormat.format(date.getTime()) +
                decrypt(decryptFallback("")) + date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));

        Intent intent = new Intent(appContext, ScheduleAlarmService.class);
        intent.putExtra(decrypt(decryptFallback("")), enabled);
        PendingIntent pending = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager)(appContext.getSystemService(decrypt(decryptFallback(""))));

        // From API 23 on, setExactAndAllowWhileIdle lets the alarm fire during Doze. From API 19,
        // plain set may be deferred, so setExact is used. Below 19, set already fires at the exact
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pending);
        }
    }


    /**
     * Convert JSONArray from Settings.schedule into a list sorted by start time.
     * @return true if at least one schedule was loaded
     */
    private boolean loadSchedules() {
        // Each array element is read as a string and parsed by the Schedule constructor.
        JSONArray schedule = Settings.getSchedule();

        // A null array and an empty array are treated alike: a warning is logged and the caller
        // sees false.
        if (schedule == null || schedule.length() == 0) {
            TSLog.logger.warn(TSLog.warn(decrypt(decryptFallback(""))));
            return false;
        }

        // New entries are appended to whatever is already in the list; both callers invoke this
        // only when the list is empty, so no entry is added twice.
        for (int i = 0; i < schedule.length(); i++) {
            try {
                schedules.add(new Schedule(schedule.getString(i)));
            } catch (JSONException | ParseException e) {
                TSLog.logger.error(TSLog.error(decrypt(decryptFallback(""))), e);
            }
        }

        // Sort
        Collections.sort(schedules, new Comparator() {
            // Orders entries by startTime alone. Equal start times return 0, and Collections.sort
            // is stable, so ties keep their order from Settings; for example, entries starting at
            // 09:00, 07:00 and 09:00 end up as 07:00, then the first 09:00, then the second 09:00.
            public int compare(Object aObj, Object bObj) {
                Schedule a = (Schedule) aObj;
                Schedule b = (Schedule) bObj;

                if (a.startTime.before(b.startTime)) {
                    return -1;
                }
                if (a.startTime.after(b.startTime)) {
                    return 1;
                }
                return 0;
            }
        });

        return !schedules.isEmpty();
    }

    /**
     * Stops the scheduler only when stop-on-terminate is set; otherwise the pending alarm stays
     * armed after this manager is gone. It always unsubscribes from the event bus and clears the
     * singleton.
     */
    public void destroy(Context context) {
        if (Settings.getStopOnTerminate()) {
            stop(context);
        }
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }

        instance = null;
    }

    // ---- string decryption: AES-128 tables, keyed by a calling stack frame ----
    private static final int rotateRight(int value, int distance) {
        // Java masks shift distances to five bits, so value << -distance equals value << (32 -
        // distance); a distance of 8 gives value >>> 8 | value << 24.
        return value >>> distance | value << -distance;
    }

    /**
     * Replaces each of the four bytes of word with its substitution-box entry. The top byte is
     * shifted by 24, so the sign extension of the signed byte falls off the end of the int.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    /**
     * Builds the field tables, expands a 16-byte key into 44 round-key words for 10 rounds,
     * publishes everything in keyTables, then chooses the stack-frame index. The tables are built
     * once and reused by every later decrypt call.
     */
    private static final void initKeyTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];

        int value = 1;
        // Fills powers with successive powers of 3 in GF(2^8): value times 2, reduced by 283 (the
        // field polynomial), XORed with value. The sequence starts 1, 3, 5, 15, 17.
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to 99 (0x63), the
        // affine constant alone.
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // Because 3 has order 255, powers[255 - i] is the inverse of powers[i]. Repeating the
            // byte in the upper eight bits turns the right shifts by 4 through 7 into byte
            // rotations for the affine step.
            int inverse = powers[255 - i];
            int doubled = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            // s2 is 2·s in the field. The column packs 2s, s, s and 3s from low byte to high, and
            // the other three tables hold that word rotated left by 8, 16 and 24 bits.
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int column = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            table0[i] = column;
            table1[i] = column << 8 | column >>> -8;
            table2[i] = column << 16 | column >>> -16;
            table3[i] = column << 24 | column >>> -24;
        }
        int constant = 1;
        // Each constant doubles the one before in the field: 1, 2, 4 … 128, then 27, 54. Key
        // expansion reads only the first ten.
        for (int i = 0; i < 30; i++) {
            roundConstants[i] = constant;
            constant = constant << 1 ^ (constant >>> 7) * 283;
        }

        // Placeholder key material
        byte[] keyBytes = new byte[16];

        // A 4-word key uses 10 rounds, which needs (10 + 1) × 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        // Packs the key four bytes per word, least significant byte first.
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            roundKeys[(word >> 2) * 4 + word & 3] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                    | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
        }
        int totalWords = rounds + 1 << 2;
        // Every fourth word takes the previous word rotated by 8 bits, substituted and XORed with
        // a round constant; each word is then the word four places back XOR that value. The second
        // branch applies only when keyWords exceeds 6.
        for (int i = keyWords; i < totalWords; i++) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % keyWords == 0) {
                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = substituteWord(sbox, temp);
            }
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
        }

        // Placeholder initial counter
        int[] counterSeed = new int[4];

        Object[] tables = new Object[8];
        // 2 is the index used when the frame search below finds no match.
        tables[7] = 2;
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = counterSeed;
        keyTables = tables;
        // The search runs after keyTables is assigned, because it writes its result into slot 7 of
        // that array.
        initCallerIndex();
    }

    // Stores the index of the stack frame whose class and method names match the expected hash
    private static final void initCallerIndex() {
        try {
            // The index of the first frame, from position 1 upward, whose class name followed by
            // method name hashes to the constant is stored. A failure to read a frame stores 4, a
            // failure of the whole search stores 3, and otherwise the default 2 stays.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int expectedHash = 1413735814;
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    keyTables[7] = 4;
                }
                if (builder.toString().hashCode() == expectedHash) {
                    keyTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            keyTables[7] = 3;
        }
    }

    /**
     * Builds the tables on first use. It then forms a 128-bit state from the chosen frame's name
     * hash XORed with the four seed words, encrypts that state once for every eight characters,
     * and XORs each character with 16 bits of the result. Since only XOR touches the text, the
     * output always has the same length as the input.
     */
    static final String decrypt(String s) {
        if (keyTables == null) {
            initKeyTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // callerIndex was fixed during setup; the frame found at that depth on the current stack
        // supplies the hash, so the same input read from different methods gives different output.
        int callerIndex = ((Integer) keyTables[7]).intValue();
        int callerHash = (stackTrace[callerIndex].getClassName()
                + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] counterSeed = (int[]) keyTables[6];
        int state0 = callerHash ^ counterSeed[0];
        int state1 = callerHash ^ counterSeed[1];
        int state2 = callerHash ^ counterSeed[2];
        int state3 = callerHash ^ counterSeed[3];
        int[] roundKeys = (int[]) keyTables[5];
        int[] table0 = (int[]) keyTables[1];
        int[] table1 = (int[]) keyTables[2];
        int[] table2 = (int[]) keyTables[3];
        int[] table3 = (int[]) keyTables[4];
        byte[] sbox = (byte[]) keyTables[0];
        // toCharArray returns a new array, so s itself is left unchanged while chars is
        // overwritten in place.
        char[] chars = s.toCharArray();
        try {
            for (int i = 0; i < chars.length; i++) {
                // One encrypted block yields eight 16-bit values, one per character; a
                // 20-character string therefore encrypts at i = 0, 8 and 16.
                if (i % 8 == 0) {
                    // Encrypt the running state to produce the key stream for the next eight characters
                    int block0 = state0 ^ roundKeys[0];
                    int block1 = state1 ^ roundKeys[1];
                    int block2 = state2 ^ roundKeys[2];
                    int block3 = state3 ^ roundKeys[3];
                    int round;
                    // The loop runs with round = 4, 12, 20 and 28, two table rounds per pass,
                    // which is eight rounds. The code after it adds a ninth round with keys 36–39
                    // and a final round with keys 40–43, using all 44 words.
                    for (round = 4; round < 36; round += 8) {
                        int mixed0 = table0[block0 & 0xff] ^ table1[block1 >> 8 & 0xff] ^ table2[block2 >> 16 & 0xff]
                                ^ table3[block3 >>> 24] ^ roundKeys[round];
                        int mixed1 = table0[block1 & 0xff] ^ table1[block2 >> 8 & 0xff] ^ table2[block3 >> 16 & 0xff]
                                ^ table3[block0 >>> 24] ^ roundKeys[round + 1];
                        int mixed2 = table0[block2 & 0xff] ^ table1[block3 >> 8 & 0xff] ^ table2[block0 >> 16 & 0xff]
                                ^ table3[block1 >>> 24] ^ roundKeys[round + 2];
                        int mixed3 = table0[block3 & 0xff] ^ table1[block0 >> 8 & 0xff] ^ table2[block1 >> 16 & 0xff]
                                ^ table3[block2 >>> 24] ^ roundKeys[round + 3];
                        block0 = table0[mixed0 & 0xff] ^ table1[mixed1 >> 8 & 0xff] ^ table2[mixed2 >> 16 & 0xff]
                                ^ table3[mixed3 >>> 24] ^ roundKeys[round + 4];
                        block1 = table0[mixed1 & 0xff] ^ table1[mixed2 >> 8 & 0xff] ^ table2[mixed3 >> 16 & 0xff]
                                ^ table3[mixed0 >>> 24] ^ roundKeys[round + 5];
                        block2 = table0[mixed2 & 0xff] ^ table1[mixed3 >> 8 & 0xff] ^ table2[mixed0 >> 16 & 0xff]
                                ^ table3[mixed1 >>> 24] ^ roundKeys[round + 6];
                        block3 = table0[mixed3 & 0xff] ^ table1[mixed0 >> 8 & 0xff] ^ table2[mixed1 >> 16 & 0xff]
                                ^ table3[mixed2 >>> 24] ^ roundKeys[round + 7];
                    }
                    int mixed0 = table0[block0 & 0xff] ^ table1[block1 >> 8 & 0xff] ^ table2[block2 >> 16 & 0xff]
                            ^ table3[block3 >>> 24] ^ roundKeys[round];
                    int mixed1 = table0[block1 & 0xff] ^ table1[block2 >> 8 & 0xff] ^ table2[block3 >> 16 & 0xff]
                            ^ table3[block0 >>> 24] ^ roundKeys[round + 1];
                    int mixed2 = table0[block2 & 0xff] ^ table1[block3 >> 8 & 0xff] ^ table2[block0 >> 16 & 0xff]
                            ^ table3[block1 >>> 24] ^ roundKeys[round + 2];
                    int mixed3 = table0[block3 & 0xff] ^ table1[block0 >> 8 & 0xff] ^ table2[block1 >> 16 & 0xff]
                            ^ table3[block2 >>> 24] ^ roundKeys[round + 3];
                    int last = round + 4;
                    // The final round uses only the substitution box, without column mixing. Its
                    // output becomes the new state, so each later block encrypts the previous
                    // block's output.
                    state0 = sbox[mixed0 & 0xff] & 0xff ^ (sbox[mixed1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed3 >>> 24] << 24 ^ roundKeys[last];
                    state1 = sbox[mixed1 & 0xff] & 0xff ^ (sbox[mixed2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed0 >>> 24] << 24 ^ roundKeys[last + 1];
                    state2 = sbox[mixed2 & 0xff] & 0xff ^ (sbox[mixed3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed1 >>> 24] << 24 ^ roundKeys[last + 2];
                    state3 = sbox[mixed3 & 0xff] & 0xff ^ (sbox[mixed0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                // Even positions take the high half of a state word and odd positions the low
                // half, and the char cast keeps 16 bits; for example, position 3 uses the low half
                // of state1.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (state0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (state0 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (state1 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (state1 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (state2 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (state2 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (state3 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (state3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Return the characters decoded so far
        }
        // Builds the result from the array, which has been XORed up to the point the loop reached.
        return new String(chars);
    }

    /**
     * Identical to rotateRight; it is used only by the fallback key expansion.
     */
    private static final int rotateRightAlt(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Identical to substituteWord; it is used only by initFallbackKeyTables.
     */
    private static final int substituteWordAlt(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    /**
     * Repeats the construction in initKeyTables step for step. It stores the result in
     * fallbackKeyTables and runs its own frame search, which matches a different hash constant.
     */
    private static final void initFallbackKeyTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];

        int value = 1;
        // Same generator sequence as in initKeyTables: 1, 3, 5, 15, 17 and onward.
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            int inverse = powers[255 - i];
            int doubled = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int column = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            table0[i] = column;
            table1[i] = column << 8 | column >>> -8;
            table2[i] = column << 16 | column >>> -16;
            table3[i] = column << 24 | column >>> -24;
        }
        int constant = 1;
        for (int i = 0; i < 30; i++) {
            roundConstants[i] = constant;
            constant = constant << 1 ^ (constant >>> 7) * 283;
        }

        // Placeholder key material
        byte[] keyBytes = new byte[16];

        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        // Same little-endian packing of the 16 key bytes as the primary tables.
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            roundKeys[(word >> 2) * 4 + word & 3] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                    | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
        }
        int totalWords = rounds + 1 << 2;
        // Same expansion to 44 words; the result here does not depend on anything set up by
        // initKeyTables.
        for (int i = keyWords; i < totalWords; i++) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % keyWords == 0) {
                temp = substituteWordAlt(sbox, rotateRightAlt(temp, 8)) ^ roundConstants[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = substituteWordAlt(sbox, temp);
            }
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
        }

        // Placeholder initial counter
        int[] counterSeed = new int[4];

        Object[] tables = new Object[8];
        // 2 again marks the frame index used when no frame matches.
        tables[7] = 2;
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = counterSeed;
        fallbackKeyTables = tables;
        // As in initKeyTables, fallbackKeyTables must be assigned before this call, because the
        // search writes into its slot 7.
        initFallbackCallerIndex();
    }

    // Stores the index of the stack frame whose class and method names match the expected hash
    private static final void initFallbackCallerIndex() {
        try {
            // Walks the frames from position 1 and stores the first index whose class plus method
            // name hashes to this routine's constant, with 4 and 3 stored on read and search
            // failures as in initCallerIndex.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int expectedHash = 96261838;
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    fallbackKeyTables[7] = 4;
                }
                if (builder.toString().hashCode() == expectedHash) {
                    fallbackKeyTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            fallbackKeyTables[7] = 3;
        }
    }

    /**
     * Uses the same algorithm as decrypt but reads fallbackKeyTables. Every string in this class
     * passes through here first, and the result is then passed to decrypt.
     */
    static final String decryptFallback(String s) {
        if (fallbackKeyTables == null) {
            initFallbackKeyTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The index comes from initFallbackCallerIndex, so the frame hashed here can differ from
        // the one decrypt uses for the same call.
        int callerIndex = ((Integer) fallbackKeyTables[7]).intValue();
        int callerHash = (stackTrace[callerIndex].getClassName()
                + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] counterSeed = (int[]) fallbackKeyTables[6];
        int state0 = callerHash ^ counterSeed[0];
        int state1 = callerHash ^ counterSeed[1];
        int state2 = callerHash ^ counterSeed[2];
        int state3 = callerHash ^ counterSeed[3];
        int[] roundKeys = (int[]) fallbackKeyTables[5];
        int[] table0 = (int[]) fallbackKeyTables[1];
        int[] table1 = (int[]) fallbackKeyTables[2];
        int[] table2 = (int[]) fallbackKeyTables[3];
        int[] table3 = (int[]) fallbackKeyTables[4];
        byte[] sbox = (byte[]) fallbackKeyTables[0];
        char[] chars = s.toCharArray();
        try {
            for (int i = 0; i < chars.length; i++) {
                // As in decrypt, one block encryption covers eight characters, so a 9-character
                // string needs two blocks.
                if (i % 8 == 0) {
                    // Encrypt the running state to produce the key stream for the next eight characters
                    int block0 = state0 ^ roundKeys[0];
                    int block1 = state1 ^ roundKeys[1];
                    int block2 = state2 ^ roundKeys[2];
                    int block3 = state3 ^ roundKeys[3];
                    int round;
                    for (round = 4; round < 36; round += 8) {
                        int mixed0 = table0[block0 & 0xff] ^ table1[block1 >> 8 & 0xff] ^ table2[block2 >> 16 & 0xff]
                                ^ table3[block3 >>> 24] ^ roundKeys[round];
                        int mixed1 = table0[block1 & 0xff] ^ table1[block2 >> 8 & 0xff] ^ table2[block3 >> 16 & 0xff]
                                ^ table3[block0 >>> 24] ^ roundKeys[round + 1];
                        int mixed2 = table0[block2 & 0xff] ^ table1[block3 >> 8 & 0xff] ^ table2[block0 >> 16 & 0xff]
                                ^ table3[block1 >>> 24] ^ roundKeys[round + 2];
                        int mixed3 = table0[block3 & 0xff] ^ table1[block0 >> 8 & 0xff] ^ table2[block1 >> 16 & 0xff]
                                ^ table3[block2 >>> 24] ^ roundKeys[round + 3];
                        block0 = table0[mixed0 & 0xff] ^ table1[mixed1 >> 8 & 0xff] ^ table2[mixed2 >> 16 & 0xff]
                                ^ table3[mixed3 >>> 24] ^ roundKeys[round + 4];
                        block1 = table0[mixed1 & 0xff] ^ table1[mixed2 >> 8 & 0xff] ^ table2[mixed3 >> 16 & 0xff]
                                ^ table3[mixed0 >>> 24] ^ roundKeys[round + 5];
                        block2 = table0[mixed2 & 0xff] ^ table1[mixed3 >> 8 & 0xff] ^ table2[mixed0 >> 16 & 0xff]
                                ^ table3[mixed1 >>> 24] ^ roundKeys[round + 6];
                        block3 = table0[mixed3 & 0xff] ^ table1[mixed0 >> 8 & 0xff] ^ table2[mixed1 >> 16 & 0xff]
                                ^ table3[mixed2 >>> 24] ^ roundKeys[round + 7];
                    }
                    int mixed0 = table0[block0 & 0xff] ^ table1[block1 >> 8 & 0xff] ^ table2[block2 >> 16 & 0xff]
                            ^ table3[block3 >>> 24] ^ roundKeys[round];
                    int mixed1 = table0[block1 & 0xff] ^ table1[block2 >> 8 & 0xff] ^ table2[block3 >> 16 & 0xff]
                            ^ table3[block0 >>> 24] ^ roundKeys[round + 1];
                    int mixed2 = table0[block2 & 0xff] ^ table1[block3 >> 8 & 0xff] ^ table2[block0 >> 16 & 0xff]
                            ^ table3[block1 >>> 24] ^ roundKeys[round + 2];
                    int mixed3 = table0[block3 & 0xff] ^ table1[block0 >> 8 & 0xff] ^ table2[block1 >> 16 & 0xff]
                            ^ table3[block2 >>> 24] ^ roundKeys[round + 3];
                    // The final round's key words are 40 to 43, the last four of the 44-word
                    // schedule.
                    int last = round + 4;
                    state0 = sbox[mixed0 & 0xff] & 0xff ^ (sbox[mixed1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed3 >>> 24] << 24 ^ roundKeys[last];
                    state1 = sbox[mixed1 & 0xff] & 0xff ^ (sbox[mixed2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed0 >>> 24] << 24 ^ roundKeys[last + 1];
                    state2 = sbox[mixed2 & 0xff] & 0xff ^ (sbox[mixed3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed1 >>> 24] << 24 ^ roundKeys[last + 2];
                    state3 = sbox[mixed3 & 0xff] & 0xff ^ (sbox[mixed0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                // Characters are mapped to halves in the same way as in decrypt, the high half for
                // even positions and the low half for odd ones.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (state0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (state0 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (state1 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (state1 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (state2 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (state2 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (state3 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (state3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Return the characters decoded so far
        }
        // The returned string always has the same length as s; it then goes into decrypt in every
        // call site of this class.
        return new String(chars);
    }
}
