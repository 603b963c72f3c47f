/*
 * Event object holding error text that subscribers show, as the login screen does in a dialog.
 */
package md.msoft.tips.data.event;

public class ErrorEvent {
    public String errorText;
    public ErrorEvent(String errorText) {
        this.errorText = errorText;
    }
}
