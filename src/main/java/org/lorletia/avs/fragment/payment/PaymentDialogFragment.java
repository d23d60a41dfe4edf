package org.lorletia.avs.fragment.payment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.lorletia.avs.R;

/**
 * Card payment dialog for the plan chosen in PremiumIptvFragment, which hands it both plan layouts
 * and the plan's price label.
 */
public class PaymentDialogFragment extends DialogFragment {

    public RelativeLayout mLayout30, mLayout365;
    public String strValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_payment);

        ((TextView) dialog.findViewById(R.id.txt_price)).setText(strValue);

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }
}
