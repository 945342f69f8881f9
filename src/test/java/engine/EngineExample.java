/*
 * Plays one scripted session as the game's C# side would: it sets up an activity and two PlayStore
 * products, runs each store job through reflection, then shows a popup and starts the store, web
 * and subscription intents. After each step it prints the messages sent to the game, the event
 * args each request id reads back, and any started intent.
 */
package engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.calvolia.sdk.googleplaystore.GooglePlayNativeStore;
import com.unity3d.player.UnityPlayer;
import com.zalvaza.nativeControls.CorNativeControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import static engine.Unity.call;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the engine's part, calls every job of both plug-ins as the game's C# side
 * does, and prints what goes back to the game. Run with: mvn test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    /**
     * Kept in a field because job and flushMessages both call into it.
     */
    private GooglePlayNativeStore store;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // 990000 micros is €0.99.
        PlayStore.addProduct("gems_100", "inapp", "€0.99", 990000, "EUR");
        PlayStore.addProduct("gems_550", "inapp", "€4.49", 4490000, "EUR");

        store = GooglePlayNativeStore.getInstance();
        job("initialize");
        // The cast keeps the String[] as one argument instead of spreading it over the varargs.
        job("queryInventory", (Object) new String[]{"gems_100", "gems_550", "no_such_sku"});
        print("getInventory", call(store, "getInventory"));
        // playerPays is never set here, so PlayStore answers this purchase as cancelled once the
        // looper is idled. The consumes and queries that follow therefore find nothing owned.
        job("purchase", "gems_100");
        // Printed before idling, so the flow is still open at this point.
        System.out.println("  isOperationInProgress() while the flow is open: " + call(store, "isOperationInProgress"));
        shadowOf(Looper.getMainLooper()).idle();
        flushMessages();
        System.out.println("  isOperationInProgress() after the answer: " + call(store, "isOperationInProgress"));
        job("consume", "gems_100", "");
        job("consume", "gems_100", "token-never-bought");
        job("queryPurchases");
        print("getPurchases", call(store, "getPurchases"));
        job("initialQueryPurchases");
        print("getPurchases", call(store, "getPurchases"));
        job("destroy");
        System.out.println("  next getInstance() is a new store: " + (GooglePlayNativeStore.getInstance() != store));

        System.out.println("> ShowPopup(\"Rate us\", \"Enjoying the game?\", \"Rate;Later;Never\"), clicking \"Later\"");
        // The lambda serves as the proxy and prints the index it gets.
        CorNativeControls.ShowPopup("Rate us", "Enjoying the game?", "Rate;Later;Never",
                index -> System.out.println("  proxy.OnButtonClicked(" + index + ")"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Without a market: handler, the store intent below would not resolve to the Play Store
        // package.
        Unity.installApp(activity, "com.android.vending", "market");
        System.out.println("> DisplayAppInStore(\"com.android.vending\", \"com.example.game\") on a device with the Play Store");
        CorNativeControls.DisplayAppInStore("com.android.vending", "com.example.game");
        printStartedActivity(activity);
        System.out.println("> OpenWebView(\"https://example.com/news\")");
        CorNativeControls.OpenWebView("https://example.com/news");
        printStartedActivity(activity);
        System.out.println("> OpenSubscriptionManagementScreen()");
        CorNativeControls.OpenSubscriptionManagementScreen();
        printStartedActivity(activity);
    }

    private void job(String method, Object... args) throws Exception {
        // deepToString prints array contents; stripping its outer brackets gives e.g. "[gems_100,
        // ]" to "gems_100, ", and "[]" to "" for a call with no arguments.
        String list = Arrays.deepToString(args);
        System.out.println("> " + method + "(" + list.substring(1, list.length() - 1) + ")");
        call(store, method, args);
        flushMessages();
    }

    /** Prints each message sent to the game, and the event args that the game reads for it. */
    private void flushMessages() throws Exception {
        for (String[] message : UnityPlayer.messages) {
            System.out.println("  UnitySendMessage(" + message[0] + ", " + message[1] + ", \"" + message[2] + "\")");
            // An empty request id has no event args to read back.
            if (!message[2].isEmpty()) {
                print("getEventArgs", call(store, "getEventArgs", message[2]));
            }
        }
        // Cleared so the next job prints only the messages it caused.
        UnityPlayer.messages.clear();
    }

    private static void print(String what, Object result) throws Exception {
        // A list prints its size, then each item through this same method with an indented label.
        if (result instanceof List) {
            System.out.println("    " + what + "(): " + ((List<?>) result).size() + " item(s)");
            for (Object item : (List<?>) result) {
                print("  item", item);
            }
            return;
        }
        StringBuilder fields = new StringBuilder(result.getClass().getSimpleName());
        // Walks up to Object so inherited fields are printed too; synthetic and static fields are
        // left out.
        for (Class<?> c = result.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isSynthetic() && !Modifier.isStatic(f.getModifiers())) {
                    fields.append(' ').append(f.getName()).append('=').append(Unity.field(result, f.getName()));
                }
            }
        }
        System.out.println("    " + what + ": " + fields);
    }

    private static void printStartedActivity(Activity activity) {
        // Taking the intent off the queue means each print shows only the activity started since
        // the last one, or "nothing".
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("  started: " + (intent == null ? "nothing" : intent.getAction() + " " + intent.getData()
                + " package=" + intent.getPackage() + " newTask=" + ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)));
    }
}
