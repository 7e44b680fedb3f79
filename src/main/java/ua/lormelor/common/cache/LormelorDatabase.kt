/*
 * Empty abstract Room database base with an empty companion object; it declares no entities or
 * DAOs.
 */
package ua.lormelor.common.cache

import androidx.room.RoomDatabase

abstract class LormelorDatabase : RoomDatabase() {
    companion object
}
