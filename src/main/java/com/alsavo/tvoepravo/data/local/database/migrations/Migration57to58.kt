/*
 * Rebuilds the segments table with an explicit schema. It creates new_segments, copies the rows
 * across, drops the old table and renames the new one. Room checks the result against the Segment
 * entity after migrating.
 */
package com.alsavo.tvoepravo.data.local.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class Migration57to58 : Migration(57, 58) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // "order" is quoted because it is an SQL keyword; the copy fails if any old row has NULL
        // in a NOT NULL column.
        database.execSQL(
            """CREATE TABLE new_segments (
                    id TEXT PRIMARY KEY NOT NULL,
                    title TEXT NOT NULL,
                    description TEXT NOT NULL,
                    image TEXT,
                    "order" INTEGER NOT NULL,
                    createdAt TEXT NOT NULL,
                    updatedAt TEXT NOT NULL,
                    deletedAt TEXT
                )""".trimIndent()
        )

        // Копируем данные из старой таблицы в новую
        database.execSQL(
            """
                INSERT INTO new_segments (id, title, description, image, "order", createdAt, updatedAt)
                SELECT id, title, description, image, "order", createdAt, updatedAt FROM segments
                """.trimIndent()
        )

        // Удаляем старую таблицу
        database.execSQL("DROP TABLE segments")

        // Переименовываем новую таблицу в "segments"
        database.execSQL("ALTER TABLE new_segments RENAME TO segments")
    }
}
