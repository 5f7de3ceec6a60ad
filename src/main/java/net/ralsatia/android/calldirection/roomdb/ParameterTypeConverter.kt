/*
 * Converts Parameter.Type to and from its stored integer code for Room.
 */
package net.ralsatia.android.calldirection.roomdb

import android.arch.persistence.room.TypeConverter

class ParameterTypeConverter {
    @TypeConverter
    fun fromInt(value: Int?): Parameter.Type? {
        // Codes with no match, and null, come back as STRING; for example, 7 yields STRING.
        var output = Parameter.Type.STRING
        for (ty in Parameter.Type.values()) {
            if (ty.code == value) output = ty
        }
        return output
    }

    @TypeConverter
    fun toInt(ty: Parameter.Type): Int? { return ty.code }
}
