/*
 * Response whose only field is an error text.
 */
package md.msoft.tips.data.result;

public class UpdateUserResult {
    public String error;
}
