/*
 * Request body for lookup by Google token. The device is created up front so its fields can be
 * assigned directly.
 */
package md.msoft.tips.data.request;

import md.msoft.tips.data.model.MobileDevice;

public class GetCustomerByGoogleTokenRequest {
    public String auth;
    public String token;
    public MobileDevice device;
    public String email;
    public String lang;

    public GetCustomerByGoogleTokenRequest() {
        device = new MobileDevice();
    }
}
