/*
 * The start: runs MainActivityJava under Robolectric on the stand-in POS device (Device), as a user
 * does: -Dtext1 and -Dtext2 go into the two fields, -Dtap lists the buttons (1 to 4) to tap in order.
 * Prints each toast the screen shows; the printer and logger stand-ins print what they receive.
 */
package pos;

import android.app.Activity;
import android.widget.EditText;

import com.selsarel.countrycodeapi.MainActivityJava;
import com.selsarel.countrycodeapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final int[] BUTTONS = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4};

    @Test
    public void run() {
        Device.arrange();
        Activity screen = Robolectric.buildActivity(MainActivityJava.class).setup().get();
        ((EditText) screen.findViewById(R.id.ediText1)).setText(System.getProperty("text1", ""));
        ((EditText) screen.findViewById(R.id.ediText2)).setText(System.getProperty("text2", ""));
        for (String button : System.getProperty("tap", "").split("[, ]+")) {
            if (button.isEmpty()) continue;
            System.out.println("user: taps button " + button);
            System.out.println("screen: " + Device.tap(screen.findViewById(BUTTONS[Integer.parseInt(button) - 1])));
        }
    }
}
