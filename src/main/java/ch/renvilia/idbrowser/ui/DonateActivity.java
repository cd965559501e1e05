/*
 * Shows the donations library's fragment inside this activity's container, set up for Google Play
 * in-app donations only with the other payment options turned off. GOOGLE_CATALOG lists the
 * product ids offered, and the resource array donation_google_catalog_values supplies one value
 * for each of them.
 */
package ch.renvilia.idbrowser.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.renvilia.idbrowser.R;

import org.sufficientlysecure.donations.DonationsFragment;

public class DonateActivity extends FragmentActivity {

	private static final String GOOGLE_PUBKEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	/**
	 * Each id pairs with the entry at the same index in donation_google_catalog_values, so both
	 * must keep the same order and length.
	 */
	private static final String[] GOOGLE_CATALOG = new String[]{"idbrowser.donation.1","idbrowser.donation.2","idbrowser.donation.3","idbrowser.donation.5","idbrowser.donation.10","idbrowser.donation.20"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.donations_activity);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		DonationsFragment donationsFragment = DonationsFragment.Companion.newInstance(
				 // debug? (should be false in production)
				false,
				 // Google Play support?
				true,
				 // Google Play public key
				GOOGLE_PUBKEY,
				 // Google Play catalog
				GOOGLE_CATALOG,
				 // Google Play catalog values, maps to the catalog parameter
				getResources().getStringArray(R.array.donation_google_catalog_values),
				// PayPal support?
				false,
				null,
				null,
				null,
				false,
				null
		);
		// Uses replace, so anything already in the container is removed. This also runs again when
		// the activity is recreated, so a restored fragment is swapped for a fresh one under the
		// same tag.
		transaction.replace(R.id.donations_activity_container, donationsFragment, "donationsFragment");

		transaction.commit();
	}
}
