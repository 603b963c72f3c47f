/*
 * Shows payment history rows from a list of PaymentInfo, inflating a new row for every position.
 * The payment type picks the description text, one color shared by the note and amount, and
 * whether the amount gets a minus sign. An optional status label gets its own color, and returned
 * payments have their amount struck through. setData swaps the whole list and asks the attached
 * list view to redraw.
 */
package md.msoft.tips.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import md.msoft.tips.R;
import md.msoft.tips.data.model.PaymentInfo;

public class PaymentListAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * getCount and getView read this list directly, so it must not be null while the adapter is
     * attached.
     */
    public ArrayList<PaymentInfo> data = null;

    public PaymentListAdapter(Context context, ArrayList<PaymentInfo> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @SuppressLint({"ResourceType", "SetTextI18n"})
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PaymentInfo item = data.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_payment, null);
        // Formats day.month.year followed by 24-hour time; a new formatter is built for each row.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        ((TextView) rowView.findViewById(R.id.date)).setText(dateFormat.format(item.date));
        String text = "";
        // Stays 0 if the payment type matches none of the four cases, which leaves the note empty
        // and gives note and amount a fully transparent color value.
        int color = 0;
        boolean isDecrement = false;
        // paymentType must not be null, since switching on a null enum throws; Tips and TransferIn
        // are shown as incoming, Withdraw and TransferOut as outgoing.
        switch (item.paymentType) {
            case Tips:
                text = context.getString(R.string.payment_type_1);
                color = context.getResources().getColor(R.color.color_primary_variant);
                break;
            case Withdraw:
                text = context.getString(R.string.payment_type_2);
                color = context.getResources().getColor(R.color.color_secondary_variant);
                isDecrement = true;
                break;
            case TransferOut:
                // The transfer strings are format templates, and the other user's name is inserted
                // into their placeholder.
                text = String.format(context.getString(R.string.payment_type_3), item.transferUserName);
                color = context.getResources().getColor(R.color.color_secondary_variant);
                isDecrement = true;
                break;
            case TransferIn:
                text = String.format(context.getString(R.string.payment_type_4), item.transferUserName);
                color = context.getResources().getColor(R.color.color_primary_variant);
                break;
        }
        // The status text is shown as received; only the four values below change its color, and
        // any other value keeps the color from the layout.
        if (item.status != null) {
            TextView status = rowView.findViewById(R.id.lbStatus);
            status.setVisibility(View.VISIBLE);
            status.setText(item.status);
            switch (item.status) {
                case "Pending":
                    status.setTextColor(context.getResources().getColor(R.color.pending));
                    break;
                case "Decline":
                    status.setTextColor(context.getResources().getColor(R.color.decline));
                    break;
                case "Success":
                    status.setTextColor(context.getResources().getColor(R.color.success));
                    break;
                case "Created":
                    status.setTextColor(context.getResources().getColor(R.color.created));
                    break;
                default:
                    break;
            }
        }
        ((TextView) rowView.findViewById(R.id.note)).setTextColor(color);
        ((TextView) rowView.findViewById(R.id.amount)).setTextColor(color);
        // %.0f rounds to a whole number, so an outgoing amount of 149.6 shows as "- 150 lei" and
        // an incoming 20.0 as "+ 20 lei".
        if (isDecrement) {
            ((TextView) rowView.findViewById(R.id.amount)).setText(String.format("- %.0f lei", item.amount));
        } else {
            ((TextView) rowView.findViewById(R.id.amount)).setText(String.format("+ %.0f lei", item.amount));
        }
        ((TextView) rowView.findViewById(R.id.note)).setText(text);
        // Each row is freshly inflated, so the strike-through flag and the lbReturn visibility
        // never carry over from another payment; non-returned rows hide lbReturn.
        if (item.isReturn) {
            ((TextView) rowView.findViewById(R.id.amount)).setPaintFlags(((TextView) rowView.findViewById(R.id.amount)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            rowView.findViewById(R.id.lbReturn).setVisibility(View.GONE);
        }
        return rowView;
    }

    /**
     * Keeps the given list reference itself; notifyDataSetChanged makes the list view query
     * getCount and getView again.
     */
    public void setData(ArrayList<PaymentInfo> newData) {
        data = newData;
        notifyDataSetChanged();
    }
}
