/*
 * Drives GooglePlayNativeStore's jobs by name through engine.Unity.call, the way the engine does,
 * against the in-memory PlayStore. It then checks two things: which methods the store sends back
 * to the game through UnityPlayer.messages, and what event args each message's request id reads
 * back. Each test starts from an emptied PlayStore holding one product, a fresh activity and the
 * store from getInstance, and ends by destroying that store. The main looper is idled before
 * messages are read, because purchase answers arrive on it.
 */
package com.calvolia.sdk.googleplaystore;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static engine.Unity.call;
import static engine.Unity.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayNativeStoreTest {

    private GooglePlayNativeStore store;

    @Before
    public void setUp() {
        // PlayStore keeps its catalogue, owned purchases and flags in static fields, so they are
        // cleared here; otherwise a purchase from one test would still be owned in the next.
        PlayStore.reset();
        // The price is given in micros: 1990000 / 1,000,000 = 1.99, which the inventory test reads
        // back as priceAmount.
        PlayStore.addProduct("coins", "inapp", "€1.99", 1990000, "EUR");
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        store = GooglePlayNativeStore.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // destroyEndsTheStore shows that getInstance returns a new store after destroy, so each
        // test gets its own store instead of one left busy or connected by the previous test.
        call(store, "destroy");
    }

    /** The methods of the messages sent to the game since the last call. */
    private List<String> sent() {
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            // Every message must target the game object "GooglePlayNativeStore"; index 1 holds the
            // method name and index 2 the request id.
            assertEquals("GooglePlayNativeStore", message[0]);
            methods.add(message[1]);
        }
        return methods;
    }

    private List<String> sentAfter(String method, Object... args) throws Exception {
        // Clearing first means the result lists only the messages caused by this one call.
        UnityPlayer.messages.clear();
        call(store, method, args);
        // Idling runs whatever was posted to the main looper, such as the purchase answer, before
        // the messages are read.
        shadowOf(Looper.getMainLooper()).idle();
        return sent();
    }

    /** The event args that the last message's request id reads back. */
    private Object lastEventArgs() throws Exception {
        // The last message's request id, at index 2, is the key that getEventArgs looks up.
        return call(store, "getEventArgs", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2]);
    }

    private String buyPaid(String sku) throws Exception {
        // With playerPays set, PlayStore ends the flow as paid: it puts a new purchase under a
        // random token into owned and answers OK.
        PlayStore.playerPays = true;
        assertEquals(List.of("OnPurchaseSucceeded"), sentAfter("purchase", sku));
        return (String) field(lastEventArgs(), "purchaseToken");
    }

    @Test
    public void initialize() throws Exception {
        assertEquals(List.of("OnInitializeSucceeded"), sentAfter("initialize"));
    }

    @Test
    public void queryInventory() throws Exception {
        call(store, "initialize");
        // The cast to Object makes varargs pass the String[] as one argument; without it the two
        // names would be spread into two arguments, and no one-parameter method would match.
        assertEquals(List.of("OnQueryInventorySucceeded"),
                sentAfter("queryInventory", (Object) new String[]{"coins", "not_in_catalogue"}));

        // "not_in_catalogue" has no entry in PlayStore, so only "coins" comes back.
        List<?> inventory = (List<?>) call(store, "getInventory");
        assertEquals(1, inventory.size());
        Object product = inventory.get(0);
        assertEquals("coins", field(product, "productId"));
        assertEquals("inapp", field(product, "type"));
        assertEquals("€1.99", field(product, "price"));
        // The 1990000 micros from setUp arrive as 1.99, compared within 1e-9 because the value is
        // a double.
        assertEquals(1.99, (double) field(product, "priceAmount"), 1e-9);
        assertEquals("EUR", field(product, "currencyCode"));
    }

    @Test
    public void purchaseAnsweredUnpaidIsCancelledAndInProgressUntilTheAnswer() throws Exception {
        call(store, "initialize");
        assertEquals(false, call(store, "isOperationInProgress"));

        UnityPlayer.messages.clear();
        // Called directly, without idling, so the state while the flow is still open can be
        // observed.
        call(store, "purchase", "coins");
        assertEquals(true, call(store, "isOperationInProgress"));
        assertEquals(List.of(), sent());

        // PlayStore answers unpaid by default, so the answer delivered here is a cancel, and that
        // clears the busy state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("OnPurchaseCancelled"), sent());
        assertEquals("coins", field(lastEventArgs(), "productId"));
        assertEquals(false, call(store, "isOperationInProgress"));
    }

    @Test
    public void purchaseOfOwnedProductIsOwnedAndOfUnknownOneFailed() throws Exception {
        call(store, "initialize");
        buyPaid("coins");
        assertEquals("coins", field(lastEventArgs(), "productId"));

        // The first purchase was never consumed, so "coins" is still owned and PlayStore answers
        // that it is already owned.
        assertEquals(List.of("OnPurchaseOwned"), sentAfter("purchase", "coins"));
        assertEquals("coins", field(lastEventArgs(), "productId"));

        // "unknown" is not in the catalogue, so the answer is that the item is unavailable, which
        // the store reports as failed.
        assertEquals(List.of("OnPurchaseFailed"), sentAfter("purchase", "unknown"));
        assertEquals("unknown", field(lastEventArgs(), "productId"));
    }

    @Test
    public void consumeWithTheTokenOfAPaidPurchase() throws Exception {
        call(store, "initialize");
        String token = buyPaid("coins");

        assertEquals(List.of("OnConsumeSucceeded"), sentAfter("consume", "coins", token));
        assertEquals(token, field(lastEventArgs(), "purchaseToken"));

        // The first consume removed the token from owned, so the same token now fails.
        assertEquals(List.of("OnConsumeFailed"), sentAfter("consume", "coins", token));
    }

    @Test
    public void consumeWithAnEmptyTokenLooksItUpInTheHistory() throws Exception {
        call(store, "initialize");
        String token = buyPaid("coins");

        // An empty token makes the store find the token from the purchase history; the event args
        // show that the bought token was the one consumed.
        assertEquals(List.of("OnConsumeSucceeded"), sentAfter("consume", "coins", ""));
        assertEquals(token, field(lastEventArgs(), "purchaseToken"));

        // The consumed purchase is gone from the history, so nothing is found; the failure's args
        // carry only the product id.
        assertEquals(List.of("OnConsumeFailed"), sentAfter("consume", "coins", ""));
        assertEquals("coins", field(lastEventArgs(), "productId"));
    }

    @Test
    public void queryPurchases() throws Exception {
        call(store, "initialize");
        assertEquals(List.of("OnQueryPurchasesSucceeded"), sentAfter("queryPurchases"));
        assertEquals(0, ((List<?>) call(store, "getPurchases")).size());

        String token = buyPaid("coins");
        assertEquals(List.of("OnQueryPurchasesSucceeded"), sentAfter("queryPurchases"));
        List<?> purchases = (List<?>) call(store, "getPurchases");
        assertEquals(1, purchases.size());
        assertEquals("coins", field(purchases.get(0), "productId"));
        assertEquals(token, field(purchases.get(0), "purchaseToken"));
    }

    @Test
    public void initialQueryPurchasesRestoresWhatAnEarlierSessionBought() throws Exception {
        call(store, "initialize");
        String token = buyPaid("coins");
        call(store, "destroy");

        // PlayStore is not reset here, so the new store can read back the purchase that the
        // destroyed one made.
        store = GooglePlayNativeStore.getInstance();
        call(store, "initialize");
        assertEquals(List.of("OnInitialQueryPurchasesSucceeded"), sentAfter("initialQueryPurchases"));
        List<?> purchases = (List<?>) call(store, "getPurchases");
        assertEquals(1, purchases.size());
        assertEquals(token, field(purchases.get(0), "purchaseToken"));
    }

    @Test
    public void destroyEndsTheStore() throws Exception {
        call(store, "initialize");
        call(store, "destroy");
        // After destroy, the store still reports an operation in progress.
        assertTrue((boolean) call(store, "isOperationInProgress"));
        assertNotSame(store, GooglePlayNativeStore.getInstance());
    }

    @Test
    public void failedConnectionSendsEachRequestsFailedMessage() throws Exception {
        // Connection setup answers BILLING_UNAVAILABLE, so the client never becomes ready and
        // every request below must send its own failed message.
        PlayStore.setupResponse = BillingClient.BillingResponse.BILLING_UNAVAILABLE;

        assertEquals(List.of("OnInitializeFailed"), sentAfter("initialize"));
        assertEquals(List.of("OnQueryInventoryFailed"),
                sentAfter("queryInventory", (Object) new String[]{"coins"}));
        assertEquals(List.of("OnPurchaseFailed"), sentAfter("purchase", "coins"));
        assertEquals("coins", field(lastEventArgs(), "productId"));
        assertEquals(List.of("OnConsumeFailed"), sentAfter("consume", "coins", "token"));
        // A failed consume reports the token that was passed in; with an empty token, as below, it
        // fails the same way.
        assertEquals("token", field(lastEventArgs(), "purchaseToken"));
        assertEquals(List.of("OnConsumeFailed"), sentAfter("consume", "coins", ""));
        assertEquals(List.of("OnQueryPurchasesFailed"), sentAfter("queryPurchases"));
        assertEquals(List.of("OnInitialQueryPurchasesFailed"), sentAfter("initialQueryPurchases"));
    }
}
