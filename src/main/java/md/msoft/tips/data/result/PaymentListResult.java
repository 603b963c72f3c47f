/*
 * Response wrapping the payment list, which is read through getResult, plus error text and a boxed
 * success flag that may be null.
 */
package md.msoft.tips.data.result;

import java.util.ArrayList;

import md.msoft.tips.data.model.PaymentInfo;

public class PaymentListResult {
    private ArrayList<PaymentInfo> result;
    public String error;
    public Boolean success;
    public PaymentListResult(ArrayList<PaymentInfo> result){
        this.result = result;
    }

    public ArrayList<PaymentInfo> getResult() {
        return result;
    }
}
