/*
 * Room converters that map Date to an epoch-millisecond Long and back, passing null through
 * unchanged in both directions.
 */
package net.ralsatia.android.calldirection.roomdb

import android.arch.persistence.room.TypeConverter

import java.util.Date

class DateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? { return if (value == null) null else Date(value) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? { return if (date == null) null else date.time }
}
