/*
 * Builds a message dialog whose positive button starts the system location-settings screen and
 * whose negative button, having a null listener, only dismisses it. Nothing is reported back to
 * the hosting activity.
 */
package de.garnovik.rainforecast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

/**
 * Asks the user to turn on a disabled location provider. The positive button opens the location
 * settings, the negative button only closes the dialog.
 */
public class EnableGpsDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.enable_gps_message)
				.setPositiveButton(R.string.enable_gps_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// startActivity goes through this fragment, so the fragment must still be
						// attached when the button is tapped. The AlertDialog closes after either
						// button.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
