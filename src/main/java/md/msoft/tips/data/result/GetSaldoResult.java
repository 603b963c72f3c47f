/*
 * Response with an error text and the numeric saldo value.
 */
package md.msoft.tips.data.result;

public class GetSaldoResult {
    public String error;
    public double saldo;
}
