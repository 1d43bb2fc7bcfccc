/*
 * Tracks paging state for loading a list page by page. It holds a 1-based page number, a page size
 * of 20 by default, and a total item count where -1 means the total is not known yet.
 */
package com.miui.radio.data;

public class PagingProvider {

    private int mPageNumber = 1;
    private int mPageSize = 20;  //default pageSize
    private static final int PAGE_SIZE = 20;
    private int mTotal = -1;

    public int getPageNumber() {
        return mPageNumber;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        mPageSize =pageSize;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        this.mTotal = total;
    }

    public synchronized void increasePageNumber() {
        mPageNumber++;
    }

    public synchronized void decreasePageNumber() {
        // The page number never goes below the first page.
        if (mPageNumber > 1) {
            mPageNumber--;
        }
    }

    public boolean isFirstPage() {
        return mPageNumber == 1;
    }

    public boolean hasNextPage() {
        // An unknown total (negative) always allows another page. Example: page 2, size 20, total
        // 45 gives 40 < 45, so true; with a total of 40 it gives false.
        return mTotal < 0 || mPageNumber * mPageSize < mTotal;
    }

    public boolean isSizeFillPage(int size) {
        // Checks whether size covers every page loaded so far; on page 2 with size 20 it needs at
        // least 40.
        return size >= mPageNumber * mPageSize;
    }
}
