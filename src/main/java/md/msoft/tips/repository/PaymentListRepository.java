/*
 * Keeps one in-memory, paged list of payments and pulls further pages through a connector.
 * fetchNextPage sets the holder's loading flag and asks the connector for the page in nextPage.
 * The result comes back on the event bus to onEvent, which appends a non-empty page and advances
 * nextPage, or marks the end on an empty page, then posts a FetchPaymentListEvent for listeners.
 * invalidate drops the holder and connector, so the next fetch starts again from page 1.
 */
package md.msoft.tips.repository;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import md.msoft.tips.MainApplication;
import md.msoft.tips.connector.PaymentListConnector;
import md.msoft.tips.data.event.FetchPaymentListEvent;
import md.msoft.tips.data.model.PaymentInfo;
import md.msoft.tips.data.result.PaymentListResult;
import md.msoft.tips.pageholder.PaymentListPageHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PaymentListRepository {
    private static PaymentListRepository instance;
    private PaymentListPageHolder pageHolder;

    private PaymentListConnector connector;
    private Integer categoryId = null;

    /**
     * createInstance must run before getInstance, which returns null until then; each call builds
     * a new repository that registers itself on the default bus.
     */
    public static void createInstance() {
        instance = new PaymentListRepository();
    }

    public static PaymentListRepository getInstance() {
        return instance;
    }

    public PaymentListRepository() {
        EventBus.getDefault().register(this);
        pageHolder = new PaymentListPageHolder();
        pageHolder.allPagesLoaded = false;
    }

    @Subscribe
    public void onEvent(PaymentListResult result) {
        // Cleared on both success and failure, so a failed load does not block the next fetch.
        pageHolder.isLoading = false;

        if (result.success) {
            List<PaymentInfo> loadList = result.getResult();

            // An empty page marks the end. For example, after pages 1 and 2 arrive with records,
            // nextPage is 3; if page 3 is empty, nothing is added, nextPage stays 3, and later
            // fetchNextPage calls exit early.
            pageHolder.allPagesLoaded = loadList.isEmpty();
            if (!pageHolder.allPagesLoaded) {
                pageHolder.data.addAll(loadList);
                pageHolder.nextPage++;
            }
            EventBus.getDefault().post(new FetchPaymentListEvent(pageHolder.allPagesLoaded));
        } else {
            // The error text is forwarded while nextPage is above zero (always, as it starts at 1);
            // otherwise the event carries "".
            EventBus.getDefault().post(new FetchPaymentListEvent(pageHolder.nextPage > 0 ? result.error : ""));
        }
    }

    /**
     * Check if there are any data
     */
    public boolean hasData() {
        return pageHolder != null && !pageHolder.isEmpty();
    }

    /**
     * Clear everything from memory
     */
    public void invalidate() {
        // The fresh holder starts with nextPage 1, no records, and both flags false. Destroying
        // the connector makes the next fetch create a new one.
        pageHolder = new PaymentListPageHolder();

        if (connector != null) {
            connector.destroy();
            connector = null;
        }
    }

    /**
     * A missing holder counts as finished, so fetchNextPage then does nothing.
     */
    public boolean isPagesLoadFinished() {
        return pageHolder == null || pageHolder.allPagesLoaded;
    }

    public boolean isLoadInProgress() {
        return pageHolder != null && pageHolder.isLoading;
    }

    public void fetchNextPage() {
        if (isPagesLoadFinished()) {
            Log.i(MainApplication.TAG, "fetchNextPage.exit");
            return;
        }
        Log.i(MainApplication.TAG, "fetchNextPage");
        if (pageHolder.categoryId >= 0 && !pageHolder.allPagesLoaded) {
            if (connector == null) {
                connector = new PaymentListConnector();
            }
            pageHolder.isLoading = true;
            connector.forceLoad(pageHolder.nextPage);
        }
    }

    /**
     * Returns the live list, not a copy; after invalidate the holder has a different list.
     */
    public ArrayList<PaymentInfo> getAllRecords() {
        return pageHolder.data;
    }
}
