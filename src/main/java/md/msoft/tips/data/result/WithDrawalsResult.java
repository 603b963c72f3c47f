/*
 * Response whose only field is an error text.
 */
package md.msoft.tips.data.result;

public class WithDrawalsResult {
    public String error;
}
