/*
 * Robolectric tests of the card payment dialog reached by tapping the monthly plan: a default
 * decline, empty-field validation, a successful charge and cancel. CardBilling's static paying
 * flag decides every charge outcome, so tests that need a success set it, and unpaid resets it
 * after each test because static state would otherwise carry into later tests in the same process.
 */
package org.lorletia.avs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorletia.avs.billing.CardBilling;
import org.lorletia.avs.fragment.PremiumIptvFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PaymentDialogFragmentTest {

    /**
     * Set by open and read by the asserts after payWith returns.
     */
    private FragmentManager fm;
    private PremiumIptvFragment premium;

    @After
    public void unpaid() {
        // Resetting here keeps a paying test from turning a later test's expected decline into a
        // success.
        CardBilling.setPaying(false);
    }

    /** Starts the app and taps the monthly plan, which opens the payment dialog. */
    private Dialog open() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        fm = activity.getSupportFragmentManager();
        premium = (PremiumIptvFragment) fm.findFragmentByTag("premium");
        // The tap adds the payment dialog under "dialog_payment"; idling completes that
        // transaction before the lookup.
        premium.mLayout30.performClick();
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) fm.findFragmentByTag("dialog_payment")).getDialog();
    }

    private Dialog payWith(String cardNumber, String expiry, String cvc) {
        Dialog dialog = open();
        field(dialog, R.id.edt_card_number).setText(cardNumber);
        field(dialog, R.id.edt_expiry).setText(expiry);
        field(dialog, R.id.edt_cvc).setText(cvc);
        // The fields are filled before the click, because onPay reads them at once; idling then
        // lets any alert or dismiss take effect.
        dialog.findViewById(R.id.btn_pay).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static EditText field(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void cardPaymentIsDeclinedByDefaultAndTheDialogStays() {
        // The flag is false here, so the charge is declined: the status text is set, the dialog
        // stays and no alert is built.
        Dialog dialog = payWith("4242424242424242", "12/30", "123");
        assertEquals("Payment declined", ((TextView) dialog.findViewById(R.id.txt_status)).getText().toString());
        assertTrue(dialog.isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anEmptyFieldShowsAnErrorAndNothingIsCharged() {
        CardBilling.setPaying(true);
        // Only expiry is empty, so only it gets the error, and the early return leaves the plans
        // visible even though a charge would succeed.
        Dialog dialog = payWith("4242424242424242", "", "123");
        assertEquals("Required", field(dialog, R.id.edt_expiry).getError().toString());
        assertNull(field(dialog, R.id.edt_card_number).getError());
        assertNull(field(dialog, R.id.edt_cvc).getError());
        assertTrue(dialog.isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, premium.mLayout30.getVisibility());
    }

    @Test
    public void paidShowsSuccessHidesBothPlansAndCloses() {
        CardBilling.setPaying(true);
        Dialog dialog = payWith("4242424242424242", "12/30", "123");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment success - Please wait up to 24 hours", shadowOf(alert).getMessage().toString());
        // These are the premium fragment's own layouts, so hiding them in the payment dialog shows
        // the two fragments share the same views.
        assertEquals(View.GONE, premium.mLayout30.getVisibility());
        assertEquals(View.GONE, premium.mLayout365.getVisibility());
        assertFalse(dialog.isShowing());
        assertNull(fm.findFragmentByTag("dialog_payment"));
    }

    @Test
    public void cancelReturnsToTheSubscriptionDialog() {
        Dialog dialog = open();
        dialog.findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Cancel pops the payment dialog's back stack entry, leaving the subscription dialog
        // showing.
        assertEquals(0, fm.getBackStackEntryCount());
        assertTrue(premium.getDialog().isShowing());
    }
}
