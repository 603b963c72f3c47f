package md.msoft.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import md.msoft.tips.activity.LoginActivity;
import md.msoft.tips.activity.MainActivity;
import md.msoft.tips.api.ApiConstants;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.host.Host;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.service.FirebaseMessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends Hosted {
    /** A new customer on the main screen, with a tip paid through the pay link for each amount. */
    private Host customer(String firstName, String email, int... tips) throws Exception {
        // A fresh phone number on each call, so the backend never finds the customer already
        // there; registered leaves the host on the main screen, whose home tab holds edPayLink.
        registered(newPhone(), firstName, "Rusu", email);
        for (int tip : tips) {
            // Each amount goes through the link this customer is shown, so it lands on their
            // balance; tips 10 and 20 make two payments, 30 in all.
            Host.pay(host.text("edPayLink"), String.valueOf(tip));
        }
        return host;
    }

    private ListAdapter rows() {
        return ((ListView) host.view("list")).getAdapter();
    }

    private TextView row(int position, String idName) {
        // With no view to reuse, the adapter builds a fresh row for the position on each call; the
        // child is then looked up by its id name in the app's package.
        return (TextView) rows().getView(position, null, (ListView) host.view("list"))
                .findViewById(host.top().getResources().getIdentifier(idName, "id", "md.msoft.tips"));
    }

    private String lastOutside() {
        // Data URI of the newest request that left the app; throws when nothing has left yet.
        return host.outside.get(host.outside.size() - 1).intent.getDataString();
    }

    private String code() {
        return String.valueOf(PreferenceRepository.current().getUserCode());
    }

    @Test
    public void eachTabOpensWithItsTitleAndEachResumeReportsTheDevice() throws Exception {
        customer("Ana", "ana.tabs@example.md");
        // Each row holds the tab's id, its expected action bar title and a view that must be shown
        // on that tab; home comes last, so the test ends where it began.
        String[][] tabs = {{"navigation_withdrawal", "Retragere", "btWithdraw"}, {"navigation_transactions", "Tranzacții", "currentSaldo"},
                {"navigation_print", "Materiale", "badges_list"}, {"navigation_profile", "Profil", "btLogout"}, {"navigation_home", "Acasă", "edPayLink"}};
        for (String[] tab : tabs) {
            host.click(tab[0]);
            assertEquals(tab[1], ((AppCompatActivity) host.top()).getSupportActionBar().getTitle().toString());
            assertTrue(host.view(tab[2]).isShown());
        }
        // The backend logs the report the app makes of this device, with the messaging token and
        // app version 2.3.
        assertTrue(Host.backendLog().contains("Last active: customer " + code() + ", device " + PreferenceRepository.current().getDeviceId()
                + ", token " + FirebaseInstanceId.getInstance().getToken() + ", app 2.3"));
    }

    @Test
    public void aRestClientMadeLateReportsThroughItsEvent() throws Exception {
        customer("Ana", "ana.late@example.md");
        // With no REST client before the restart, the report still reaches the log, now with app
        // null in place of the version.
        RestClient.apiInterface = null;
        host.restart();
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(Host.backendLog().contains("Last active: customer " + code() + ", device " + PreferenceRepository.current().getDeviceId()
                + ", token " + FirebaseInstanceId.getInstance().getToken() + ", app null"));
    }

    @Test
    public void withoutAMessagingTokenTheAppSignsOutToTheLoginScreen() throws Exception {
        customer("Ana", "ana.token@example.md");
        // Without a messaging token, the restarted app signs the user out, empties the stored
        // external id and lands on the login screen.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        host.restart();
        assertTrue(host.top() instanceof LoginActivity);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", PreferenceRepository.current().getUserExternalId());
    }

    @Test
    public void homeShowsTheGroupedCodeAndThePayLinkAsTextAndQrCodeAndCopiesIt() throws Exception {
        customer("Ana", "ana.home@example.md");
        String code = code();
        // The code shows grouped by three digits: 123456789 shows as 123-456-789.
        assertEquals(code.substring(0, 3) + "-" + code.substring(3, 6) + "-" + code.substring(6), host.text("lbUserCode"));
        String link = ApiConstants.PAY_URL + "?id=" + PreferenceRepository.current().getUserExternalId();
        assertEquals(link, host.text("edPayLink"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) host.view("qrCode")).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The QR image's pixels, decoded with ZXing, must give back the same pay link.
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        host.click("btCopyToClipboard");
        assertEquals(link, clipboard.getText().toString());
        assertEquals(string(R.string.link_copied), ShadowToast.getTextOfLatestToast());
        // Emptying the clipboard shows that a tap on the link field copies it on its own, apart
        // from the copy button.
        clipboard.setText("");
        host.click("edPayLink");
        assertEquals(link, clipboard.getText().toString());
    }

    @Test
    public void transactionsShowTheBalanceAndEveryPageAndReloadOnPull() throws Exception {
        // Tips of 1 to 25 lei, 325 lei in all (25 × 26 / 2).
        int[] tips = new int[25];
        for (int i = 0; i < tips.length; i++) {
            tips[i] = i + 1;
        }
        customer("Ana", "ana.pages@example.md", tips);
        host.click("navigation_transactions");
        assertEquals("325 lei", host.text("currentSaldo"));
        assertEquals(25, rows().getCount());
        assertEquals(string(R.string.payment_type_1), row(0, "note").getText().toString());
        // Row 0 holds the newest tip, 25 lei, in the primary variant color.
        assertEquals("+ 25 lei", row(0, "amount").getText().toString());
        assertEquals(host.top().getColor(R.color.color_primary_variant), row(0, "amount").getCurrentTextColor());
        // Paid from outside the app, so the screen learns of it only when the list is pulled: 325
        // + 75 = 400 lei and a 26th row on top.
        Host.pay(ApiConstants.PAY_URL + "?id=" + PreferenceRepository.current().getUserExternalId(), "75");
        host.pull("swipe_refresh_layout");
        assertEquals("400 lei", host.text("currentSaldo"));
        assertEquals(26, rows().getCount());
        assertEquals("+ 75 lei", row(0, "amount").getText().toString());
    }

    @Test
    public void transactionsOfACustomerWithoutPaymentsShowNoData() throws Exception {
        customer("Ana", "ana.empty@example.md");
        host.click("navigation_transactions");
        assertEquals("0 lei", host.text("currentSaldo"));
        // With no payments, the no-data view shows and the pull-to-refresh list is hidden.
        assertTrue(host.view("no_data").isShown());
        assertFalse(host.view("swipe_refresh_layout").isShown());
    }

    @Test
    public void transactionsErrorShowsQuestionMarksAndTheErrorDialog() throws Exception {
        customer("Ana", "ana.gone@example.md");
        // An external id the backend doesn't know makes the call fail: the balance shows ??? and
        // the backend's message shows in a dialog, which dialog() also closes.
        PreferenceRepository.current().updateUserExternalId("no-such-customer");
        host.click("navigation_transactions");
        assertEquals("???", host.text("currentSaldo"));
        assertEquals("Utilizator necunoscut", host.dialog());
    }

    @Test
    public void rowsShowTypeStatusAndAReturnedPaymentStruckThrough() throws Exception {
        md.msoft.tips.data.model.PaymentInfo returned = new md.msoft.tips.data.model.PaymentInfo();
        returned.paymentType = md.msoft.tips.data.model.PaymentType.Withdraw;
        returned.date = new java.util.Date();
        returned.amount = 50.0;
        returned.status = "Decline";
        returned.isReturn = true;
        // The adapter is tried here without the host, on a plain activity, with one returned
        // withdrawal of 50 lei.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.view.View row = new md.msoft.tips.adapter.PaymentListAdapter(activity, new java.util.ArrayList<>(List.of(returned))).getView(0, null, null);
        TextView amount = row.findViewById(R.id.amount);
        // A withdrawal shows a minus sign; a returned one is also struck through, colored as
        // declined and marked by lbReturn.
        assertEquals("- 50 lei", amount.getText().toString());
        assertTrue((amount.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(activity.getColor(R.color.decline), ((TextView) row.findViewById(R.id.lbStatus)).getCurrentTextColor());
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.lbReturn).getVisibility());
    }

    @Test
    public void withdrawalToACardChecksItsFieldsPlacesTheOrderAndPrefillsItNextTime() throws Exception {
        customer("Ana", "ana.card@example.md", 100);
        host.click("navigation_withdrawal");
        assertEquals("100 lei", host.text("currentSaldo"));
        host.click("btWithdraw");
        // The order is refused field by field, each time with a dialog: first the amount, then the
        // fiscal checkbox, then the account number.
        assertEquals(string(R.string.amount_need_set), host.dialog());
        host.type("edAmountToCard", "60");
        // A 10% commission: of 60 lei, 6.00 lei are taken and 54.00 lei go to the transfer.
        assertEquals("6.00 lei", host.text("comission"));
        assertEquals("54.00 lei", host.text("fortransfer"));
        host.click("btWithdraw");
        assertEquals(string(R.string.fiscError), host.dialog());
        host.click("cbfisc");
        host.click("btWithdraw");
        assertEquals(string(R.string.card_number_need_set), host.dialog());
        // keys rather than type, so every character passes the field's filter as it is typed.
        host.keys("edCardNumber", "MD24AG000225100013104168");
        host.type("edBeneficiarName", "Ana Rusu");
        host.type("edCodeFiscal", "2001234567890");
        host.click("btWithdraw");
        // The confirmation is read rather than closed with dialog(), so its positive button can
        // still be clicked.
        assertEquals(string(R.string.withdraw_confirm), host.text("android:message"));
        host.click("android:button1");
        assertEquals(string(R.string.withdrawals_order_placed), host.dialog());
        assertEquals("", host.text("edAmountToCard"));
        // An amount beyond the range of an int is still computed: 90% of 3000000000 is
        // 2700000000.00; the backend then refuses it for lack of funds.
        host.type("edAmountToCard", "3000000000");
        assertEquals("2700000000.00 lei", host.text("fortransfer"));
        host.click("btWithdraw");
        host.click("android:button1");
        assertEquals("Fonduri insuficiente", host.dialog());
        host.click("ibanVbVideo");
        // The IBAN help video leaves the app as a link.
        assertEquals(ApiConstants.VIDEO_VB_IBAN_URL, lastOutside());
        host.click("navigation_transactions");
        // Only the 60-lei order went through: 100 − 60 = 40 lei, with a withdrawal row in state
        // Created on top.
        assertEquals("40 lei", host.text("currentSaldo"));
        assertEquals(string(R.string.payment_type_2), row(0, "note").getText().toString());
        assertEquals("Created", row(0, "lbStatus").getText().toString());
        host.click("navigation_withdrawal");
        // Coming back to the tab fills the card fields with those of the last order.
        assertEquals("MD24AG000225100013104168", host.text("edCardNumber"));
        assertEquals("Ana Rusu", host.text("edBeneficiarName"));
        assertEquals("2001234567890", host.text("edCodeFiscal"));
    }

    @Test
    public void closingTheMainScreenWhileTheWithdrawalBalanceIsPending() throws Exception {
        customer("Ana", "ana.closing@example.md");
        // performClick without settling, then the nav host's pending fragment transactions run, so
        // the withdrawal tab has started loading its balance when the activity finishes; the test
        // passes if settling after that throws nothing.
        host.view("navigation_withdrawal").performClick();
        ((NavHostFragment) ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))
                .getChildFragmentManager().executePendingTransactions();
        host.top().finish();
        host.settle();
    }

    @Test
    public void ibanFieldTakesOnlyWhatItsFilterAllows() throws Exception {
        customer("Ana", "ana.iban@example.md");
        host.click("navigation_withdrawal");
        host.keys("edCardNumber", "4");
        // A first digit leaves only the MD prefix in the field.
        assertEquals("MD", host.text("edCardNumber"));
        host.keys("edCardNumber", "2x4ag-0");
        // Later keys: x and - are dropped and ag becomes AG, giving MD24AG0.
        assertEquals("MD24AG0", host.text("edCardNumber"));
    }

    @Test
    public void transferToAnotherCustomerChangesBothListsAndBalances() throws Exception {
        registered(newPhone(), "Bogdan", "Rusu", "bogdan.transfer@example.md");
        // Bogdan's code is read before logging out, since code() reads the customer who is signed
        // in.
        String bogdanCode = code();
        logOut();
        customer("Carmen", "carmen.transfer@example.md", 80);
        host.click("navigation_withdrawal");
        host.select("spinner", 1);
        assertTrue(host.view("toUserContainer").isShown());
        assertFalse(host.view("toCardContainer").isShown());
        host.type("edAmountToUser", "30");
        host.click("btWithdraw");
        assertEquals(string(R.string.user_number_need_set), host.dialog());
        // A code that no customer has is refused by the backend after the confirmation.
        host.type("edUserNumber", "999 999 999");
        host.click("btWithdraw");
        host.click("android:button1");
        assertEquals("Utilizator necunoscut", host.dialog());
        // The code may be typed with a space, 123456789 as 123 456789.
        host.type("edUserNumber", bogdanCode.substring(0, 3) + " " + bogdanCode.substring(3));
        host.click("btWithdraw");
        host.click("android:button1");
        assertEquals(string(R.string.withdrawals_order_placed), host.dialog());
        host.click("navigation_transactions");
        // 80 − 30 = 50 lei for Carmen, and the row names the receiver.
        assertEquals("50 lei", host.text("currentSaldo"));
        assertEquals("Transfer către Bogdan Rusu", row(0, "note").getText().toString());
        assertEquals("- 30 lei", row(0, "amount").getText().toString());
        logOut();
        // Bogdan signs back in by email with the password that completeRegistration set and finds
        // the 30 lei as a transfer from Carmen.
        host.click("btSignInByEmail");
        host.type("edEmail", "bogdan.transfer@example.md");
        host.type("edPassword", "secret");
        host.click("btLogin");
        host.click("navigation_transactions");
        assertEquals("30 lei", host.text("currentSaldo"));
        assertEquals("Transfer de la Carmen Rusu", row(0, "note").getText().toString());
        assertEquals("+ 30 lei", row(0, "amount").getText().toString());
    }

    @Test
    public void printListsTheEightBadgesAndOpensOneInTheBrowser() throws Exception {
        customer("Ana", "ana.print@example.md");
        host.click("navigation_print");
        ListView badges = (ListView) host.view("badges_list");
        // Eight badges; the last, at position 7, is the QR code at 1000 by 1000 pixels.
        assertEquals(8, badges.getAdapter().getCount());
        android.view.View last = badges.getAdapter().getView(7, null, badges);
        assertEquals("Codul QR", ((TextView) last.findViewById(R.id.badge_title)).getText().toString());
        assertEquals("1000px х 1000px", ((TextView) last.findViewById(R.id.badge_measure)).getText().toString());
        assertEquals(R.drawable.qr_code, shadowOf(((ImageView) last.findViewById(R.id.badge_img)).getDrawable()).getCreatedFromResId());
        host.click("badge_button");
        // The badge page opens as an ACTION_VIEW outside the app, at a link ending in this
        // customer's external id and /1.
        assertEquals(Intent.ACTION_VIEW, host.outside.get(host.outside.size() - 1).intent.getAction());
        assertEquals("https://app.example/api/user/bage/" + PreferenceRepository.current().getUserExternalId() + "/1", lastOutside());
    }

    @Test
    public void profileShowsTheCustomerOpensItsLinksAndKeepsTheAvatar() throws Exception {
        customer("Ana", "ana.profile@example.md");
        host.click("navigation_profile");
        assertEquals("Ana Rusu", host.text("profileUserName"));
        assertEquals("ana.profile@example.md", host.text("profileEmail"));
        // Each link opens outside the app, so only its address is checked.
        host.click("processPersonalDataCotainer");
        assertEquals("https://app.example/privacy", lastOutside());
        host.click("ofertaContainer");
        assertEquals("https://app.example/oferta", lastOutside());
        host.click("contactsContainer");
        assertEquals("https://app.example/contacts", lastOutside());

        // A 40×40 PNG, to be picked as the new avatar.
        File picture = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.click("imgAvatar");
        // The avatar tap left a pick request outside the app; answering it with the file's URI
        // hands the picture back to the profile.
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(((ImageView) host.view("imgAvatar")).getDrawable() instanceof BitmapDrawable);
        // A one-element array lets the listener hand back the value; the settle below runs the
        // database callback before the value is read.
        String[] avatar = new String[1];
        MainApplication.database.getReference("users").child(PreferenceRepository.current().getUserExternalId()).child("avatar")
                .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                        avatar[0] = snapshot.getValue(String.class);
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }
                });
        host.settle();
        // The stored avatar is a file: URI of a copy with the same length as the picked picture;
        // on failure the message shows the stored value.
        assertTrue(avatar[0], avatar[0].startsWith("file:") && new File(Uri.parse(avatar[0]).getPath()).length() == picture.length());
        // Leaving and reopening the tab loads the avatar again, now center-cropped.
        host.click("navigation_home");
        host.click("navigation_profile");
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) host.view("imgAvatar")).getScaleType());
    }

    @Test
    public void logoutAsksThenSignsOutAndClearsTheProfile() throws Exception {
        customer("Ana", "ana.logout@example.md");
        host.click("navigation_profile");
        host.click("btLogout");
        // Read rather than closed with dialog(), so the positive button can still confirm.
        assertEquals(string(R.string.logout_confirm), host.text("android:message"));
        host.click("android:button1");
        assertTrue(host.top() instanceof LoginActivity);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", PreferenceRepository.current().getUserEmail());
    }

    @Test
    public void pushOfASignedInUserPostsANotificationThatOpensThePayment() throws Exception {
        customer("Ana", "ana.push@example.md");
        List<Notification> posted = host.push("Bacșiș nou", "Ați primit 50 lei", Collections.singletonMap("paymentId", "p-17"));
        // A push to a signed-in user posts exactly one notification, on the default channel, whose
        // tap opens MainActivity with the paymentId.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Bacșiș nou", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ați primit 50 lei", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(string(R.string.default_notification_channel_id), notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p-17", tap.getStringExtra("paymentId"));
        // The second push carries its own paymentId, p-19, rather than the first one's.
        posted = host.push("Bacșiș nou", "Ați primit 20 lei", Collections.singletonMap("paymentId", "p-19"));
        assertEquals("p-19", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("paymentId"));
    }

    @Test
    public void pushWithoutASignedInUserPostsNothing() throws Exception {
        // Launched only, never signed up, so no user is signed in when the push arrives.
        host = new Host().launch();
        assertTrue(host.push("Bacșiș nou", "Ați primit 50 lei", Collections.singletonMap("paymentId", "p-18")).isEmpty());
    }

    @Test
    public void aNewMessagingTokenIsReported() throws Exception {
        customer("Ana", "ana.newtoken@example.md");
        // Splitting the log at each "app null" gives one more piece for each occurrence followed
        // by more log text, so comparing the counts before and after shows one new report.
        int before = Host.backendLog().split("app null").length;
        Robolectric.setupService(FirebaseMessageService.class).onNewToken("new-token");
        host.settle();
        assertEquals(before + 1, Host.backendLog().split("app null").length);
    }
}
