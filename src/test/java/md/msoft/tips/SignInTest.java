/*
 * Drives the app's sign-in and registration screens through the inherited Host field `host` and
 * checks each outcome. `assertSignedIn` is the shared check: it looks at the top activity,
 * `MainApplication.currentUser` and the name and email stored in `PreferenceRepository`. Each test
 * either launches a fresh Host or starts from the inherited helpers (`loggedOut`, `registered`)
 * that leave `host` on a screen. Phone flows read the SMS code with `Host.sms` and the backend log
 * with `Host.backendLog`. Google and Facebook flows return the provider activity's result through
 * `host.answer`.
 */
package md.msoft.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import md.msoft.tips.activity.ActivationCodeActivity;
import md.msoft.tips.activity.LoginActivity;
import md.msoft.tips.activity.MainActivity;
import md.msoft.tips.activity.RegisterActivity;
import md.msoft.tips.host.Host;
import md.msoft.tips.repository.PreferenceRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends Hosted {
    /**
     * Signed-in state shows in three places, and all must agree: the top activity is MainActivity
     * (`host.screen()` is the failure message), the static current user is set, and preferences
     * hold the name as "First Last" and the email.
     */
    private void assertSignedIn(String name, String email) {
        assertTrue(host.screen(), host.top() instanceof MainActivity);
        assertNotNull(MainApplication.currentUser);
        assertEquals(name, PreferenceRepository.current().getUserName());
        assertEquals(email, PreferenceRepository.current().getUserEmail());
    }

    /**
     * Types the number on the login form, taps login, then calls `host.wait(20)` before the caller
     * reads `Host.sms` or types a code.
     */
    private void signInByPhone(String phone) {
        host.type("edPhone", phone);
        host.click("btLogin");
        host.wait(20);
    }

    @Test
    public void phoneSignInWithTheCodeFromTheSms() {
        String phone = newPhone();
        loggedOut(phone, "Ion", "Rusu", "ion@example.md");
        host.type("edPhone", phone);
        host.click("btLogin");
        // The click leads straight to the code screen, where activation is disabled before any
        // code is typed.
        assertTrue(host.top() instanceof ActivationCodeActivity);
        assertFalse(host.view("btActivation").isEnabled());
        host.wait(20);
        // `android:button1` is the positive button of an AlertDialog, so this confirms the resend
        // prompt.
        host.click("btCodeNotRecieved");
        host.click("android:button1");
        // After a resend, the activation button is disabled again and the code-not-received button
        // is hidden.
        assertFalse(host.view("btActivation").isEnabled());
        assertFalse(host.view("btCodeNotRecieved").isShown());
        host.wait(20);
        // `split` takes a regex, so the plus is escaped; n occurrences followed by more log text
        // give n+1 pieces. For example, three SMS lines give four pieces, so the count is 3.
        assertEquals("codes for registration, sign-in and resending, each sent with the country MD",
                3, Host.backendLog().split("SMS to \\+373" + phone + " in MD:").length - 1);
        host.type("edActivationCode", Host.sms("+373" + phone));
        host.click("btActivation");
        assertSignedIn("Ion Rusu", "ion@example.md");
    }

    @Test
    public void phoneFormRefusesLandlinesAndMalformedNumbersAndRegistersUnknownPhones() {
        // A fresh launch with no stored customer opens the login form.
        host = new Host().launch();
        // The dialog shows the app classes this number as not mobile.
        host.type("edPhone", "22123456");
        host.click("btLogin");
        assertEquals(string(R.string.phone_number_is_not_mobile), host.dialog());
        // With the country code cleared and only two digits, the number is refused as incorrect.
        host.type("edCountryCode", "");
        host.type("edPhone", "12");
        host.click("btLogin");
        assertEquals(string(R.string.phone_number_incorrect), host.dialog());
        // The backend answers `needBeRegistered` for a phone it doesn't know, so the app opens
        // registration with the country code and phone carried over.
        String unknown = newPhone();
        host.type("edCountryCode", "+373");
        host.type("edPhone", unknown);
        host.click("btLogin");
        assertTrue(host.top() instanceof RegisterActivity);
        assertEquals("+373", host.text("edCountryCode"));
        assertEquals(unknown, host.text("edPhone"));
        host.type("edFirstName", "Mihai");
        host.type("edLastName", "Ursu");
        host.type("edEmail", "mihai@example.md");
        completeRegistration(unknown);
        assertSignedIn("Mihai Ursu", "mihai@example.md");
    }

    @Test
    public void wrongSmsCodeIsRefusedAndTheRightOneSignsIn() {
        String phone = newPhone();
        loggedOut(phone, "Ion", "Rusu", "ion.code@example.md");
        signInByPhone(phone);
        // Picks a code that surely differs from the real one: "0000" unless the SMS code is
        // "0000", in which case "1111".
        host.type("edActivationCode", "0000".equals(Host.sms("+373" + phone)) ? "1111" : "0000");
        host.click("btActivation");
        // A failed check leaves the SMS unused on the backend, so the same right code still works
        // on the retry below.
        assertEquals("Cod de activare greșit", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof ActivationCodeActivity);
        assertTrue(host.view("btActivation").isEnabled());
        host.type("edActivationCode", Host.sms("+373" + phone));
        host.click("btActivation");
        assertSignedIn("Ion Rusu", "ion.code@example.md");
    }

    @Test
    public void leavingTheLoginScreenWhileItsRequestIsPending() {
        // `performClick` is called directly rather than `host.click`, and back is pressed at once,
        // so the request is still pending when the screen closes. The test has no assertions and
        // passes as long as nothing throws.
        host = new Host().launch();
        host.type("edPhone", newPhone());
        host.view("btLogin").performClick();
        host.back();
        // Repeats the same early exit for the email form.
        host = new Host().launch();
        host.click("btSignInByEmail");
        host.type("edEmail", "nobody@example.md");
        host.type("edPassword", "secret");
        host.view("btLogin").performClick();
        host.back();
    }

    @Test
    public void emailSignInAfterItsChecks() {
        loggedOut(newPhone(), "Vera", "Lungu", "vera@example.md");
        host.click("btSignInByEmail");
        // The email form offers a way back to the SMS form.
        assertTrue(host.view("btSignInBySMS").isShown());
        // The empty email is reported first, then the empty password, then the wrong password, and
        // only then does sign-in succeed. So the customer that `loggedOut` set up accepts
        // "secret".
        host.click("btLogin");
        assertEquals(string(R.string.bad_email), host.dialog());
        host.type("edEmail", "vera@example.md");
        host.click("btLogin");
        assertEquals(string(R.string.bad_password), host.dialog());
        host.type("edPassword", "wrong");
        host.click("btLogin");
        assertEquals(string(R.string.bad_password_or_login), host.dialog());
        host.type("edPassword", "secret");
        host.click("btLogin");
        assertSignedIn("Vera Lungu", "vera@example.md");
    }

    @Test
    public void registrationFromTheRegisterLinkStoresTheCustomer() {
        registered(newPhone(), "Ana", "Munteanu", "ana.m@example.md");
        assertSignedIn("Ana Munteanu", "ana.m@example.md");
        // The backend draws codes as 100_000_000 plus `nextInt(900_000_000)`, so they range from
        // 100000000 to 999999999.
        assertTrue(PreferenceRepository.current().getUserCode() >= 100_000_000L);
    }

    @Test
    public void registrationChecksTheAgreementEachFieldAndAMobileNumber() {
        host = new Host().launch();
        host.click("lbRegister");
        // Agreement is checked before any field, so an empty form first reports the conditions.
        host.click("btRegister");
        assertEquals(string(R.string.agree_conditions), host.dialog());
        host.click("cbAgreement");
        String[][] fields = {
                {"edFirstName", "Maria", "bad_firstname"}, {"edLastName", "Cojocaru", "bad_lastname"},
                {"edEmail", "maria@example.md", "bad_email"}, {"edPhone", "22123456", "bad_phone"},
                {"edCompany", "Cafe", "bad_company"}, {"edPassword", "secret", "bad_password"}};
        // Each click reports the first still-empty field, which is then filled. The array order
        // must therefore match the order in which the form checks fields. Errors are looked up by
        // resource name in the md.msoft.tips package.
        for (String[] field : fields) {
            host.click("btRegister");
            assertEquals(string(host.top().getResources().getIdentifier(field[2], "string", "md.msoft.tips")), host.dialog());
            host.type(field[0], field[1]);
        }
        // All fields are now filled, but 22123456 is not mobile, so the last check refuses it.
        host.click("btRegister");
        assertEquals(string(R.string.phone_number_is_not_mobile), host.dialog());
        host.click("cbAgreementText");
        // Tapping the agreement text starts an outside activity; the last intent recorded in
        // `host.outside` carries the conditions URL.
        assertEquals("https://app.example/conditions", host.outside.get(host.outside.size() - 1).intent.getDataString());
    }

    @Test
    public void googleSignInOfAKnownCustomer() {
        loggedOut(newPhone(), "Dan", "Lupu", "dan@gmail.example");
        host.click("btSignInByGoogle");
        // The chooser's result carries an email the backend finds case-insensitively, so the
        // customer signs in without registering.
        host.answer(Activity.RESULT_OK, new Intent().putExtra("email", "dan@gmail.example").putExtra("displayName", "Dan Lupu"));
        assertSignedIn("Dan Lupu", "dan@gmail.example");
    }

    @Test
    public void googleSignInOfANewAccountRegistersIt() {
        host = new Host().launch();
        host.click("btSignInByGoogle");
        // The backend answers `not_registered` for an unknown email, so registration opens with
        // the email locked and `displayName` split into first and last name.
        host.answer(Activity.RESULT_OK, new Intent().putExtra("email", "elena@gmail.example").putExtra("displayName", "Elena Ciobanu"));
        assertTrue(host.top() instanceof RegisterActivity);
        assertFalse(host.view("edEmail").isEnabled());
        assertEquals("Elena", host.text("edFirstName"));
        assertEquals("Ciobanu", host.text("edLastName"));
        completeRegistration(newPhone());
        assertSignedIn("Elena Ciobanu", "elena@gmail.example");
    }

    @Test
    public void cancelledGoogleChooserShowsTheErrorAndBringsTheButtonsBack() {
        host = new Host().launch();
        host.click("btSignInByGoogle");
        // While the chooser is pending, the social buttons are hidden.
        assertFalse(host.view("socialButtonContainer").isShown());
        // A cancelled chooser returns no data; the error dialog shows and the buttons return on
        // the login screen.
        host.answer(Activity.RESULT_CANCELED, null);
        assertNotNull(host.dialog());
        assertTrue(host.view("socialButtonContainer").isShown());
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void facebookSignInOfAKnownCustomer() {
        loggedOut(newPhone(), "Petru", "Botnari", "petru@fb.example");
        host.click("btSignInByFacebook");
        host.answer(Activity.RESULT_OK, new Intent().putExtra("id", "1001").putExtra("email", "petru@fb.example").putExtra("name", "Petru Botnari"));
        assertSignedIn("Petru Botnari", "petru@fb.example");
    }

    @Test
    public void facebookSignInOfANewAccountOpensRegistration() {
        host = new Host().launch();
        host.click("btSignInByFacebook");
        // For a new account, the email and the last word of the name are carried into
        // registration.
        host.answer(Activity.RESULT_OK, new Intent().putExtra("id", "1002").putExtra("email", "nou@fb.example").putExtra("name", "Nicu Rotaru"));
        assertTrue(host.top() instanceof RegisterActivity);
        assertEquals("nou@fb.example", host.text("edEmail"));
        assertEquals("Rotaru", host.text("edLastName"));
    }

    @Test
    public void twitterSignInOfAKnownCustomer() {
        loggedOut(newPhone(), "Lia", "Grosu", "lia@tw.example");
        host.click("btSignInByTwitter");
        // The Twitter flow opens a page on twitter.com. `answerProviderPage` completes it with an
        // email and name, and `host.settle` runs the pending work before the checks.
        assertEquals("twitter.com", host.outside.get(host.outside.size() - 1).intent.getData().getHost());
        FirebaseAuth.getInstance().answerProviderPage("lia@tw.example", "Lia Grosu");
        host.settle();
        assertSignedIn("Lia Grosu", "lia@tw.example");
    }

    @Test
    public void startingAgainWithoutAStoredCustomerSignsOutAndOpensLogin() {
        host = new Host().launch();
        host.click("btSignInByGoogle");
        // An unknown Google account signs in to Firebase but stops at registration, so no customer
        // is stored.
        host.answer(Activity.RESULT_OK, new Intent().putExtra("email", "half@gmail.example").putExtra("displayName", "Half Way"));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // A restart without a stored customer signs Firebase out, clears the current user and
        // shows login.
        host.restart();
        assertTrue(host.top() instanceof LoginActivity);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(MainApplication.currentUser);
    }
}
