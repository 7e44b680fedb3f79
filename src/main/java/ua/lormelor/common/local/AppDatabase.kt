/*
 * Empty abstract Room database base with an empty companion object; it declares no DAOs or
 * entities.
 */
package ua.lormelor.common.local

import androidx.room.RoomDatabase

abstract class AppDatabase : RoomDatabase() {
    companion object
}
