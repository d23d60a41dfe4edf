package org.lorletia.avs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import org.lorletia.avs.fragment.PremiumIptvFragment;
import org.lorletia.avs.interfaces.IPTV_Login;

/**
 * Launcher activity: shows the subscription dialog. login() is a stand-in for the app's sign-in,
 * which is not part of this code: it only shows that login was asked for.
 */
public class MainActivity extends FragmentActivity implements IPTV_Login {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            new PremiumIptvFragment().show(getSupportFragmentManager(), "premium");
        }
    }

    @Override
    public void login() {
        Toast.makeText(this, R.string.login_requested, Toast.LENGTH_SHORT).show();
    }
}
