/*
 * Robolectric tests that start MainActivity and drive the subscription dialog it shows. They cover
 * the prices and device details it reads, D-pad movement over its three items, opening payment
 * dialogs, the login path into the host, refusal of a host without the login interface, and the
 * PayPal result handler. Each test launches its own activity, and key presses and clicks are
 * followed by idling the main looper so posted work has run before the asserts.
 */
package org.lorletia.avs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorletia.avs.fragment.PremiumIptvFragment;
import org.lorletia.avs.fragment.payment.PaymentDialogFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by launch so tests can reach the activity's fragment manager.
     */
    private MainActivity activity;

    /**
     * setupActivity runs the activity through onCreate to resume, where the dialog is shown under
     * tag "premium"; idling lets that transaction complete so findFragmentByTag finds it.
     */
    private PremiumIptvFragment launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        return (PremiumIptvFragment) activity.getSupportFragmentManager().findFragmentByTag("premium");
    }

    /**
     * Sends a full press, down then up, then idles so a dismiss or a new fragment it triggers has
     * happened before the caller asserts.
     */
    private static void press(Dialog dialog, int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Asserts that item 1, 2 or 3 alone shows its selected image. */
    private static void assertHighlighted(Dialog dialog, int item) {
        // Each row pairs an item's normal view with its selected view, in order monthly, yearly,
        // login; for item 2, row index 1 must show its selected view while rows 0 and 2 show their
        // normal ones.
        int[][] views = {{R.id.img_pay_month1, R.id.img_pay_month1_selected},
                {R.id.img_pay_month12, R.id.img_pay_month12_selected}, {R.id.btn_login, R.id.btn_login_selected}};
        for (int i = 0; i < 3; i++) {
            boolean selected = i + 1 == item;
            assertEquals(selected ? View.GONE : View.VISIBLE, dialog.findViewById(views[i][0]).getVisibility());
            assertEquals(selected ? View.VISIBLE : View.GONE, dialog.findViewById(views[i][1]).getVisibility());
        }
    }

    @Test
    public void opensTheDialogWithBothPlansAndTheTelephonyDeviceId() {
        // Seeds both a telephony device id and ANDROID_ID, so the assert on deviceid shows the
        // telephony id is preferred when both exist.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // commit writes synchronously, so the preferences exist before launch reads them.
        context.getSharedPreferences("MyPrefsFile13", Context.MODE_PRIVATE).edit()
                .putString("MacAddress", "00:11:22:33:44:55").putString("Email", "a@b.c").commit();

        PremiumIptvFragment fragment = launch();
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // Both price labels are filled in when the dialog is created, before any plan is chosen.
        assertEquals("Only: $15.00", text(dialog, R.id.txt_month1_price));
        assertEquals("Only: $125.00", text(dialog, R.id.txt_month12_price));
        assertEquals(View.VISIBLE, fragment.btn_login.getVisibility());
        assertEquals("imei-1", fragment.deviceid);
        assertEquals("00:11:22:33:44:55", fragment.MacAddress);
        assertEquals("a@b.c", fragment.email);
    }

    @Test
    public void fallsBackToAndroidIdAndEmptyPreferences() {
        // Only ANDROID_ID is set here: the device id falls back to it, and missing preference keys
        // read as empty strings rather than null.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "android-1");
        PremiumIptvFragment fragment = launch();
        assertEquals("android-1", fragment.deviceid);
        assertEquals("", fragment.MacAddress);
        assertEquals("", fragment.email);
    }

    @Test
    public void dpadMovesTheHighlightWithinItsStopsAndBackStillCloses() {
        PremiumIptvFragment fragment = launch();
        Dialog dialog = fragment.getDialog();

        // The first event, even a release, only highlights item 1.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, fragment.mCurrentItem);
        assertHighlighted(dialog, 1);

        // Left and up at item 1 stay at 1, up at item 2 stays at 2, and two downs from item 2 end
        // at item 3; up from 3 returns to 2 and left from 2 returns to 1.
        press(dialog, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, fragment.mCurrentItem);
        press(dialog, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, fragment.mCurrentItem);
        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertHighlighted(dialog, 2);
        press(dialog, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(2, fragment.mCurrentItem);
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(3, fragment.mCurrentItem);
        assertHighlighted(dialog, 3);
        press(dialog, KeyEvent.KEYCODE_DPAD_UP);
        assertHighlighted(dialog, 2);
        press(dialog, KeyEvent.KEYCODE_DPAD_LEFT);
        assertHighlighted(dialog, 1);

        // Back still dismisses the dialog, even though it handles D-pad keys itself.
        press(dialog, KeyEvent.KEYCODE_BACK);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void choosingAPlanOpensOnePaymentDialogOnTheBackStack() {
        PremiumIptvFragment fragment = launch();
        FragmentManager fm = activity.getSupportFragmentManager();
        // A tap on the monthly layout both highlights item 1 and opens the payment dialog, which
        // is added to the back stack and is not cancelable.
        fragment.mLayout30.performClick();
        ShadowLooper.idleMainLooper();
        assertHighlighted(fragment.getDialog(), 1);
        PaymentDialogFragment first = (PaymentDialogFragment) fm.findFragmentByTag("dialog_payment");
        assertFalse(first.isCancelable());
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals("Only: $15.00", text(first.getDialog(), R.id.txt_price));

        // Enter on the highlighted yearly plan replaces the monthly payment dialog.
        Dialog dialog = fragment.getDialog();
        // Right moves the highlight to the yearly plan, and enter opens a new payment dialog under
        // the same tag, removing the monthly one.
        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(dialog, KeyEvent.KEYCODE_ENTER);
        assertHighlighted(dialog, 2);
        PaymentDialogFragment second = (PaymentDialogFragment) fm.findFragmentByTag("dialog_payment");
        assertNotSame(first, second);
        assertFalse(first.isAdded());
        assertEquals("Only: $125.00", text(second.getDialog(), R.id.txt_price));
        assertTrue(second.getDialog().isShowing());
    }

    @Test
    public void loginByTapClosesTheDialogThenCallsTheHost() {
        PremiumIptvFragment fragment = launch();
        Dialog dialog = fragment.getDialog();
        // A tap on login sets item 3, dismisses the dialog and calls the host's login, whose toast
        // shows the call reached MainActivity.
        fragment.btn_login.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, fragment.mCurrentItem);
        assertFalse(dialog.isShowing());
        assertEquals("Login requested", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginByEnterClearsTheTapListenerFirst() {
        PremiumIptvFragment fragment = launch();
        Dialog dialog = fragment.getDialog();
        // The first down only highlights item 1, so three downs end on the login item.
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertHighlighted(dialog, 3);
        // The enter path removes the login button's click listener, besides dismissing and calling
        // the host.
        assertFalse(fragment.btn_login.hasOnClickListeners());
        assertFalse(dialog.isShowing());
        assertEquals("Login requested", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostWithoutLoginListenerIsRefused() {
        // A plain FragmentActivity does not implement IPTV_Login; commitNow attaches the fragment
        // synchronously so the "Listener Error" exception is thrown inside the try.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        DialogFragment fragment = new PremiumIptvFragment();
        try {
            host.getSupportFragmentManager().beginTransaction().add(fragment, "premium").commitNow();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Listener Error", e.getMessage());
        }
    }

    @Test
    public void payPalConfirmationShowsSuccessAndNoConfirmationShowsNothing() throws Exception {
        PremiumIptvFragment fragment = launch();
        // Result code 0 is Activity.RESULT_CANCELED; with no confirmation extra, no alert is
        // shown.
        fragment.onActivityResult(100, 0, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // PaymentConfirmation has no public constructor, so reflection builds one with null
        // payment and proof; with RESULT_OK (-1) its presence in the extra is enough for the
        // success alert.
        Constructor<PaymentConfirmation> constructor = PaymentConfirmation.class.getDeclaredConstructor(
                String.class, PayPalPayment.class, ProofOfPayment.class);
        constructor.setAccessible(true);
        Intent data = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                constructor.newInstance("mock", null, null));
        fragment.onActivityResult(100, -1, data);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment success - Please wait up to 24 hours", shadowOf(alert).getMessage().toString());
        // The positive button dismisses the alert after the looper runs.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(alert.isShowing());
    }
}
