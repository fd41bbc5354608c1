/*
 * Formats a date in the default locale and time zone: a medium date, plus a short time when
 * withTime is true.
 */
package tv.vhx.util

import java.text.DateFormat
import java.util.Date

object DateUtils {
    fun getFormattedDateTime(date: Date, withTime: Boolean): String =
        (if (withTime) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) else DateFormat.getDateInstance(DateFormat.MEDIUM))
            .format(date)
}
