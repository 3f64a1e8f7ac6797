package app.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Searches the system log (logcat, the app's own entries) for lines that contain given terms and
 * were written at or after a given time. Every failure to read the log counts as "not found", so
 * where there is no logcat (tests) nothing is ever reported.
 */
public class ExceptionMonitor {
    /**
     * Most time monitor watches the log when its latch is never opened.
     */
    private static final long MONITOR_LIMIT_MS = 10000;

    /**
     * Watches the log on a background thread, every 100 ms, until one of the terms shows up, the
     * latch opens or MONITOR_LIMIT_MS passes. The outcome is written to the Crashlytics log, so a
     * later crash report shows whether the terms were seen.
     *
     * @param terms Texts to look for
     * @param since Entries older than this are ignored
     * @param stopEvent Ends the watch when opened; it is never opened here
     */
    public void monitor(final String[] terms, final Date since, final BooleanLatch stopEvent) {
        Thread thread = new Thread("System Log Monitor Thread") {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                String found = null;
                while (found == null && System.currentTimeMillis() - start < MONITOR_LIMIT_MS) {
                    found = findLine(terms, since);
                    if (found == null && stopEvent != null && stopEvent.awaitTimeout(100)) {
                        break;
                    }
                }
                try {
                    FirebaseCrashlytics.getInstance().log(found != null
                            ? "ExceptionMonitor.monitor - found: " + found
                            : "ExceptionMonitor.monitor - none of the terms found");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads the log once.
     *
     * @param result Set to true if an entry at or after since holds one of the terms, else false
     */
    public void search(String[] terms, Date since, BooleanHolder result) {
        result.setValue(findLine(terms, since) != null);
    }

    /**
     * Same as search.
     */
    public void check(String[] terms, Date since, BooleanHolder result) {
        search(terms, since, result);
    }

    /**
     * Dumps the log in threadtime format ("MM-dd HH:mm:ss.SSS pid tid level tag: message") and
     * compares the time at the start of each line as text with since in the same format. The
     * format has no year, so just after new year, December lines still count as newer.
     *
     * @return the first matching line, or null
     */
    private static String findLine(String[] terms, Date since) {
        String sinceText = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(since);
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() < sinceText.length()
                        || !Character.isDigit(line.charAt(0))
                        || line.substring(0, sinceText.length()).compareTo(sinceText) < 0) {
                    continue;
                }
                for (String term : terms) {
                    if (line.contains(term)) {
                        return line;
                    }
                }
            }
        } catch (Exception e) {
            // No readable log: treated as not found.
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }
}
