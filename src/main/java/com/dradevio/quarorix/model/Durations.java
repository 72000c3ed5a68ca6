/*
 * Keeps one Duration strategy per DurationType for MINUTES, HOURS, DAYS and WEEKS, built once in
 * the static block and returned by get. Each strategy passes its sampling step in seconds to the
 * Duration constructor and supplies three pieces: an axis label for a given instant
 * (getGraticule), a relative caption for a range measured from now (getResume), and the aligned
 * start of the current period (getStart). HOURS, DAYS and WEEKS fall back to the Duration default
 * caption for some ranges. The map is shared static state that nothing in this file changes after
 * class initialisation.
 */
package com.dradevio.quarorix.model;

import android.content.Context;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Utils;

import java.util.Calendar;
import java.util.HashMap;

public class Durations {
    /**
     * Filled only in the static initializer and holds exactly the four types put below.
     */
    private static final HashMap<DurationType, Duration> durations;

    static {
        durations = new HashMap<>();
        // sampling in seconds: 5 minutes
        durations.put(DurationType.MINUTES, new Duration(300) {
            @Override
            public String getGraticule(Context context, Calendar calendar) {
                // Labels only every tenth minute, and midnight gets the short date instead of the
                // time because of the else-if: 00:00 gives the date, 14:20 gives the time, and
                // 14:25 gives just the tick mark " -".
                String graticule = "";
                int minutes = calendar.get(Calendar.MINUTE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);

                // add date
                if (minutes == 0 && hour == 0) {
                    graticule += Utils.formatShortDate(context, calendar);
                }

                // add hour
                else if (minutes % 10 == 0) {
                    graticule += Utils.formatShortTime(calendar);
                }

                graticule += " -";

                return graticule;
            }

            @Override
            public String getResume(Context context, Calendar begin, Calendar end) {
                Calendar now = Calendar.getInstance();
                // Elapsed seconds from begin to now; the division below is already integer
                // division truncating toward zero, so Math.floor changes nothing and a begin up to
                // 59 minutes in the future still counts as this hour.
                long diffSeconds = (now.getTimeInMillis() - begin.getTimeInMillis()) / 1000;

                // For example, begin 5400 s ago gives 1 (hour ago), 18000 s gives 5 (hours ago),
                // and 90000 s gives 25, which falls to the numeric date of begin.
                int relativeHours = (int) Math.floor(diffSeconds / 3600);
                if (relativeHours == 0) {
                    return context.getResources().getString(R.string.this_hour);
                } else if (relativeHours == 1) {
                    return context.getResources().getString(R.string.hour_ago);
                } else if (relativeHours < 24) {
                    // Math.abs only matters when begin lies at least one hour in the future, where
                    // relativeHours is negative and still below 24.
                    return String.format(context.getResources().getString(R.string.hours_ago), Math.abs(relativeHours));
                } else {
                    return Utils.formatShortDateNumeric(context, begin, true);
                }
            }

            @Override
            public Calendar getStart() {
                Calendar calendar = Calendar.getInstance();

                // round to lower rounded measure
                long remainder = calendar.getTimeInMillis() % (getSampling() * 1000);
                calendar.setTimeInMillis(calendar.getTimeInMillis() - remainder);

                return calendar;
            }
        });
        // sampling in seconds: 1 hour
        durations.put(DurationType.HOURS, new Duration(3600) {
            @Override
            public String getGraticule(Context context, Calendar calendar) {
                // Midnight passes both checks, giving "date, time -"; other multiples of three
                // give the time alone, and the remaining hours give just " -".
                String graticule = "";

                int hour = calendar.get(Calendar.HOUR_OF_DAY);

                // add date
                if (hour == 0) {
                    graticule += Utils.formatShortDate(context, calendar) + ", ";
                }

                // add hour
                if (hour % 3 == 0) {
                    graticule += Utils.formatShortTime(calendar);
                }

                graticule += " -";

                return graticule;
            }

            @Override
            public String getResume(Context context, Calendar begin, Calendar end) {
                Calendar now = Calendar.getInstance();
                // Days are whole 86400 s blocks counted back from now, not calendar days, so a
                // begin at 23:00 yesterday read at 08:00 counts as 0 (this day).
                long diffSeconds = (now.getTimeInMillis() - begin.getTimeInMillis()) / 1000;

                int relativeDays = (int) Math.floor(diffSeconds / 86400);
                if (relativeDays == 0) {
                    return context.getResources().getString(R.string.this_day);
                } else if (relativeDays == 1) {
                    return context.getResources().getString(R.string.yesterday);
                } else if (relativeDays > 1 && relativeDays < 7) {
                    return super.getResume(context, begin, end);
                } else {
                    return Utils.formatShortDateNumeric(context, end, false);
                }
            }

            @Override
            public Calendar getStart() {
                Calendar calendar = Calendar.getInstance();

                // Clearing the sub-hour fields leaves them unset, so Calendar recomputes them as
                // zero while keeping the current local hour, e.g. 14:37:12.500 becomes
                // 14:00:00.000.
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);

                return calendar;
            }
        });
        // sampling in seconds: 1 day
        durations.put(DurationType.DAYS, new Duration(86400) {
            @Override
            public String getGraticule(Context context, Calendar calendar) {
                String graticule = "";

                graticule += Utils.formatShortDate(context, calendar);

                graticule += " -";

                return graticule;
            }

            @Override
            public String getResume(Context context, Calendar begin, Calendar end) {
                Calendar now = Calendar.getInstance();
                long diffSeconds = (now.getTimeInMillis() - begin.getTimeInMillis()) / 1000;

                // Weeks are 604800 s blocks from now; 0 and 1 get fixed captions, and every other
                // count, including a negative one, goes to the Duration default.
                int relativeWeeks = (int) Math.floor(diffSeconds / 604800);
                if (relativeWeeks == 0) {
                    return context.getResources().getString(R.string.this_week);
                } else if (relativeWeeks == 1) {
                    return context.getResources().getString(R.string.week_ago);
                } else return super.getResume(context, begin, end);
            }

            @Override
            public Calendar getStart() {
                Calendar calendar = Calendar.getInstance();

                // Hour set to 0 plus the cleared smaller fields gives local midnight of today.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);

                return calendar;
            }
        });
        // sampling in seconds: 1 week
        durations.put(DurationType.WEEKS, new Duration(604800) {
            @Override
            public String getGraticule(Context context, Calendar calendar) {
                String graticule = "";

                graticule += Utils.formatShortDate(context, calendar);

                graticule += " -";

                return graticule;
            }

            @Override
            public String getResume(Context context, Calendar begin, Calendar end) {
                Calendar now = Calendar.getInstance();
                long diffSeconds = (now.getTimeInMillis() - begin.getTimeInMillis()) / 1000;

                // Months are approximated as 30-day blocks of 2592000 s, e.g. 40 days ago gives 1
                // (month ago).
                int relativeMonths = (int) Math.floor(diffSeconds / 2592000);
                if (relativeMonths == 0) {
                    return context.getResources().getString(R.string.this_month);
                } else if (relativeMonths == 1) {
                    return context.getResources().getString(R.string.month_ago);
                } else return super.getResume(context, begin, end);
            }

            @Override
            public Calendar getStart() {
                Calendar calendar = Calendar.getInstance();

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                // After moving to midnight, DAY_OF_WEEK is set to the locale's first day of week,
                // so the result is that day at 00:00 in the week the Calendar resolves, e.g. a
                // Monday where weeks start on Monday.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

                return calendar;
            }
        });
    }

    /**
     * Returns null for a DurationType without an entry.
     */
    public static Duration get(DurationType durationType) {
        return durations.get(durationType);
    }
}
