/*
 * End-to-end Robolectric tests that drive the real screens through taps, menus and dialogs while a
 * local subscription server on port 8765 answers the requests. Each test starts with a fresh
 * random device id and with both stores set not to pay, so purchases succeed only after a test
 * enables them. Requests run on real background threads, so every step that may submit one ends in
 * settle. Screens are found through the intents the application records and are built from those
 * intents.
 */
package com.lorsavia.android.FinancialPlanning.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.PlayBilling;
import com.lorsavia.android.FinancialPlanning.LorsaviaApplication;
import com.lorsavia.android.FinancialPlanning.R;
import com.lorsavia.android.FinancialPlanning.ecommerce.PurchaseManager;
import com.lorsavia.server.SubscriptionServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs, against the server stand-in, each on a new device. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    LorsaviaApplication app;
    ActivityController<LibraryActivity> library;

    @Before
    public void setUp() throws IOException {
        // Started before each test; the manage-account link checked in the device-limit test
        // carries the same port.
        SubscriptionServer.start(8765);
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        newDevice();
        PlayBilling.setPaid(false);
        PurchasingManager.setPaid(false);
    }

    private void newDevice() {
        // ServiceRequest sends ANDROID_ID as the device parameter, so a new random id makes the
        // server see a new device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
    }

    /** Runs the main looper until no request is in flight and nothing is left to run. */
    private static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at most 1000 rounds of idling and then sleeping 10 ms (10,000,000 ns), about 10 s
        // in all; the first round always runs, even when nothing seems pending.
        for (int i = 0; i < 1000 && (i == 0 || requestInFlight() || !looper.isIdle()); i++) {
            looper.idle();
            LockSupport.parkNanos(10000000);
        }
    }

    /**
     * A WebService thread ends right after posting its answer, so once none is found, every answer
     * is already queued on the main looper.
     */
    private static boolean requestInFlight() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("WebService".equals(thread.getName())) {
                return true;
            }
        }
        return false;
    }

    ListView documents() {
        // LibraryActivity sets its ListView as the content view, so the list is the first child of
        // the content frame.
        return (ListView) ((ViewGroup) library().findViewById(android.R.id.content)).getChildAt(0);
    }

    LibraryActivity library() {
        if (library == null) {
            // Built once per test; setup runs onStart, which submits the status request, and
            // settle waits for the list to fill.
            library = Robolectric.buildActivity(LibraryActivity.class).setup();
            settle();
        }
        return library.get();
    }

    private InAppPurchaseActivity purchaseScreen(int position) {
        // Tapping a row without access starts the purchase screen; startNext fails if any other
        // screen starts.
        documents().performItemClick(null, position, 0);
        return startNext(InAppPurchaseActivity.class);
    }

    private InAppPurchaseActivity accountScreen() {
        // Item 0 is the only menu item and opens the account screen.
        shadowOf(library()).clickMenuItem(0);
        return startNext(InAppPurchaseActivity.class);
    }

    private <T extends Activity> T startNext(Class<T> screenClass) {
        // Takes the oldest started intent not yet consumed, checks its target class and builds the
        // screen from that same intent so its extras arrive.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        settle();
        return screen;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private static void enter(Activity screen, String email, int buttonId) {
        ((EditText) screen.findViewById(R.id.username)).setText(email);
        click(screen, buttonId);
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).isShown();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String toastTitle() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_title)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    @Test
    public void libraryListsDocumentsAndOpensPurchaseAndAccountScreens() {
        purchaseScreen(1);
        assertEquals("Tax Guide 2026", documents().getAdapter().getItem(2));
        // Tapping row 1 made that document current before the purchase screen opened.
        assertEquals("Retirement Planning", app.getDocument().getShortTitle());
        assertSame(library(), app.getReturnActivity());
        assertTrue(accountScreen().getIntent().getBooleanExtra(InAppPurchaseActivity.EXTRA_ACCOUNT, false));
    }

    @Test
    public void purchaseScreenOffersBuyingAfterLoadingProducts() {
        // Clears product data left in the singleton, so the product id checked below must come
        // from the products this screen loads.
        PurchaseManager.getInstance().setDocumentData(null);
        InAppPurchaseActivity screen = purchaseScreen(0);
        assertEquals("Budgeting Basics", text(screen, R.id.short_title));
        assertTrue(shown(screen, R.id.subscribe_button) && shown(screen, R.id.buy_button) && shown(screen, R.id.login_button));
        assertFalse(shown(screen, R.id.restore_button) || shown(screen, R.id.create_account_button));
        assertTrue(text(screen, R.id.contact_us_view).endsWith("Contact us"));
        assertEquals("issue_1", PurchaseManager.getInstance().getProductId(app.getDocument(), "single_issue"));
        // The third document offers no subscription button.
        assertFalse(shown(purchaseScreen(2), R.id.subscribe_button));
    }

    @Test
    public void accountScreenCreatesAccountWithoutAccess() {
        InAppPurchaseActivity screen = accountScreen();
        assertTrue(shown(screen, R.id.restore_button) && shown(screen, R.id.create_account_button));
        assertFalse(shown(screen, R.id.subscribe_button) || shown(screen, R.id.buy_button));
        // A random address makes a new account on each run; without access the no-access screen
        // opens and the account screen finishes.
        enter(screen, UUID.randomUUID() + "@example.com", R.id.create_account_button);
        startNext(NoAccessDialog.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginWithAccessLeavesForTheLibraryWhichOpensTheDocument() {
        InAppPurchaseActivity screen = purchaseScreen(0);
        // Stops the library as if the purchase screen covered it, so the restart below runs
        // onStart and reloads the collection.
        library.pause().stop();
        enter(screen, "reader@example.com", R.id.login_button);
        assertEquals("Logged in", toastTitle());
        assertTrue(screen.isFinishing());
        // The login must reach the "login" preferences, not only memory.
        assertEquals("1", app.getSharedPreferences("login", 0).getString("subscriberId", null));
        library.restart();
        settle();
        // The purchase screen was opened for a document, so the reloaded collection, which now
        // grants access, opens the reader by itself; tapping row 1 afterwards opens the reader
        // directly.
        startNext(ReplicaActivity.class);
        documents().performItemClick(null, 1, 0);
        startNext(ReplicaActivity.class);
    }

    @Test
    public void invalidEmailSendsNothingAndUnknownSubscriberMaySubscribe() {
        InAppPurchaseActivity screen = purchaseScreen(0);
        enter(screen, "not an e-mail", R.id.login_button);
        // An invalid address only brings up a toast, and no e-mail is stored.
        assertEquals("Enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertNull(app.getEmail());

        enter(screen, "nobody@example.com", R.id.login_button);
        // An unknown address gets a dialog naming it; with Play set to pay, the dialog's positive
        // button subscribes and grants access.
        assertTrue(dialogMessage().contains("nobody@example.com"));
        PlayBilling.setPaid(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getDocument().hasAccess());
    }

    @Test
    public void deviceLimitDialogHelpOpensManageAccount() {
        String email = UUID.randomUUID() + "@example.com";
        // An account is created on one device and logged into on a second; a login from a third is
        // refused with a device-limit dialog whose negative button opens the manage-account page.
        enter(accountScreen(), email, R.id.create_account_button);
        newDevice();
        enter(purchaseScreen(0), email, R.id.login_button);
        newDevice();
        InAppPurchaseActivity screen = purchaseScreen(0);
        enter(screen, email, R.id.login_button);
        assertTrue(dialogMessage().contains("too many devices"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://localhost:8765/account", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void savedLoginAuthenticatesThenLoadsStatus() {
        app.setLoggedIn(true);
        app.setSubscriberId("unknown");
        // A saved login with an unknown subscriber id leaves the purchase screen open; with id 1,
        // row 2 reaches the no-access screen, and with no current document the account screen
        // finishes.
        assertFalse(purchaseScreen(0).isFinishing());
        app.setSubscriberId("1");
        purchaseScreen(2);
        startNext(NoAccessDialog.class);
        app.setDocument(null);
        assertTrue(accountScreen().isFinishing());
    }

    @Test
    public void previewOpensTheReader() {
        click(purchaseScreen(1), R.id.preview_button);
        // The preview button starts the reader.
        startNext(ReplicaActivity.class);
    }

    @Test
    public void backRestoresThePreviousDocument() {
        InAppPurchaseActivity screen = purchaseScreen(0);
        DocumentMetadata previous = app.getDocuments().get(2);
        app.setPreviousDocument(previous);
        // Back restores the previous document, clears the return screen and finishes the purchase
        // screen.
        screen.onBackPressed();
        assertSame(previous, app.getDocument());
        assertNull(app.getReturnActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void subscribeAndBuyOnGooglePlay() {
        InAppPurchaseActivity screen = purchaseScreen(0);
        click(screen, R.id.subscribe_button);
        // Without payment, a subscribe tap shows no toast and grants no access.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(app.getDocument().hasAccess());

        PlayBilling.setPaid(true);
        // A return screen is set so the test can check that a paid subscription clears it.
        app.setReturnActivity(Robolectric.buildActivity(ReplicaActivity.class).get());
        click(screen, R.id.subscribe_button);
        assertEquals("Thank you", toastTitle());
        assertTrue(app.getDocument().hasAccess());
        assertNull(app.getReturnActivity());

        // Buying the third document also grants access.
        click(purchaseScreen(2), R.id.buy_button);
        assertTrue(app.getDocument().hasAccess());
    }

    @Test
    public void buyThenSubscribeOnAmazon() {
        // With the Amazon manufacturer, purchases go through PurchasingManager instead of Play.
        ShadowBuild.setManufacturer("Amazon");
        InAppPurchaseActivity screen = purchaseScreen(0);
        click(screen, R.id.buy_button);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(app.getDocument().hasAccess());

        PurchasingManager.setPaid(true);
        click(screen, R.id.buy_button);
        // Exactly one toast appears across both taps, and the paid purchase starts no screen.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(app.getDocument().hasAccess());
        assertNull(shadowOf(app).getNextStartedActivity());
        click(screen, R.id.subscribe_button);
        // The first subscribe tap after the purchase starts the reader, and a second tap starts
        // nothing.
        startNext(ReplicaActivity.class);
        click(screen, R.id.subscribe_button);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void restoreSendsOwnedPurchasesAndCancelCloses() {
        PlayBilling.setPaid(true);
        // A purchase owned before the account screen opens is what restore must send.
        PlayBilling.purchase("issue_1", "inapp", "earlier");
        InAppPurchaseActivity screen = accountScreen();
        click(screen, R.id.restore_button);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(app.getDocument().hasAccess());

        // Clicked without settle, so the restore dialog is still showing when it is cancelled.
        screen.findViewById(R.id.restore_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the restore dialog closes the account screen.
        assertTrue(screen.isFinishing());
    }
}
