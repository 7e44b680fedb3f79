package ua.lormelor.common.cache

import androidx.room.RoomDatabase

abstract class LormelorDatabese : RoomDatabase() {
    /**
     * The empty companion object lets extension members be declared on the type name.
     */
    companion object
}
