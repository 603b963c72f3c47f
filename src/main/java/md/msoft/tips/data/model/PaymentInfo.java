/*
 * One payment entry: its kind, date, amount, status and transfer or withdrawal details.
 */
package md.msoft.tips.data.model;

import java.util.Date;

public class PaymentInfo {
    public PaymentType paymentType;
    public Date date;
    /**
     * Boxed types, so amount and isReturn may be null when absent.
     */
    public Double amount;
    public String status;
    public Boolean isReturn;
    public String transferUserName;
    public String withdrawCardNumber;
}
