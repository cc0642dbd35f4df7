/*
 * Supplies the insert, update and delete operations that every entity DAO in this package
 * inherits.
 */
package com.alsavo.tvoepravo.data.local.database.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface BaseDao<T> {

    /**
     * REPLACE replaces any existing row that has the same primary key, so inserting twice acts as
     * an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: T)

    /**
     * Matches by primary key; if no row matches, nothing changes.
     */
    @Update
    fun update(entity: T)

    @Delete
    fun remove(entity: T)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: List<T>)
}
