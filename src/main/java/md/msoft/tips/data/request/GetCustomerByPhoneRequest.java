/*
 * Request body for customer lookup by phone with OTP code and guid. The constructor pre-creates
 * the device so callers can fill its fields without null checks.
 */
package md.msoft.tips.data.request;

import md.msoft.tips.data.model.MobileDevice;

public class GetCustomerByPhoneRequest {
    public MobileDevice device;

    public String auth;
    public String phone;
    public String otp;
    public String guid;
    public String lang;
    public String localPhone;

    public GetCustomerByPhoneRequest() {
        device = new MobileDevice();
    }
}
