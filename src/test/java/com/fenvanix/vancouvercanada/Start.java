/*
 * Launches the app's launcher activity under Robolectric after starting RadioServer, then prints
 * the text on its first screen. screen lays the window out at 480 by 800 pixels and lets the main
 * looper run. dump then walks the views depth first, writing one line for each shown view that has
 * text.
 */
package com.fenvanix.vancouvercanada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app on the stand-in radio server and prints what its first screen shows: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        RadioServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The class comes from the launch intent, so the test opens whichever activity the
        // manifest marks as the launcher.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        Host.run();
        System.out.println("== " + launch.getComponent().flattenToShortString() + " ==");
        System.out.print(screen(activity));
    }

    /** Lays the activity's window out on a phone-sized screen and gives the text of each shown view, a line each. */
    static String screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Runs the work that setup and layout posted to the main looper before any text is read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        dump(root, text);
        return text.toString();
    }

    private static void dump(View v, StringBuilder text) {
        // isShown is false when the view or any ancestor is not visible, so returning here skips a
        // hidden group's whole subtree.
        if (!v.isShown()) return;
        // Any TextView subclass, such as Button, prints under its own simple class name; views
        // with empty text are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            text.append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are visited in index order, so the lines follow the view tree depth first.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), text);
        }
    }
}
