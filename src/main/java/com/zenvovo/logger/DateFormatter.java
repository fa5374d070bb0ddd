package com.zenvovo.logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date format of log lines, e.g. "2026-12-17 15:28:37.042". Log lines are written from many
 * threads, and SimpleDateFormat is not thread-safe, so each thread gets its own instance.
 */
public final class DateFormatter {

    private static final DateFormatter INSTANCE = new DateFormatter();

    private final ThreadLocal<DateFormat> mDateFormat = ThreadLocal.withInitial(
            () -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US));

    private DateFormatter() {
        // intentionally empty
    }

    public static DateFormatter getInstance() {
        return INSTANCE;
    }

    public DateFormat getDateFormat() {
        return mDateFormat.get();
    }
}
