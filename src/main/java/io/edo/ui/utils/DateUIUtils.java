/*
 * Turns reminder advances, offsets in milliseconds, into text. It picks the largest of week, day
 * or hour that divides the value exactly and otherwise falls back to whole minutes. The list
 * overload joins each formatted offset with commas.
 */
package io.edo.ui.utils;

import android.content.Context;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.utils.Lists;
import io.edo.utils.Strings;

import java.util.ArrayList;

public class DateUIUtils {

    public static String getAdvanceText(Context context, Long advance, boolean shortVersion) {
        // Null or zero means "at event time"; the short form gives an empty string instead.
        if (advance == null || advance == 0l) {
            return shortVersion ? "" : Sydalio.getStringNoDefaultValue(context, R.string.atEventTime);
        }
        String advanceStr = null;
        long tmp;
        long rest;

        // one week in milliseconds
        if ((tmp = advance / 604800000L) > 0 && ((rest = advance % 604800000L) == 0)) {
            // For example, 1209600000 ms is exactly 2 weeks. 864000000 ms (10 days) leaves a
            // remainder here and becomes 10 days in the next step.
            advanceStr = tmp + " " + (shortVersion ? Sydalio.getStringNoDefaultValue(context, R.string.weeks).charAt(0) : Sydalio.getStringNoDefaultValue(context, R.string.weeks));
        }

        if (advanceStr == null) {
            // one day in milliseconds
            if ((tmp = advance / 86400000L) > 0 && ((rest = advance % 86400000L) == 0)) {
                advanceStr = tmp + " " + (shortVersion ? Sydalio.getStringNoDefaultValue(context, R.string.days).charAt(0) : Sydalio.getStringNoDefaultValue(context, R.string.days));
            }
        }

        if (advanceStr == null) {
            // one hour in milliseconds
            if ((tmp = advance / 3600000L) > 0 && ((rest = advance % 3600000L) == 0)) {
                // The short form uses a literal "h" here, while the other units take the first
                // character of their string resource.
                advanceStr = tmp + " " + (shortVersion ? "h" : Sydalio.getStringNoDefaultValue(context, R.string.hours));
            }
        }

        if (advanceStr == null) {
            // one minute in milliseconds
            tmp = advance / 60000L;

            // Integer division truncates, so 90 seconds shows 1 minute and anything under a minute
            // shows 0.
            advanceStr = tmp + " " + (shortVersion ? Sydalio.getStringNoDefaultValue(context, R.string.minutes).charAt(0) : Sydalio.getStringNoDefaultValue(context, R.string.minutes));
        }

        // The short form gets a leading minus; for example, 7200000 ms gives "-2 h".
        if (shortVersion) {
            return "-" + advanceStr;
        } else {
            return Strings.get(R.string.timeBefore, advanceStr);
        }
    }

    public static String getAdvanceText(Context context, ArrayList<Long> advanceList, boolean shortVersion) {
        if (Lists.size(advanceList) > 0) {
            String advanceText = "";
            for (Long advance : advanceList) {
                // A comma is added only once advanceText is non-empty, so an empty short entry for
                // zero adds neither text nor a separator.
                if (Strings.isNotEmpty(advanceText)) {
                    advanceText += ", ";
                }
                advanceText += getAdvanceText(context, advance, shortVersion);
            }
            return advanceText;
        }
        // A list with no entries yields the do-not-notify string.
        return Sydalio.getStringNoDefaultValue(context.getResources(), R.string.doNotNotNotifyMe);
    }
}
