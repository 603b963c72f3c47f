/*
 * Registration request with OTP code, guid, user details and device. The constructor creates both
 * nested objects so callers can assign their fields without null checks.
 */
package md.msoft.tips.data.request;

import md.msoft.tips.data.model.ApplicatinUser;
import md.msoft.tips.data.model.MobileDevice;

public class RegisterUserRequest {
    public String auth;
    public String otp;
    public String guid;
    public ApplicatinUser client;
    public MobileDevice device;
    public String lang;

    public RegisterUserRequest() {
        client = new ApplicatinUser();
        device = new MobileDevice();
    }
}
