/*
 * Room data access for the phone_number table, keyed by msisdn; each read comes in a blocking Sync
 * form and a LiveData form that Room re-runs whenever the table changes.
 */
package net.ralsatia.android.calldirection.roomdb

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

@Dao
interface PhoneNumberDao {

    @Query("SELECT * from phone_number")
    fun getAllSync(): List<PhoneNumber>

    @Query("SELECT * from phone_number")
    fun getAll(): LiveData<List<PhoneNumber>>

    @Query("SELECT * FROM phone_number WHERE msisdn = :msisdn")
    fun getOneSync(msisdn: String): PhoneNumber

    @Query("SELECT * FROM phone_number WHERE msisdn = :msisdn")
    fun getOne(msisdn: String): LiveData<PhoneNumber>

    /**
     * REPLACE means inserting an msisdn that already exists overwrites that row instead of
     * failing, so repeated lookups of one number keep a single row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(phone_number: PhoneNumber)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateOne(phone_number: PhoneNumber)

    @Query("DELETE from phone_number where msisdn = :msisdn")
    fun deleteOne(msisdn: String)

    @Query("DELETE from phone_number")
    fun deleteAll()
}
