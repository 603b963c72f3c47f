/*
 * Outcome of a payment-list fetch. The message constructor marks failure, the boolean constructor
 * marks success, and the two-argument constructor sets both flags as given.
 */
package md.msoft.tips.data.event;

public class FetchPaymentListEvent {
    public boolean success;
    public String errorMessage;
    public boolean allPagesLoaded;

    public FetchPaymentListEvent(String errorMessage) {
        this.success = false;
        this.errorMessage = errorMessage;
    }

    public FetchPaymentListEvent(boolean allPagesLoaded) {
        this.success = true;
        this.allPagesLoaded = allPagesLoaded;
    }

    /**
     * Leaves errorMessage null even when success is false.
     */
    public FetchPaymentListEvent(boolean success, boolean allPagesLoaded) {
        this.success = success;
        this.allPagesLoaded = allPagesLoaded;
    }
}
