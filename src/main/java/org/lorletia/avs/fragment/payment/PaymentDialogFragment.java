/*
 * Builds a title-less card form that shows the plan price, and on Pay checks that card number,
 * expiry and CVC are all filled before asking CardBilling to charge that price. A decline leaves
 * the dialog open with a status message. A success shows a confirmation alert, hides the two plan
 * layouts of the subscription dialog and dismisses this dialog. The caller must set the public
 * fields before the dialog is shown, since onCreateDialog reads strValue and onPay dereferences
 * both layouts.
 */
package org.lorletia.avs.fragment.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.lorletia.avs.R;
import org.lorletia.avs.billing.CardBilling;

/**
 * Card payment dialog for the plan chosen in PremiumIptvFragment, which hands it both plan layouts
 * and the plan's price label. Once paid, both plan layouts are hidden, as premium is bought.
 */
public class PaymentDialogFragment extends DialogFragment {

    /**
     * These layouts belong to the subscription dialog; this fragment only changes their
     * visibility, and only after a successful charge.
     */
    public RelativeLayout mLayout30, mLayout365;
    /**
     * Price label, shown in txt_price and passed unchanged to CardBilling.charge as the amount.
     */
    public String strValue;

    /**
     * Looked up once in onCreateDialog and read by onPay, so onPay depends on the dialog having
     * been created first.
     */
    private EditText edt_card_number, edt_expiry, edt_cvc;
    private TextView txt_status;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view must be set before the findViewById calls below, which search it.
        dialog.setContentView(R.layout.dialog_payment);

        ((TextView) dialog.findViewById(R.id.txt_price)).setText(strValue);
        edt_card_number = dialog.findViewById(R.id.edt_card_number);
        edt_expiry = dialog.findViewById(R.id.edt_expiry);
        edt_cvc = dialog.findViewById(R.id.edt_cvc);
        txt_status = dialog.findViewById(R.id.txt_status);

        dialog.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPay();
            }
        });

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

    /** Each empty field shows an error and nothing is charged. */
    private void onPay() {

        // The loop checks every field rather than stopping at the first empty one, so all empty
        // fields get their error at once; with only expiry empty, only expiry is marked.
        boolean filled = true;
        for (EditText field : new EditText[]{edt_card_number, edt_expiry, edt_cvc}) {
            if (TextUtils.isEmpty(field.getText())) {
                field.setError(getString(R.string.required));
                filled = false;
            }
        }
        if (!filled) {
            return;
        }

        // Reached only when all three fields are non-empty; their format is not checked here, so
        // CardBilling gets the raw text.
        if (!CardBilling.charge(edt_card_number.getText().toString(), edt_expiry.getText().toString(),
                edt_cvc.getText().toString(), strValue)) {
            txt_status.setText(R.string.declined);
            return;
        }

        new AlertDialog.Builder(getActivity()).setMessage("Payment success - Please wait up to 24 hours")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
        // The layouts are hidden only on the success path, after the alert is built, so a decline
        // or an empty field leaves both plans visible.
        mLayout30.setVisibility(View.GONE);
        mLayout365.setVisibility(View.GONE);
        dismiss();
    }
}
