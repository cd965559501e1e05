// Replaces org.sufficientlysecure.donations.DonationsFragment (library not served by any
// registry). Billing stand-in: it lists the Google catalog values with a donate button, but no
// billing service is available here, so every donation ends unpaid with a message. Nothing in it
// can mark a donation as paid.
package org.sufficientlysecure.donations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ch.renvilia.idbrowser.R;

public class DonationsFragment extends Fragment {
    private static final String ARG_GOOGLE_ENABLED = "googleEnabled";
    private static final String ARG_GOOGLE_CATALOG_VALUES = "googleCatalogValues";

    /**
     * Factory under the name Java callers use.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Only the Google Play values are shown; the debug flag, the key, the product IDs and
         * the PayPal/other payment settings have no use without a billing service.
         */
        public static DonationsFragment newInstance(boolean debug, boolean googleEnabled, String googlePubkey,
                                                    String[] googleCatalog, String[] googleCatalogValues,
                                                    boolean paypalEnabled, String paypalUser, String paypalCurrencyCode,
                                                    String paypalItemName, boolean otherEnabled, String otherUrl) {
            Bundle args = new Bundle();
            args.putBoolean(ARG_GOOGLE_ENABLED, googleEnabled);
            args.putStringArray(ARG_GOOGLE_CATALOG_VALUES, googleCatalogValues);
            DonationsFragment fragment = new DonationsFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView status = new TextView(getContext());
        status.setText(R.string.libs_donations_description);
        layout.addView(status);
        Bundle args = getArguments();
        if (args != null && args.getBoolean(ARG_GOOGLE_ENABLED) && args.getStringArray(ARG_GOOGLE_CATALOG_VALUES) != null) {
            Spinner values = new Spinner(getContext());
            values.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item,
                    args.getStringArray(ARG_GOOGLE_CATALOG_VALUES)));
            layout.addView(values);
            Button donate = new Button(getContext());
            donate.setText(R.string.libs_donations_button);
            donate.setOnClickListener(v -> {
                // No billing service answers here: the purchase does not happen.
                status.setText(R.string.libs_donations_unpaid);
                Toast.makeText(getContext(), R.string.libs_donations_unpaid, Toast.LENGTH_LONG).show();
            });
            layout.addView(donate);
        }
        return layout;
    }
}
