/*
 * Event object with no fields, so only its type tells subscribers anything.
 */
package md.msoft.tips.data.event;

public class RestClientOnInitilizeEvent {
    public RestClientOnInitilizeEvent() {
    }
}
