/*
 * Room database holding the phone number and parameter tables, handed out as one shared instance
 * through getInstance.
 */
package net.ralsatia.android.calldirection.roomdb

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

@Database(entities = [PhoneNumber::class, Parameter::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun phoneNumberDao(): PhoneNumberDao
    abstract fun parameterDao() : ParameterDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile field is tested again inside the lock, so two
         * threads cannot both build the database. Using the application context keeps the
         * singleton from holding on to an activity.
         */
        fun getInstance(context: Context) : AppDatabase? {
            if (INSTANCE == null) {
                synchronized(AppDatabase::class) {
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "weather.db").build()
                }
            }
            return INSTANCE
        }

        fun destroyInstance() { INSTANCE = null }
    }
}
