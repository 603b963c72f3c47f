/*
 * Holds the state of a paged payment list: the loaded records, the next page to request, and flags
 * for a load in progress and for reaching the end.
 */
package md.msoft.tips.pageholder;

import java.util.ArrayList;

import md.msoft.tips.data.model.PaymentInfo;

public class PaymentListPageHolder {
    public ArrayList<PaymentInfo> data = new ArrayList<>();
    public int nextPage = 1;
    public boolean isLoading;
    public int categoryId;
    public int currentPage;
    public boolean allPagesLoaded;

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    /**
     * Swaps in a new empty list instead of clearing the old one.
     */
    public void deleteAll() {
        data = new ArrayList<>();
    }
}
