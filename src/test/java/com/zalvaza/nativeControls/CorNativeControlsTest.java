/*
 * Calls CorNativeControls' static entry points with a Robolectric activity set as Unity's current
 * activity, and checks the effects through shadows: the dialog shown, the indices the proxy
 * receives for button clicks, and the intents started for the store, a web page and the
 * subscriptions screen. Store intents depend on which apps are installed, and
 * engine.Unity.installApp sets those up per test.
 */
package com.zalvaza.nativeControls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static engine.Unity.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CorNativeControlsTest {

    /**
     * Listed in the order of the label indices the proxy reports: in "OK;Cancel", Cancel sits on
     * the negative button and clicking it gives 1.
     */
    private static final int[] BUTTONS = {
            AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};

    private Activity activity;
    /**
     * clicked::add serves as the CorNativeControlsProxy, so each index the popup reports is
     * appended here in click order.
     */
    private final List<Integer> clicked = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private AlertDialog showPopup(String buttons) {
        CorNativeControls.ShowPopup("Title", "Message", buttons, clicked::add);
        // getLatestDialog gives null when no dialog has been shown, which the no-activity test
        // relies on.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so anything the click posted runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent startedIntent() {
        // Takes the next started intent off the shadow's queue, so each call returns one intent,
        // or null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showPopup() {
        AlertDialog dialog = showPopup("OK;Cancel");
        assertTrue(dialog.isShowing());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of(1), clicked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void popupButtonsReportTheirLabelsIndexAndANewPopupDismissesTheOldOne() {
        String[] labels = {"A", "A;B", "A;B;C"};
        // With count labels, exactly the first count buttons are visible; clicking the last shown
        // one reports count - 1, so the loop collects 0, 1, 2.
        for (int count = 1; count <= 3; count++) {
            AlertDialog dialog = showPopup(labels[count - 1]);
            for (int i = 0; i < 3; i++) {
                assertEquals(i < count, dialog.getButton(BUTTONS[i]).getVisibility() == View.VISIBLE);
            }
            // Showing a second popup must dismiss the first one.
            AlertDialog next = showPopup(labels[count - 1]);
            assertFalse(dialog.isShowing());
            click(next, BUTTONS[count - 1]);
        }
        assertEquals(List.of(0, 1, 2), clicked);
    }

    @Test
    public void popupWithMoreThanThreeLabelsThrows() {
        try {
            showPopup("A;B;C;D");
            fail();
        } catch (IllegalArgumentException expected) {
            // Too many labels are refused before any dialog is shown.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void popupWithNoActivityOrAFinishingOneShowsNothing() {
        UnityPlayer.currentActivity = null;
        assertNull(showPopup("OK"));

        UnityPlayer.currentActivity = activity;
        // A finishing activity counts the same as none: no dialog is shown.
        activity.finish();
        assertNull(showPopup("OK"));
    }

    @Test
    public void displayAppInStore() throws Exception {
        // Registers an app in com.android.vending that views market: URIs, so the store intent can
        // resolve to it.
        installApp(activity, "com.android.vending", "market");
        CorNativeControls.DisplayAppInStore("com.android.vending", "com.example.game");

        Intent intent = startedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.game", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void storeIntentUnpinnedWithoutTheStoreThenWebPageThenNothing() throws Exception {
        installApp(activity, "com.other.market", "amzn");
        // The requested store package isn't installed but an amzn: handler is, so the intent uses
        // the amzn URI with no package pinned.
        CorNativeControls.DisplayAppInStore("com.amazon.venezia", "com.example.game");
        Intent intent = startedIntent();
        assertEquals("amzn://apps/android?p=com.example.game", intent.getDataString());
        assertNull(intent.getPackage());

        CorNativeControls.DisplayAppInStore("com.huawei.appmarket", "com.example.game");
        // With no handler for this store's URI and no browser installed, nothing is started.
        assertNull(startedIntent());

        installApp(activity, "com.browser", "https");
        CorNativeControls.DisplayAppInStore("com.huawei.appmarket", "com.example.game");
        // Once an https handler exists, the same request falls back to the Play Store web page.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", startedIntent().getDataString());
    }

    @Test
    public void openWebView() {
        CorNativeControls.OpenWebView("https://example.com/news");
        Intent intent = startedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openSubscriptionManagementScreen() {
        CorNativeControls.OpenSubscriptionManagementScreen();
        Intent intent = startedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
