/*
 * Public-field record pairing an auth provider with an email and a user name.
 */
package md.msoft.tips.data.model;

import md.msoft.tips.data.result.GetCustomerResult;

public class NewUser {
    public GetCustomerResult.AuthProvider authProvider;
    public String email;
    public String userName;
}
