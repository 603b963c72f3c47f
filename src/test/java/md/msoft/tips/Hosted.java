package md.msoft.tips;

import md.msoft.tips.host.Host;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Runs a test's app in the host, against the backend stand-in, and signs up customers as a user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Hosted {
    private static int phones = 100000;
    protected Host host;

    @BeforeClass
    public static void prepare() throws Exception {
        Host.prepare();
    }

    @After
    public void reset() throws Exception {
        Host.reset();
    }

    /** A mobile number (national part, after +373) that no customer has yet. */
    protected static String newPhone() {
        return "69" + phones++;
    }

    /**
     * Registers a new customer from the login screen (started here unless it shows), with the code
     * from the SMS; ends on the main screen.
     */
    protected Host registered(String phone, String firstName, String lastName, String email) {
        if (host == null) {
            host = new Host().launch();
        }
        host.click("lbRegister");
        host.type("edFirstName", firstName);
        host.type("edLastName", lastName);
        host.type("edEmail", email);
        completeRegistration(phone);
        return host;
    }

    /** Fills the rest of the registration form, agrees, and enters the code from the SMS. */
    protected void completeRegistration(String phone) {
        host.type("edPhone", phone);
        host.type("edCompany", "Cafe Central");
        host.type("edPassword", "secret");
        host.click("cbAgreement");
        host.click("btRegister");
        host.wait(20);
        host.type("edActivationCode", Host.sms("+373" + phone));
        host.click("btActivation");
    }

    /** A registered customer who has logged out on the Profile tab; the app shows the login screen. */
    protected Host loggedOut(String phone, String firstName, String lastName, String email) {
        registered(phone, firstName, lastName, email);
        logOut();
        return host;
    }

    protected void logOut() {
        host.click("navigation_profile");
        host.click("btLogout");
        host.click("android:button1");
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
