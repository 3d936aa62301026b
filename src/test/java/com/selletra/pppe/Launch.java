package com.selletra.pppe;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as a launcher would, against the stand-ins, and prints where it lands.
 * Not matched by Surefire's default includes, so `mvn test` skips it; run it alone with:
 * mvn -B -ntp test -Dtest=Launch
 */
public class Launch extends AppRunner {

    @Test
    public void start() {
        System.out.println("[launch] cloud stand-in at " + cloud.url() + ", access point at " + accessPoint.url());
        MainActivity main = launch();
        LoginActivity login = next(main, LoginActivity.class);
        assertEquals(LoginActivity.class, login.getClass());
        System.out.println("[launch] landed on " + login.getClass().getSimpleName() + ", showing:");
        print(login.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[launch]" + indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
