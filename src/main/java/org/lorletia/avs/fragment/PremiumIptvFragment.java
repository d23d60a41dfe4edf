/*
 * Shows a title-less dialog offering two premium plans, one month and twelve months, plus a
 * sign-in button, usable by touch or by D-pad and Enter. The selection is kept in mCurrentItem,
 * which the click handlers, the dialog key listener and setHighlight all share. runSelectedAction
 * turns a selection into its action. Choosing a plan goes through dialogForPayment to open a
 * payment dialog, while sign-in dismisses this dialog and calls the host's IPTV_Login. onAttach
 * requires the host to implement that interface, and a PayPal checkout result returns through
 * onActivityResult under request code 100.
 */
package org.lorletia.avs.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.lorletia.avs.R;
import org.lorletia.avs.fragment.payment.PaymentDialogFragment;
import org.lorletia.avs.interfaces.IPTV_Login;

public class PremiumIptvFragment extends DialogFragment {

    /**
     * Request code that tags the PayPal checkout activity; onActivityResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_CODE_PAYMENT = 100;
    /**
     * Static, so a configuration built by one dialog instance stays on the class for later
     * instances.
     */
    private static PayPalConfiguration config;

    public ProgressDialog pg;
    public RelativeLayout mLayout30, mLayout365;
    public ImageButton btn_login, btn_login_selected;

    /**
     * Holds the last payment built in a PayPal branch of dialogForPayment; each new choice
     * replaces it.
     */
    PayPalPayment thingToBuy;
    public String email;
    /**
     * Set in onCreateDialog to the telephony device id when that is non-null, otherwise to the
     * ANDROID_ID setting.
     */
    public String deviceid;
    public String MacAddress;
    private TextView txt_pay_month1_price;
    private TextView txt_pay_month12_price;

    private ImageView img_pay_month1, img_pay_month1_selected;
    private ImageView img_pay_month12, img_pay_month12_selected;

    /**
     * The host activity, cast in onAttach; onSignin calls login() on it after dismissing.
     */
    private IPTV_Login loginListener;

    /**
     * Selected target: 0 means nothing yet, 1 the one-month plan, 2 the twelve-month plan and 3
     * the sign-in button.
     */
    public int mCurrentItem =0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog from the superclass is discarded; a new Dialog with the fragment_premium_iptv
        // layout is built and returned, so every view lookup below is done on it.
        super.onCreateDialog(savedInstanceState);
        pg = new ProgressDialog(getActivity());

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_premium_iptv);

        mLayout30 = dialog.findViewById(R.id.re_lay_pay_month1);
        mLayout365 = dialog.findViewById(R.id.re_lay_pay_month12);
        btn_login = dialog.findViewById(R.id.btn_login);
        btn_login_selected = dialog.findViewById(R.id.btn_login_selected);

        // Keeps the button out of D-pad focus, so keyboard selection is tracked through
        // mCurrentItem and shown by setHighlight instead.
        btn_login.setFocusable(false);

        img_pay_month1 = dialog.findViewById(R.id.img_pay_month1);
        img_pay_month1_selected = dialog.findViewById(R.id.img_pay_month1_selected);
        img_pay_month12 = dialog.findViewById(R.id.img_pay_month12);
        img_pay_month12_selected = dialog.findViewById(R.id.img_pay_month12_selected);

        txt_pay_month1_price = dialog.findViewById(R.id.txt_month1_price);
        txt_pay_month12_price = dialog.findViewById(R.id.txt_month12_price);

        // These labels must match the str_price_label strings passed by onPayment30 and
        // onPayment365, which the payment dialog shows.
        txt_pay_month1_price.setText("Only: "+ "$15.00");
        txt_pay_month12_price.setText("Only: "+ "$125.00");


        // PayPal is only configured when a client id is set; it is empty here
        if (!"".isEmpty()){
            config = new PayPalConfiguration()
                    .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                    .clientId("")
                    .merchantName(getActivity().getResources().getString(R.string.app_name___));

            // Starts PayPalService with the configuration in its extras, so later PaymentActivity
            // launches can use it.
            Intent intent = new Intent(getActivity(), PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            getActivity().startService(intent);
        }

        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // getDeviceId is queried twice, once for the null check and once for the value; a null
        // result falls back to ANDROID_ID.
        if(telephonyManager.getDeviceId()!=null){
            deviceid=telephonyManager.getDeviceId();
            Log.d("telephonedeviceid", deviceid);
        }else {
            deviceid=android_id;
        }

        mLayout30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayment30();
            }
        });

        mLayout365.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayment365();
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignin();
            }
        });

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // The first key event of any kind, down or up, only moves the selection from 0 to
                // the one-month plan and is not otherwise handled, so a first Enter press buys
                // nothing.
                if(mCurrentItem==0){
                    mCurrentItem++;
                    setHighlight(mCurrentItem);
                }else {

                    // Only ACTION_DOWN is handled, so each press acts once instead of again on key
                    // up.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        switch (event.getKeyCode()) {

                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                // At the sign-in target the button's click listener is removed
                                // before signing in, so a touch on it no longer calls onSignin.
                                if (mCurrentItem == 3) {
                                    btn_login.setOnClickListener(null);
                                }
                                runSelectedAction(mCurrentItem);
                                break;
                            // Right and Down both step forward and stop at 3, while Left steps
                            // back and stops at 1. Example: from 1, Down gives 2, Down gives 3,
                            // and a third Down stays at 3.
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (mCurrentItem < 3) {
                                    mCurrentItem++;
                                    setHighlight(mCurrentItem);
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                if (mCurrentItem > 1) {
                                    mCurrentItem--;
                                    setHighlight(mCurrentItem);
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                if (mCurrentItem < 3) {
                                    mCurrentItem++;
                                    setHighlight(mCurrentItem);
                                }
                                break;
                            // Up only moves from the sign-in button back to 2. Example: at 3, Up
                            // gives 2, and another Up stays at 2 because 2 is not greater than 2.
                            case KeyEvent.KEYCODE_DPAD_UP:
                                if (mCurrentItem > 2) {
                                    mCurrentItem--;
                                    setHighlight(mCurrentItem);
                                }
                                break;

                        }
                    }

                }
                // Returning false leaves every key, Back included, to the dialog's default
                // handling.
                return false;
            }
        });

        // MacAddress and Email are read from the private preferences file MyPrefsFile13; a missing
        // key yields an empty string.
        SharedPreferences pref = getActivity().getSharedPreferences("MyPrefsFile13", Context.MODE_PRIVATE);
        MacAddress  = pref.getString("MacAddress",""); // getting String
        email = pref.getString("Email",""); // getting String

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a non-null confirmation extra leads to the success alert. The result code is not
        // consulted, and other request codes show nothing.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null){

                new AlertDialog.Builder(getActivity()).setMessage("Payment success - Please wait up to 24 hours")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }

        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement IPTV_Login throws at once, so loginListener
        // is set whenever the fragment is attached.
        if (context instanceof IPTV_Login) {
            loginListener = (IPTV_Login) context;
        } else {
            throw new RuntimeException("Listener Error");
        }

    }

    /**
     * Shared by the one-month layout's touch handler and Enter on target 1; it marks that plan
     * selected, then opens payment for 15.00 USD.
     */
    public void onPayment30() {

        mCurrentItem = 1;
        setHighlight(mCurrentItem);
        dialogForPayment("15.00", "USD", "Premium for 1 Month", "Only: "+ "$15.00");

    }

    public void onPayment365() {

        mCurrentItem = 2;
        setHighlight(mCurrentItem);
        dialogForPayment("125.00", "USD", "Premium for 12 Month", "Only: "+
                "$125.00");

    }


    /**
     * Order matters: the highlight is set, the dialog is dismissed, and then the host's login()
     * runs.
     */
    public void onSignin() {

        mCurrentItem = 3;
        setHighlight(mCurrentItem);
        this.dismiss();

        loginListener.login();

    }

    /**
     * Maps a selection to its action; 0 or any value outside 1 to 3 does nothing.
     */
    public void runSelectedAction(int id) {

        switch (id){

            case 1:
                onPayment30();
                break;
            case 2:
                onPayment365();
                break;
            case 3:
                onSignin();
                break;
        }
    }

    // The payment method is fixed to "stripe"; the other branches are kept for "paypal" and "both"
    private void dialogForPayment(final String str_price, final String str_currency,final String str_description, final String str_price_label){

        // Only the price label reaches the card dialog; str_price, str_currency and
        // str_description are used just to build the PayPal payment.
        if ("stripe".equals("stripe")) {

            //Stripe
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Any existing "dialog_payment" fragment is removed in the same transaction that shows
            // the new one, and show() commits that transaction.
            Fragment prev = getFragmentManager().findFragmentByTag("dialog_payment");
            if (prev != null) {
                ft.remove(prev);
            }
            // The back stack entry lets Back reverse this transaction, which removes the payment
            // dialog and restores any one it replaced.
            ft.addToBackStack(null);
            PaymentDialogFragment mPaymentFragment = new PaymentDialogFragment();
            // The payment fragment receives this dialog's two plan layouts and the price label
            // through public fields, set before show.
            mPaymentFragment.mLayout365 = mLayout365;
            mPaymentFragment.mLayout30 = mLayout30;
            mPaymentFragment.strValue = str_price_label;
            // Non-cancelable, so neither Back nor a touch outside closes the payment dialog.
            mPaymentFragment.setCancelable(false);
            mPaymentFragment.show(ft, "dialog_payment");

        }else  if ("stripe".equals("paypal")) {

            //Paypal
            FragmentTransaction ft2 = getFragmentManager().beginTransaction();
            Fragment prev2 = getFragmentManager().findFragmentByTag("dialog_payment");
            if (prev2 != null) {
                // Here the old dialog is removed with its own commit, since no new fragment is
                // shown in this transaction.
                ft2.remove(prev2).commit();
            }

            thingToBuy = new PayPalPayment(new BigDecimal(str_price), str_currency, str_description, PayPalPayment.PAYMENT_INTENT_SALE);
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
            // Launched through the activity, so the result is delivered to the activity's
            // onActivityResult.
            getActivity().startActivityForResult(intent, REQUEST_CODE_PAYMENT);

        }else if ("stripe".equals("both")){

            // Because setCancelable(false) is applied, the user must press one of the two buttons
            // to close this choice.
            new AlertDialog.Builder(getActivity()).setMessage("Please select a method of payment")
                    .setNegativeButton("Pay with PayPal", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            FragmentTransaction ft2 = getFragmentManager().beginTransaction();
                            Fragment prev2 = getFragmentManager().findFragmentByTag("dialog_payment");
                            if (prev2 != null) {
                                ft2.remove(prev2).commit();
                            }

                            thingToBuy = new PayPalPayment(new BigDecimal(str_price), str_currency, str_description, PayPalPayment.PAYMENT_INTENT_SALE);
                            Intent intent = new Intent(getActivity(), PaymentActivity.class);
                            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
                            // Launched through the fragment, so the result comes back to this
                            // class's onActivityResult under REQUEST_CODE_PAYMENT.
                            startActivityForResult(intent, REQUEST_CODE_PAYMENT);

                        }
                    })
                    .setPositiveButton("Pay with Card", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            if (!"YOUR_STRIPE_PUBLISHABLE_KEY".isEmpty()){

                                //Stripe
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                Fragment prev = getFragmentManager().findFragmentByTag("dialog_payment");
                                if (prev != null) {
                                    ft.remove(prev);
                                }
                                ft.addToBackStack(null);
                                PaymentDialogFragment mPaymentFragment = new PaymentDialogFragment();
                                mPaymentFragment.mLayout365 = mLayout365;
                                mPaymentFragment.mLayout30 = mLayout30;
                                mPaymentFragment.strValue = str_price_label;
                                mPaymentFragment.setCancelable(false);
                                mPaymentFragment.show(ft, "dialog_payment");
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        }



    }

    /**
     * Each target has a plain and a selected view; the chosen id shows its selected view and the
     * other two their plain ones. Example: id 2 hides img_pay_month12, shows
     * img_pay_month12_selected, and restores the plain month-one and login views. Values outside 1
     * to 3 change nothing.
     */
    public void setHighlight(int id) {

        switch (id) {
            case 1:
                img_pay_month1.setVisibility(View.GONE);
                img_pay_month1_selected.setVisibility(View.VISIBLE);

                img_pay_month12.setVisibility(View.VISIBLE);
                img_pay_month12_selected.setVisibility(View.GONE);

                btn_login.setVisibility(View.VISIBLE);
                btn_login_selected.setVisibility(View.GONE);

                break;
            case 2:
                img_pay_month1.setVisibility(View.VISIBLE);
                img_pay_month1_selected.setVisibility(View.GONE);

                img_pay_month12.setVisibility(View.GONE);
                img_pay_month12_selected.setVisibility(View.VISIBLE);

                btn_login.setVisibility(View.VISIBLE);
                btn_login_selected.setVisibility(View.GONE);
                break;
            case 3:
                img_pay_month1.setVisibility(View.VISIBLE);
                img_pay_month1_selected.setVisibility(View.GONE);

                img_pay_month12.setVisibility(View.VISIBLE);
                img_pay_month12_selected.setVisibility(View.GONE);

                btn_login.setVisibility(View.GONE);
                btn_login_selected.setVisibility(View.VISIBLE);
                break;
        }
    }

}
