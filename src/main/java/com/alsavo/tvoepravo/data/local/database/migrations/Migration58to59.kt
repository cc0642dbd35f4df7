/*
 * Adds the empty TicketReadStatus table for schema version 59; no existing data is touched.
 */
package com.alsavo.tvoepravo.data.local.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class Migration58to59 : Migration(58, 59) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Создаем таблицу статусов прочтения тикетов
        database.execSQL(
            """CREATE TABLE TicketReadStatus (
                        id INTEGER PRIMARY KEY NOT NULL,
                        isRead INTEGER NOT NULL,
                        lastReadDate INTEGER NOT NULL
        )""".trimIndent()
        )
    }
}
