package com.fennerix.ldap;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ADTime {

    private Long convertedTime;

    public ADTime(Long time) {
        convertedTime = convert(time);
    }

    public Long getTimeInMs() {
        return convertedTime;
    }

    /**
     * Input is 100-nanosecond ticks since 1 Jan 1601 UTC, and dividing by 10000 gives
     * milliseconds. So 116444736000000000 maps to 0, which is 1 Jan 1970. Null, zero or negative
     * input yields null.
     */
    private static Long convert(Long inADFormat) {
        if (inADFormat != null && inADFormat > 0) {
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            // set dates to 1 1 1601
            calendar.clear();
            calendar.set(1601, Calendar.JANUARY, 1, 0, 0, 0); // the AD date is stored in 100-nanoseconds-ticks so as a millisecond we can ignore this for now

            // now that we have our calendar date, we can simply add the number of milliseconds to it
            return calendar.getTimeInMillis() + inADFormat / 10000;
        }
        return null;
    }

    @Override
    public String toString() {
        return convertedTime != null ? new Date(convertedTime).toString() : null;
    }
}
