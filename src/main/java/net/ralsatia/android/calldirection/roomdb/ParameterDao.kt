/*
 * Room queries for the parameter table. LiveData variants update their observers when rows change.
 * Sync variants return directly and must run off the main thread, since the database is built
 * without allowing main-thread queries.
 */
package net.ralsatia.android.calldirection.roomdb

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

@Dao
interface ParameterDao {
    @Query("SELECT * from parameter")
    fun getAll(): LiveData<List<Parameter>>

    @Query("SELECT * from parameter")
    fun getAllSync(): List<Parameter>

    @Query("SELECT * FROM parameter WHERE key = :key")
    fun getOne(key: String): LiveData<Parameter>

    @Query("SELECT * FROM parameter WHERE key = :key")
    fun getOneSync(key: String): Parameter

    /**
     * REPLACE overwrites any row with the same key, so insert also serves as an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(parameter: Parameter)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateOne(parameter: Parameter)

    @Query("DELETE from parameter where key = :key")
    fun deleteOne(key: String)

    @Query("DELETE from parameter")
    fun deleteAll()
}
