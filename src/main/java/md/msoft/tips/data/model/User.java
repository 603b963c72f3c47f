/*
 * Public-field user record with identifiers, contact details, device and language, the auth
 * provider and two dates kept as strings.
 */
package md.msoft.tips.data.model;

import md.msoft.tips.data.result.GetCustomerResult;

public class User {
    public String fmc_token;
    public String phone;
    public String device_id;
    public String lang;
    public long code;
    public String barcod;
    public String email;
    public GetCustomerResult.AuthProvider authProvider;
    public String date_last_activing;
    public String date_sign_in;
    public String external_id;
}
