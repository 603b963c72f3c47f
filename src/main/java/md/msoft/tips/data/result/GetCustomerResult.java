/*
 * Customer lookup response holding error text or the Client in result. The caller sets
 * authProvider after success, as the email login does.
 */
package md.msoft.tips.data.result;

import md.msoft.tips.data.model.Client;

public class GetCustomerResult {
    public enum AuthProvider{
        sms,
        email,
        google,
        facebook,
        twitter,
    }
    public AuthProvider authProvider;
    public String fb_token;
    public String error;
    public Client result;
}
