/*
 * Checks where a launch lands: a fresh Host with no stored customer opens LoginActivity with the
 * phone form, while a registered customer who restarts goes straight to MainActivity.
 */
package md.msoft.tips;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import md.msoft.tips.activity.LoginActivity;
import md.msoft.tips.activity.MainActivity;
import md.msoft.tips.host.Host;

import org.junit.Test;

public class StartTest extends Hosted {
    @Test
    public void newUserLandsOnTheLoginScreenWithThePhoneForm() {
        host = new Host().launch();
        assertTrue(host.top() instanceof LoginActivity);
        assertTrue(host.view("edPhone").isShown());
        assertTrue(host.view("btSignInByEmail").isShown());
        // The SMS switch is hidden because the phone form is already the one shown.
        assertFalse(host.view("btSignInBySMS").isShown());
        assertTrue(MainApplication.isActivityVisible());
    }

    @Test
    public void signedInUserLandsOnTheMainScreen() {
        registered(newPhone(), "Ana", "Popescu", "ana.start@example.md").restart();
        assertTrue(host.top() instanceof MainActivity);
    }
}
