package com.xiaomi.music.sql;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * CursorWrapper that exposes the rows of the wrapped cursor in the order
 * given by a RowMap.
 */
public class RowMappedCursor extends CursorWrapper
{
    /**
     * Visible position in RowMap order, tracked apart from the wrapped cursor's raw position; -1
     * means before the first row.
     */
    private int mRow = -1;
    private final RowMap mRowMap;

    /**
     * Interface to restrict how the underlying source cursor is used.
     */
    public interface RowMap {
        /**
         * Return the number of visible rows.
         */
        int getCount();

        /**
         * Map requested row to raw underlying row.
         *
         * @param row the requested, visible row
         */
        int map(int row);
    }

    /**
     * Always wrap an existing cursor. CursorWrapper funnels all calls
     * through so that derived classes can supply their own policies
     * around which operations are legal.
     */
    public RowMappedCursor(Cursor src, RowMap rowMap)
    {
        // Java requires the super call first, so the wrapped cursor is stored before the null
        // checks run.
        super(src);

        if (src == null)
            throw new IllegalArgumentException("Bad src cursor == null");

        if (rowMap == null)
            throw new IllegalArgumentException("Bad src rowMap == null");

        mRowMap = rowMap;
    }

    /**
     * Easy access to the RowMap object this Cursor uses.
     */
    public RowMap getRowMap()
    {
        return mRowMap;
    }

    /**
     * Very simple: remap request on the way in. Force the row
     * invalid if there's no mapping.
     *
     * @param oldRow Current row position.
     * @param newRow Requested row position.
     * @return boolean True means proceed with read, false aborts.
     */
    protected boolean onMove(int oldRow, int newRow)
    {
        boolean res = false;

        // Set before the bounds checks because isAfterLast and isBeforeFirst read it. A request
        // outside 0..getCount()-1 keeps that value, returns false and leaves the wrapped cursor
        // where it was.
        mRow = newRow;

        if (!isAfterLast() && !isBeforeFirst())
        {
        	// super.moveToPosition moves the wrapped cursor to the raw row without recursing into
        	// this class. If that raw row is unreachable, the position resets to -1, so a
        	// following moveToNext tries row 0.
        	if (!super.moveToPosition(mRowMap.map(newRow)))
        	{
        		mRow = -1;
        	}
        	else
        	{
        		res = true;
        	}
        }

        return res;
    }

    /**
     * Returns the current position of the cursor in the row set.
     * The value is zero-based. When the row set is first returned
     * the cursor will be at positon -1. This means that calling
     * <code>moveToNext()</code> will make the first line the current
     * one.
     *
     * @return int current cursor position (zero-based)
     */
    public int getPosition()
    {
        return mRow;
    }

    /**
     * Move the cursor by a relative offset from the current position.
     *
     * @param offset The offset to apply to the current position
     * @return boolean True for success, false for failure.
     */
    @Override
    public final boolean move(int offset) {
        // Offsets apply to the visible position: at row 3, move(-2) asks for visible row 1,
        // whatever raw row it maps to.
        return moveToPosition(getPosition() + offset);
    }

    /**
     * Makes <b>position</b> be the current row in the cursor's return set.
     * The value can range from <code>0</code> to <code>getCount()-1</code>
     * <code>0</code> is the first return line. A value of <code>getCount()-1</code>
     * is the last line.
     *
     * @param position The absolute row to move to (zero-based)
     * @return boolean True: move was successful, false: move failed.
     */
    public final boolean moveToPosition(int position)
    {
        // Every move funnels through onMove; the move methods are final so subclasses cannot skip
        // the mapping.
        return onMove(getPosition(), position);
    }

    /**
     * Move the cursor to point to the first row in cursor return
     * set.
     *
     * @return boolean True for successful move, false otherwise.
     */
    @Override
    public final boolean moveToFirst() {
        return moveToPosition(0);
    }

    /**
     * Move the cursor to point to the last row in cursor's return set.
     *
     * @return boolean True for successful move, false for unsuccessful.
     */
    @Override
    public final boolean moveToLast() {
        // With an empty RowMap this asks for -1, which is before first, so it returns false.
        return moveToPosition(getCount() - 1);
    }

    /**
     * Change current position to the one just after current one.
     *
     * @return boolean True for successful move, false if no move
     * is possible.
     */
    @Override
    public final boolean moveToNext() {
        return moveToPosition(getPosition() + 1);
    }

    /**
     * Change current position to negative one spot from current
     * position.
     *
     * @return boolean True for successful move, false if no move
     * is possible.
     */
    @Override
    public final boolean moveToPrevious() {
        return moveToPosition(getPosition() - 1);
    }

    // Inherit the rest of the implementation

    /**
     * returns a string array holding the names of all of the columns in the
     * result set in the order in which they were listed in the result
     *
     * @return string array
     */
    @Override
    public String [] getColumnNames() {
        // Only rows are remapped; columns come unchanged from the wrapped cursor.
        return getWrappedCursor().getColumnNames();
    }

    /**
     * return total number of rows
     *
     * @return int value
     */
    @Override
    public int getCount() {
        // Comes from the RowMap, not the wrapped cursor, and bounds the checks below.
        return mRowMap.getCount();
    }

    /**
     * For derived cursors, we do bounds checking.
     * @return boolean True: at end of row set, False: not at end.
     */
    @Override
    public boolean isAfterLast()
    {
        return mRow >= getCount();
    }

    /**
     * For derived cursors, we do bounds checking.
     * @return boolean True: at beginning of row set, False: not at beginning.
     */
    @Override
    public boolean isBeforeFirst()
    {
        return mRow < 0;
    }

    /**
     * @return boolean True: cursor pointing at first row, false: otherwise.
     */
    @Override
    public boolean isFirst()
    {
        return mRow == 0;
    }

    /**
     * For derived cursors, bounds checking invoked here relative to length
     * of row set.
     * @return boolean True: cursor pointing at last row, false: otherwise.
     */
    @Override
    public boolean isLast()
    {
        return getCount() > 0 && mRow == (getCount() - 1);
    }
}
