/*
 * Room entity for a key-value setting whose value is kept as a nullable string and tagged with a
 * Type, which is saved as its integer code.
 */
package net.ralsatia.android.calldirection.roomdb

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters

@Entity(tableName = "parameter")
@TypeConverters(ParameterTypeConverter::class)
data class Parameter (@PrimaryKey var key: String, var value: String?, var type: Type) {
    enum class Type(code: Int) {
        STRING(0),
        INTEGER(1),
        BOOLEAN(2),
        DATE(3);

        // Stored in the database in place of the enum
        val code: Int? = code
    }

    companion object {
        /**
         * Key names used as the parameter table's primary key.
         */
        val USERNAME =  "username"
        val TOKEN = "token"
    }
}
