/*
 * Wraps a cursor so a list adapter sees it without the rows that were just swiped away. The
 * constructor turns the given positions into a sorted, deduplicated array of hidden wrapped
 * positions, and getCount subtracts them. Every move method funnels into moveToPosition, which
 * maps a visible position to a wrapped one and moves the wrapped cursor there. mPos holds the
 * visible position, so getPosition and the isFirst-style checks answer in visible terms.
 */
package com.galmevex.ping4alerts.utils;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Arrays;

/**
 * A view of a cursor with some rows left out, so swiped rows disappear at once while the list
 * reloads. Positions seen through this class skip the hidden rows; column reads go to the current
 * row of the wrapped cursor. The wrapped cursor may itself be a CursorWithDeletedItems, in which
 * case the hidden positions are positions in that wrapper.
 */
public class CursorWithDeletedItems extends CursorWrapper {

    /**
     * Hidden positions of the wrapped cursor, ascending, distinct and inside it.
     */
    private final int[] mHidden;
    /**
     * The visible position: -1 before the first row, and getCount() after the last.
     */
    private int mPos = -1;

    /**
     * @param cursor    the cursor to wrap; it stays owned by whoever created it
     * @param positions positions in cursor to hide, ascending (the dismiss listener's descending
     *                  positions after {@link #reverseArray(int[])}); a copy is sorted, so any
     *                  order works, and duplicates or positions outside the cursor are ignored
     */
    public CursorWithDeletedItems(Cursor cursor, int[] positions) {
        super(cursor);
        // The array is cloned so sorting leaves the caller's array unchanged; null hides nothing.
        int[] sorted = positions == null ? new int[0] : positions.clone();
        Arrays.sort(sorted);
        int count = cursor.getCount();
        int n = 0;
        // Compacts in place, keeping a position only if it lies inside the cursor and differs from
        // the last one kept. For example, with count 6, {5, 2, 2, 9} sorts to {2, 2, 5, 9} and
        // keeps {2, 5}.
        for (int p : sorted) {
            if (p >= 0 && p < count && (n == 0 || sorted[n - 1] != p)) {
                sorted[n++] = p;
            }
        }
        mHidden = Arrays.copyOf(sorted, n);
        // Puts the wrapped cursor before its first row, to match mPos starting at -1.
        cursor.moveToPosition(-1);
    }

    /**
     * Reverses the array in place, turning the descending positions given to onDismiss into the
     * ascending order this class documents, e.g. {5, 2} becomes {2, 5}.
     */
    public static void reverseArray(int[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            int tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    @Override
    public int getCount() {
        // This is exact because mHidden holds only distinct positions that were inside the cursor
        // when it was wrapped.
        return super.getCount() - mHidden.length;
    }

    @Override
    public int getPosition() {
        return mPos;
    }

    /**
     * Moves the wrapped cursor to the position-th row that is not hidden. Outside the visible
     * range it goes before the first or after the last row and returns false.
     */
    @Override
    public boolean moveToPosition(int position) {
        Cursor cursor = getWrappedCursor();
        int count = getCount();
        if (position < 0) {
            mPos = -1;
            cursor.moveToPosition(-1);
            return false;
        }
        if (position >= count) {
            mPos = count;
            // Past the end, the wrapped cursor goes after its last row and mPos is set to the
            // visible count.
            cursor.moveToPosition(cursor.getCount());
            return false;
        }
        int real = position;
        // Each hidden row at or before the candidate pushes it one row further; ascending order
        // lets the loop stop at the first larger one. For example, with hidden {2, 5}, position 4
        // steps to 5 at hidden 2, then to 6 at hidden 5, and lands on row 6. That is the fifth
        // visible row, after 0, 1, 3 and 4.
        for (int hidden : mHidden) {
            if (hidden > real) {
                break;
            }
            real++;
        }
        mPos = position;
        // mPos is set before the wrapped move, so it holds the requested position even if that
        // move fails.
        return cursor.moveToPosition(real);
    }

    @Override
    public boolean move(int offset) {
        // Offsets count visible rows, starting from mPos.
        return moveToPosition(mPos + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPos + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPos - 1);
    }

    @Override
    public boolean isFirst() {
        return mPos == 0 && getCount() > 0;
    }

    @Override
    public boolean isLast() {
        int count = getCount();
        return count > 0 && mPos == count - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty view counts as both before the first row and after the last.
        return getCount() == 0 || mPos == -1;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || mPos == getCount();
    }
}
