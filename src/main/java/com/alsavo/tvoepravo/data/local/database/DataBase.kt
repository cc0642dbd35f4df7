/*
 * Declares the app's Room database with seven entity tables and version 59, using Converter for
 * DateTime columns. Callers get each table's DAO from this class. The ticket read-status DAO is
 * the one exception: it is built here from TicketReadStatusDao_Impl instead of by Room.
 */
package com.alsavo.tvoepravo.data.local.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.alsavo.tvoepravo.data.local.database.dao.ArticleDao
import com.alsavo.tvoepravo.data.local.database.dao.CategoryDao
import com.alsavo.tvoepravo.data.local.database.dao.ContactDao
import com.alsavo.tvoepravo.data.local.database.dao.FileDao
import com.alsavo.tvoepravo.data.local.database.dao.PageDao
import com.alsavo.tvoepravo.data.local.database.dao.SegmentDao
import com.alsavo.tvoepravo.data.local.database.dao.TicketReadStatusDao
import com.alsavo.tvoepravo.data.local.database.dao.TicketReadStatusDao_Impl
import com.alsavo.tvoepravo.data.models.Article
import com.alsavo.tvoepravo.data.models.Category
import com.alsavo.tvoepravo.data.models.Contact
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.data.models.Segment
import com.alsavo.tvoepravo.data.models.Store
import com.alsavo.tvoepravo.data.models.TicketReadStatus

/**
 * Room compares version 59 with the version stored on the device and runs migrations to reach it;
 * Migration58to59 ends at 59. exportSchema asks Room to write the schema description at build
 * time.
 */
@Database(
    entities = [
        Article::class,
        Category::class,
        Page::class,
        Segment::class,
        Store::class,
        Contact::class,
        TicketReadStatus::class
    ], version = 59, exportSchema = true
)
/**
 * Room generates the implementation, including every DAO getter below but ticketReadStatusDao,
 * which returns the committed TicketReadStatusDao_Impl.
 */
@TypeConverters(Converter::class)
abstract class DataBase : RoomDatabase() {

    abstract fun articleDao(): ArticleDao
    abstract fun categoryDao(): CategoryDao
    abstract fun pageDao(): PageDao
    abstract fun segmentDao(): SegmentDao
    abstract fun fileDao(): FileDao
    abstract fun contactDao(): ContactDao
    /**
     * By lazy creates one DAO bound to this database on the first call and reuses it afterwards,
     * with synchronized initialisation by default.
     */
    private val readStatusDao by lazy { TicketReadStatusDao_Impl(this) }
    fun ticketReadStatusDao(): TicketReadStatusDao = readStatusDao
}
