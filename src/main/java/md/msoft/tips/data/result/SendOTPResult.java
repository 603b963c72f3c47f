/*
 * Response with result, error, guid and needBeRegistered as returned.
 */
package md.msoft.tips.data.result;

public class SendOTPResult {
    public String result;
    public String error;
    public String guid;
    public Boolean needBeRegistered;
}
