/*
 * Public-field client record, which GetCustomerResult returns as its result field.
 */
package md.msoft.tips.data.model;

public class Client {
    public long code;
    public String id;
    public String firstName;
    public String lastName;
    public String email;
    public String city;
    public String company;
    public String phone;
}
