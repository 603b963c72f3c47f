/*
 * Home screen showing the user's payment link as text and as a QR code, plus the user code split
 * into dashed groups. onCreateView builds the link from ApiConstants.PAY_URL and the stored
 * external id, then draws the QR bitmap pixel by pixel. It wires the link field so that tapping it
 * fires the copy button, which puts the field's text on the clipboard. onResume then simulates a
 * tap on the link view each time the screen returns.
 */
package md.msoft.tips.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import md.msoft.tips.R;
import md.msoft.tips.api.ApiConstants;
import md.msoft.tips.helper.CrashLogHelper;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.utils.AppUtils;

public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // The external id is inserted as-is with %s, with no URL encoding.
        String url = String.format("%s?id=%s", ApiConstants.PAY_URL, PreferenceRepository.current().getUserExternalId());
        String userCode = Long.toString(PreferenceRepository.current().getUserCode());
        try {
            // Example: 123456789 becomes 123-456-789. With fewer than six digits, substring
            // throws; the exception is logged and userCode keeps its unformatted value, since the
            // assignment never happens.
            userCode = String.format("%s-%s-%s", userCode.substring(0, 3), userCode.substring(3, 6), userCode.substring(6));
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
        ((TextView) root.findViewById(R.id.lbUserCode)).setText(userCode);
        ((EditText) root.findViewById(R.id.edPayLink)).setText(url);
        // Tapping the link field forwards to the copy button, so both actions copy the link.
        root.findViewById(R.id.edPayLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                root.findViewById(R.id.btCopyToClipboard).performClick();
            }
        });
        // Together with the hidden cursor and suppressed soft keyboard, this keeps the field from
        // being edited or selected, so a tap only copies.
        root.findViewById(R.id.edPayLink).setLongClickable(false);
        ((EditText) root.findViewById(R.id.edPayLink)).setCursorVisible(false);
        ((EditText) root.findViewById(R.id.edPayLink)).setShowSoftInputOnFocus(false);

        QRCodeWriter writer = new QRCodeWriter();
        try {
            // Asks for a 512 dp square converted to this screen's pixels. The bitmap is then sized
            // from the returned matrix's own width and height rather than the request.
            BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, AppUtils.dpAsPixels(getActivity(), 512), AppUtils.dpAsPixels(getActivity(), 512));
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 stores two bytes per pixel with no alpha, which is enough for pure black and
            // white.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // A set matrix cell becomes a black pixel and a clear cell a white one.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) root.findViewById(R.id.qrCode)).setImageBitmap(bmp);
        } catch (WriterException e) {
            // An encoding failure only prints the trace, and the QR ImageView is not updated.
            e.printStackTrace();
        }

        root.findViewById(R.id.btCopyToClipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the text back from the field rather than reusing url, so the copied value
                // is exactly what the field shows.
                String payUrl = ((EditText) getView().findViewById(R.id.edPayLink)).getText().toString();
                ((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setText(payUrl);
                // Confirms the copy with a long toast.
                Toast.makeText(getActivity(), getString(R.string.link_copied), Toast.LENGTH_LONG).show();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so the link view's click handler fires each
        // time the screen comes back.
        getView().findViewById(R.id.link).performClick();
    }
}
