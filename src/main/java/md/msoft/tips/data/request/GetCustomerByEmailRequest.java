/*
 * Request body for email-and-password login. The constructor creates the device so callers can set
 * its fields in place.
 */
package md.msoft.tips.data.request;

import md.msoft.tips.data.model.MobileDevice;

public class GetCustomerByEmailRequest {
    public String auth;
    public String email;
    public String password;
    public MobileDevice device;
    public String lang;

    public GetCustomerByEmailRequest() {
        device = new MobileDevice();
    }
}
