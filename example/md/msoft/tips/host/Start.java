/*
 * Runs the app in the host from its launcher, prints the screen and saves its picture as
 * screen-0.png. When the commands property names a file or a pipe, each line that is neither blank
 * nor starts with # is echoed, split into command, target and rest, and handed by run to the
 * matching Host call. A RuntimeException from a command is printed rather than ending the run, and
 * the screen is shown again after each line, under the next number.
 */
package md.msoft.tips.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host (Robolectric) from its launcher, follows the screen that the
 * splash screen opens, prints what it shows and saves its picture to target/screens/. With
 * -Dcommands=FILE (a file or a named pipe), it then plays a user, one command a line (see README),
 * printing and saving the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @BeforeClass
    public static void prepare() throws Exception {
        Host.prepare();
    }

    @Test
    public void start() throws Exception {
        Host host = new Host().launch();
        // Numbers the pictures: 0 for the launch, then one more for each command.
        int shown = 0;
        show(host, shown++);
        String commands = System.getProperty("commands");
        if (commands == null) {
            return;
        }
        // With a named pipe, reading waits here for each next line until the writer closes it.
        try (BufferedReader in = new BufferedReader(new FileReader(commands))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    // At most three parts, so "type edEmail Ana Rusu" gives type, edEmail and "Ana
                    // Rusu", and the rest keeps its spaces.
                    run(host, line.trim().split(" ", 3));
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                show(host, shown++);
            }
        }
    }

    private static void run(Host host, String[] words) throws Exception {
        // Empty for commands of one or two words, such as back or click.
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "click": host.click(words[1]); break;
            case "back": host.back(); break;
            case "type": host.type(words[1], rest); break;
            case "keys": host.keys(words[1], rest); break;
            case "pull": host.pull(words[1]); break;
            case "select": host.select(words[1], Integer.parseInt(words[2])); break;
            case "wait": host.wait(Integer.parseInt(words[1])); break;
            case "sms": System.out.println("SMS code: " + Host.sms(words[1])); break;
            case "typesms": host.type(words[1], Host.sms(rest)); break;
            // pay is static and talks to the backend directly, so the app is settled here to take
            // up what the payment caused.
            case "pay": Host.pay(words[1], rest); host.settle(); break;
            case "outside":
                for (Host.Outside o : host.outside) {
                    System.out.println("  " + o.intent);
                }
                break;
            case "answer": {
                // answer ok key=value key=value..., answer ok uri=file:///picture.png, answer cancel
                Intent data = new Intent();
                for (String pair : rest.isEmpty() ? new String[0] : rest.split(" (?=\\w+=)")) {
                    String[] kv = pair.split("=", 2);
                    if (kv[0].equals("uri")) {
                        data.setData(Uri.parse(kv[1]));
                    } else {
                        data.putExtra(kv[0], kv[1]);
                    }
                }
                // Any word other than ok answers as cancelled.
                host.answer(words[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            }
            case "provider":
                // provider email display name | provider cancel
                FirebaseAuth.getInstance().answerProviderPage(words[1].equals("cancel") ? null : words[1], rest);
                host.settle();
                break;
            case "push": {
                // push title|text|paymentId
                String[] parts = (words[1] + " " + rest).split("\\|");
                List<Notification> posted = host.push(parts[0], parts[1], Collections.singletonMap("paymentId", parts.length > 2 ? parts[2] : null));
                for (Notification n : posted) {
                    System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT)
                            + ", opens paymentId " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("paymentId"));
                }
                break;
            }
            default: throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private static void show(Host host, int number) throws Exception {
        File picture = new File("target/screens/screen-" + number + ".png");
        host.picture(picture);
        System.out.println(host.screen());
        System.out.println("(picture: " + picture.getPath() + ")");
    }
}
