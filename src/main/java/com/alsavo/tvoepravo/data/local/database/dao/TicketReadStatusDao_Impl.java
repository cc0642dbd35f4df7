/*
 * Stores per-ticket read state in a SQLite table through Room, one row per id holding a read flag
 * and a last-read time. Every write method checks that it is not inside a suspending transaction,
 * opens a transaction, runs one adapter or shared statement, marks the transaction successful and
 * ends it in a finally block, so an exception rolls the write back. Shared statements are acquired
 * before binding and released after the transaction ends. The loader maps every row of the table
 * into a new list.
 */
package com.alsavo.tvoepravo.data.local.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alsavo.tvoepravo.data.models.TicketReadStatus;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class TicketReadStatusDao_Impl implements TicketReadStatusDao {
  /**
   * Database that supplies the transactions and compiles the SQL of every adapter and shared
   * statement built in the constructor.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTicketReadStatus;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTicketReadStatus;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTicketReadStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTicketReadStatus;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public TicketReadStatusDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTicketReadStatus = new EntityInsertionAdapter<TicketReadStatus>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an entity whose id already exists overwrite the stored row instead of
        // failing.
        return "INSERT OR REPLACE INTO `TicketReadStatus`(`id`,`isRead`,`lastReadDate`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TicketReadStatus value) {
        stmt.bindLong(1, value.getId());
        // The read flag is bound as a long, and the loader reads it back with getInt.
        stmt.bindLong(2, value.isRead());
        stmt.bindLong(3, value.getLastReadDate());
      }
    };
    this.__deletionAdapterOfTicketReadStatus = new EntityDeletionOrUpdateAdapter<TicketReadStatus>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `TicketReadStatus` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TicketReadStatus value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfTicketReadStatus = new EntityDeletionOrUpdateAdapter<TicketReadStatus>(__db) {
      @Override
      public String createQuery() {
        // Slots 1 and 4 both get the entity's id, so the key is matched and rewritten to the same
        // value; a row with no matching id is left untouched, and a constraint failure aborts the
        // statement.
        return "UPDATE OR ABORT `TicketReadStatus` SET `id` = ?,`isRead` = ?,`lastReadDate` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TicketReadStatus value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.isRead());
        stmt.bindLong(3, value.getLastReadDate());
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfUpdateTicketReadStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A missing id inserts the row; an existing one is replaced with the given state and time.
        final String _query = "INSERT OR REPLACE INTO TicketReadStatus (id, isRead, lastReadDate) VALUES(?, ?, ?)";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TicketReadStatus";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TicketReadStatus ticketReadStatus) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTicketReadStatus.insert(ticketReadStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<? extends TicketReadStatus> ticketReadStatuses) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every element of the list is written inside this one transaction, so an exception on any
      // element leaves none of them stored.
      __insertionAdapterOfTicketReadStatus.insert(ticketReadStatuses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final TicketReadStatus ticketReadStatus) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Matching is by id alone, so the other fields of the passed object are ignored and an
      // unknown id deletes nothing.
      __deletionAdapterOfTicketReadStatus.handle(ticketReadStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TicketReadStatus ticketReadStatus) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTicketReadStatus.handle(ticketReadStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTicketReadStatus(final int id, final int isRead, final long lastReadDate) {
    __db.assertNotSuspendingTransaction();
    // The statement is shared, so it must be released in the finally block below, even when
    // execution throws, for later calls to reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTicketReadStatus.acquire();
    // Positions follow the VALUES order: for example (7, 1, 1000) stores ticket 7 with flag 1 and
    // time 1000, replacing any earlier row 7.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, isRead);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, lastReadDate);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTicketReadStatus.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row in the table; on an empty table it affects none and still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<TicketReadStatus> loadTicketStatusList() {
    final String _sql = "SELECT * FROM TicketReadStatus";
    // The query has no placeholders, hence zero bind arguments; the finally block releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are looked up once by name, so the column order of SELECT * does not
      // matter, and a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
      final int _cursorIndexOfLastReadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadDate");
      // The capacity is the row count, so an empty table returns an empty list rather than null.
      final List<TicketReadStatus> _result = new ArrayList<TicketReadStatus>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TicketReadStatus _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpIsRead;
        _tmpIsRead = _cursor.getInt(_cursorIndexOfIsRead);
        final long _tmpLastReadDate;
        _tmpLastReadDate = _cursor.getLong(_cursorIndexOfLastReadDate);
        _item = new TicketReadStatus(_tmpId,_tmpIsRead,_tmpLastReadDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
