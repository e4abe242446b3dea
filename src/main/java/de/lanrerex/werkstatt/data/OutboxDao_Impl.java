/*
 * Implements the outbox store on a Room database table `mobile_outbox`: it queues operations,
 * records the outcome of each attempt, and streams the rows still waiting. The constructor builds
 * one insertion adapter and one shared UPDATE statement, which `insert` and `updateResult` reuse
 * on every call. Both writes run on Room's coroutine executor inside an explicit transaction.
 * `pending` returns a Flow that re-runs its query whenever `mobile_outbox` changes, so a row
 * passed to `updateResult` with a status other than 'pending' or 'conflict' leaves the stream.
 */
package de.lanrerex.werkstatt.data;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Each member method returns through a Room coroutine or Flow helper instead of touching the
 * database on the calling thread.
 */
public final class OutboxDao_Impl implements OutboxDao {
    /**
     * The single database handle behind every statement, transaction and invalidation-tracked
     * query in this class.
     */
    private final RoomDatabase __db;
    /**
     * Built once in the constructor and used only by `insert`. It compiles the INSERT and binds
     * one entity per call.
     */
    private final EntityInsertionAdapter<OutboxEntity> __insertionAdapterOfOutboxEntity;
    /**
     * Holds a compiled UPDATE that callers must acquire and then release, so concurrent calls do
     * not share bound arguments.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateResult;

    public OutboxDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Its column list fixes the order of the eleven placeholders that `bind` fills.
        this.__insertionAdapterOfOutboxEntity = new EntityInsertionAdapter<OutboxEntity>(__db) {
            @Override
            protected String createQuery() {
                // A plain INSERT aborts on a row that breaks a key or unique constraint, so
                // re-inserting an operation already queued throws and leaves the stored row as it was.
                return "INSERT INTO `mobile_outbox` (`operationId`,`deviceId`,`operation`,`resourceType`,`resourceId`,`payload`,`clientVersion`,`status`,`attempts`,`conflictCode`,`conflictMessage`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, OutboxEntity value) {
                // Bind positions 1 to 11 follow the column list in `createQuery`. Fields read here
                // without a null check are passed straight to bindString or bindLong.
                statement.bindString(1, value.getOperationId());
                statement.bindLong(2, value.getDeviceId());
                statement.bindString(3, value.getOperation());
                statement.bindString(4, value.getResourceType());
                statement.bindString(5, value.getResourceId());
                statement.bindString(6, value.getPayload());
                // A null clientVersion is stored as SQL NULL. Otherwise the boxed Long is unboxed,
                // so 5L binds as 5.
                if (value.getClientVersion() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, value.getClientVersion().longValue());
                }
                statement.bindString(8, value.getStatus());
                statement.bindLong(9, value.getAttempts());
                // Positions 10 and 11 are nullable text; null becomes SQL NULL rather than an
                // empty string.
                if (value.getConflictCode() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getConflictCode());
                }
                if (value.getConflictMessage() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getConflictMessage());
                }
            }
        };
        // Shared by every `updateResult` call through acquire and release.
        this.__preparedStmtOfUpdateResult = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Every call adds one to attempts whatever status is written, so a row at 2
                // becomes 3. An unknown operationId matches no row and raises no error.
                return "UPDATE mobile_outbox SET status = ?, attempts = attempts + 1, conflictCode = ?, conflictMessage = ? WHERE operationId = ?";
            }
        };
    }

    @Override
    public Object insert(final OutboxEntity operation, Continuation<? super Unit> continuation) {
        // The `true` flag marks this as a transactional write. The Object return follows the
        // Kotlin suspend convention: it is either the result or a suspension marker.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // If the insert throws, for example on a duplicate key, setTransactionSuccessful
                // is skipped and endTransaction rolls the write back before the exception reaches
                // the caller.
                OutboxDao_Impl.this.__db.beginTransaction();
                try {
                    OutboxDao_Impl.this.__insertionAdapterOfOutboxEntity.insert(operation);
                    OutboxDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    OutboxDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object updateResult(final String operationId, final String status, final String conflictCode, final String conflictMessage, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired before binding because binding mutates the shared
                // compiled statement.
                SupportSQLiteStatement _stmt = OutboxDao_Impl.this.__preparedStmtOfUpdateResult.acquire();
                // Positions follow the SQL text: status, conflictCode, conflictMessage, then
                // operationId in the WHERE clause.
                _stmt.bindString(1, status);
                // Passing null clears any stored conflict code. A call with status and null code
                // and message therefore wipes earlier conflict details.
                if (conflictCode == null) {
                    _stmt.bindNull(2);
                } else {
                    _stmt.bindString(2, conflictCode);
                }
                if (conflictMessage == null) {
                    _stmt.bindNull(3);
                } else {
                    _stmt.bindString(3, conflictMessage);
                }
                _stmt.bindString(4, operationId);
                try {
                    // The transaction is nested inside the release block, so a rollback still
                    // returns the statement.
                    OutboxDao_Impl.this.__db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        OutboxDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        OutboxDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    // Releasing in the outer finally hands the statement back even when
                    // executeUpdateDelete throws.
                    OutboxDao_Impl.this.__preparedStmtOfUpdateResult.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Flow<List<OutboxEntity>> pending() {
        // Only rows whose status is 'pending' or 'conflict' are returned. A row updated to any other
        // status drops out on the next emission. Ordering by operationId compares text, so "10"
        // sorts before "9".
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM mobile_outbox WHERE status IN ('pending', 'conflict') ORDER BY operationId", 0);
        // `false` means the read runs without a transaction. The table list registers
        // `mobile_outbox` with the invalidation tracker, so any write through `insert` or
        // `updateResult` triggers a fresh emission.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"mobile_outbox"}, new Callable<List<OutboxEntity>>() {
            @Override
            public List<OutboxEntity> call() throws Exception {
                Long _tmpClientVersion;
                String _tmpConflictCode;
                String _tmpConflictMessage;
                // This query runs with no cancellation signal and without copying the cursor
                // first.
                Cursor _cursor = DBUtil.query(OutboxDao_Impl.this.__db, _statement, false, null);
                try {
                    // Column indexes are resolved by name once per emission. The lookup throws if
                    // the schema lacks a column, instead of reading the wrong one.
                    int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operationId");
                    int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
                    int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
                    int _cursorIndexOfResourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceType");
                    int _cursorIndexOfResourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceId");
                    int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
                    int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "clientVersion");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
                    int _cursorIndexOfConflictCode = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictCode");
                    int _cursorIndexOfConflictMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictMessage");
                    // The list is presized from the row count; an empty result yields an empty
                    // list, not null.
                    List<OutboxEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        String _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
                        long _tmpDeviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                        String _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
                        String _tmpResourceType = _cursor.getString(_cursorIndexOfResourceType);
                        String _tmpResourceId = _cursor.getString(_cursorIndexOfResourceId);
                        String _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
                        // The nullable columns are tested with isNull first, because getLong on
                        // NULL would yield 0 and hide a missing version.
                        if (_cursor.isNull(_cursorIndexOfClientVersion)) {
                            _tmpClientVersion = null;
                        } else {
                            _tmpClientVersion = Long.valueOf(_cursor.getLong(_cursorIndexOfClientVersion));
                        }
                        String _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        int _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
                        if (_cursor.isNull(_cursorIndexOfConflictCode)) {
                            _tmpConflictCode = null;
                        } else {
                            _tmpConflictCode = _cursor.getString(_cursorIndexOfConflictCode);
                        }
                        if (_cursor.isNull(_cursorIndexOfConflictMessage)) {
                            _tmpConflictMessage = null;
                        } else {
                            _tmpConflictMessage = _cursor.getString(_cursorIndexOfConflictMessage);
                        }
                        // Argument order must match the entity constructor; a swap of same-typed
                        // strings would compile but mix up fields.
                        OutboxEntity _item = new OutboxEntity(_tmpOperationId, _tmpDeviceId, _tmpOperation, _tmpResourceType, _tmpResourceId, _tmpPayload, _tmpClientVersion, _tmpStatus, _tmpAttempts, _tmpConflictCode, _tmpConflictMessage);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed after every run, including a failed one, while the
                    // query object is kept for the next emission.
                    _cursor.close();
                }
            }

            // The acquired query is reused on each emission, so it is released only when this
            // callable is garbage-collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * No type converters are needed, because every column maps to a string, long or int directly.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
