/*
 * Holds an OTP code, a guid and a needBeRegistered flag. All three are set once in the constructor
 * and are read only through getters.
 */
package md.msoft.tips.data.event;

public class SendOTPEvent {
    private String otp;
    private String guid;
    private Boolean needBeRegistered;

    public SendOTPEvent(String otp, String guid, Boolean needBeRegistered) {
        this.otp = otp;
        this.guid = guid;
        this.needBeRegistered = needBeRegistered;
    }

    /**
     * Boxed Boolean that is null if null was passed in, so test it before unboxing.
     */
    public Boolean getNeedBeRegistered() {
        return needBeRegistered;
    }

    public String getOTP() {
        return otp;
    }

    public String getGuid() {
        return guid;
    }
}
