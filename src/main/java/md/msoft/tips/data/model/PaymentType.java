/*
 * Payment kinds. PaymentTypeDeserializer maps JSON integers to them by position, so their order
 * matters.
 */
package md.msoft.tips.data.model;

public enum PaymentType {
    Tips,
    TransferIn,
    TransferOut,
    Withdraw
}
