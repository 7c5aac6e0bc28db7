/*
 * Boots the app under Robolectric with its launcher intent and turns the visible view tree of the
 * first activity into plain text. The test then checks that text by string search. An EditText is
 * written as its hint in brackets and a Button as its label in parentheses. Any other non-empty
 * text is written as is.
 */
package co.belretor.m2m;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.belretor.m2m.activity.LauncherActivity;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The app starts through its manifest's launcher to the login form; prints what that screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsToLoginForm() throws Exception {
        TestSupport.startServer();
        // the manifest's first launcher entry; IntroductionActivity is the second
        Intent launch = TestSupport.launcher(LauncherActivity.class);
        // MyApplication.onCreate ran before the activity: Hawk is ready
        assertTrue(Hawk.isBuilt());
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // view tree is laid out before it is read.
        Activity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println("First screen:\n" + screen);
        // The brackets and parentheses show the kind of view, so these checks need two input
        // fields and a button, not just the words.
        assertTrue(screen.toString().contains("[Customer ID]"));
        assertTrue(screen.toString().contains("[PIN]"));
        assertTrue(screen.toString().contains("(Log in)"));
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped together with all of its
     * children.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are both TextView subclasses, so they must be tested before the
        // TextView branch or they would print as plain text.
        if (view instanceof EditText) {
            out.append("  [").append(((EditText) view).getHint()).append("]\n");
        } else if (view instanceof Button) {
            out.append("  (").append(((Button) view).getText()).append(")\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
