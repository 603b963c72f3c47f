/*
 * Public-field user profile and login record. RegisterUserRequest nests one as its client.
 */
package md.msoft.tips.data.model;

public class ApplicatinUser {
    public long code;
    public String id;
    public String firstName;
    public String lastName;
    public String email;
    public String password;
    public String phoneNumber;
    public String company;
    public String localPhoneNumber;
}
