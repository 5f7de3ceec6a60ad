/*
 * Room entity for the phone_number table: one row per msisdn, holding the operator string and the
 * date the row was written, with the Date column stored through DateConverter.
 */
package net.ralsatia.android.calldirection.roomdb

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters

import java.util.Date

@Entity(tableName = "phone_number")
@TypeConverters(DateConverter::class)
data class PhoneNumber(

        @PrimaryKey
        @ColumnInfo(name = "msisdn")
        var msisdn: String,

        @ColumnInfo(name = "operator")
        var operator: String,

        @ColumnInfo(name = "date")
        var date: Date
)
