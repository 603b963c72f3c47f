/*
 * Event object carrying a single URL string for subscribers.
 */
package md.msoft.tips.data.event;

public class OpenLinkEvent {
    public String url;
    public OpenLinkEvent(String url) {
        this.url = url;
    }
}
