/*
 * Pages GIF results from Connect into two lists, trending and keyword search, and delivers the
 * accumulated list of whichever mode is active. setKeyword switches modes; loadInBackground
 * fetches the next 30 items using that mode's stored next cursor, and deliverResult appends each
 * page, copies the list and sets mLoadMore when the page came back full. onStartLoading redelivers
 * a cached list and forces a load only when content changed or nothing is cached, while onReset
 * drops both lists.
 */
package com.quametro.loaders;

import android.content.Context;

import com.quametro.api.domain.Gif;
import com.quametro.connect.Connect;

import java.util.ArrayList;
import java.util.List;

public class GifLoader extends androidx.loader.content.AsyncTaskLoader<List<Gif.GifMedia>> {
    public List<Gif.GifMedia> mTrendingResults;
    public List<Gif.GifMedia> mSearchResults;
    public int mTrendPageNumber;
    public int mSearchPageNumber;
    public boolean mLoadMore;
    public boolean mLoading;

    public boolean mSearchMode = false;
    /**
     * An empty cursor asks for the first page; each successful load replaces it with the next
     * value from the response.
     */
    public String mTrendNext = "";
    public String mSearchNext = "";
    public String mKeyword;

    public GifLoader(Context context) {
        super(context);
    }

    public int currentPage() {
        return mSearchMode ? mSearchPageNumber : mTrendPageNumber;
    }

    public List<Gif.GifMedia> getSearch() {
        return mSearchResults;
    }

    public boolean getSearchMode() {
        return mSearchMode;
    }

    public List<Gif.GifMedia> getTrends() {
        return mTrendingResults;
    }

    public boolean loadMore() {
        return mLoadMore;
    }

    public boolean loading() {
        return mLoading;
    }

    @Override
    public void onReset() {
        super.onReset();

        // The in-flight load is cancelled before the lists are cleared.
        onStopLoading();

        if (mTrendingResults != null) {
            mTrendingResults.clear();
        }

        if (mSearchResults != null) {
            mSearchResults.clear();
        }

        mTrendingResults = null;
        mSearchResults = null;
    }

    @Override
    public void onStartLoading() {
        if (!mSearchMode) {
            if (mTrendingResults != null) {
                deliverResult(mTrendingResults);
            }

            // Redelivery of the cached list happens first, then a fresh fetch only if content
            // changed or nothing is cached yet.
            if (takeContentChanged() || mTrendingResults == null) {
                forceLoad();
            }
        } else {
            if (mSearchResults != null) {
                deliverResult(mSearchResults);
            }

            if (takeContentChanged() || mSearchResults == null) {
                forceLoad();
            }
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
        // keyword must be non-null because equals is called on it; an empty keyword only turns
        // search mode off and keeps the old search state.
        mSearchMode = false;

        if (!keyword.equals("")) {
            mSearchMode = true;
            // A non-empty keyword restarts search paging from the first page with an empty list.
            mSearchNext = "";
            mSearchPageNumber = 0;

            if (mSearchResults != null) {
                mSearchResults.clear();
            }

            mSearchResults = null;
        }
    }

    @Override
    public void deliverResult(List<Gif.GifMedia> data) {
        mLoading = false;

        if (!mSearchMode) {
            // cached is true only when onStartLoading redelivers the stored list itself; then
            // nothing is appended and mLoadMore keeps its value.
            boolean cached = data != null && data == mTrendingResults;
            if (mTrendingResults == null) {
                mTrendingResults = data;
            } else if (data != null && mTrendingResults != data) {
                mTrendingResults.addAll(data);
            }

            // Each delivery hands out a new list object, and a null page with no stored list
            // yields an empty list.
            mTrendingResults = mTrendingResults != null ? new ArrayList<>(mTrendingResults) : new ArrayList<>();
            // A full page of 30 allows more loads; a page of 12, or null, stops them.
            mLoadMore = cached ? mLoadMore : (data != null && data.size() == 30);

            // While stopped, a page is merged into the stored list but not delivered.
            if (isStarted()) {
                super.deliverResult(mTrendingResults);
            }
        } else {
            boolean cached = data != null && data == mSearchResults;
            if (mSearchResults == null) {
                mSearchResults = data;
            } else if (data != null && mSearchResults != data) {
                mSearchResults.addAll(data);
            }

            mSearchResults = mSearchResults != null ? new ArrayList<>(mSearchResults) : new ArrayList<>();
            mLoadMore = cached ? mLoadMore : (data != null && data.size() == 30);

            if (isStarted()) {
                super.deliverResult(mSearchResults);
            }
        }
    }

    @Override
    public List<Gif.GifMedia> loadInBackground() {
        mLoading = true;
        Connect connect = Connect.getInstance(getContext());

        Gif gif;
        if (mSearchMode) {
            // The page number comes from the stored size: 60 items give 1 + 60 / 30 = 3, and no
            // list gives 1.
            mSearchPageNumber = mSearchResults != null ?
                    (1 + (mSearchResults.size() / 30)) : 1;
            gif = connect.getGifByKeyword(mKeyword, 30, mSearchNext);

            if (gif != null) {
                mSearchNext = gif.next;
            }
        } else {
            mTrendPageNumber = mTrendingResults != null ?
                    (1 + (mTrendingResults.size() / 30)) : 1;

            // Trending goes through the same keyword call, with the trending cursor in place of
            // the search one.
            gif = connect.getGifByKeyword(mKeyword, 30, mTrendNext);

            if (gif != null) {
                mTrendNext = gif.next;
            }
        }

        // A null response delivers null, which leaves the list unchanged and sets mLoadMore to
        // false.
        return gif != null ? gif.results : null;
    }

    @Override
    public void onCanceled(List<Gif.GifMedia> data) {
        super.onCanceled(data);
    }
}
