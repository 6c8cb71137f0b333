/*
 * Shows a titled list dialog built from the string list passed as the "alternatives" argument and
 * reports the tapped row's index through the callback given to setCallback. The callback must be
 * set before a row can be tapped, because the click handler calls it directly.
 */
package de.garnovik.rainforecast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

/**
 * Lists the strings of the argument "alternatives" and hands the index of the tapped one to the
 * callback.
 */
public class AlternativesSelectorDialog extends DialogFragment {
	private AlternativesSelectorDialogCallback mCallback;

	public interface AlternativesSelectorDialogCallback {
		void alternativeClicked(int which);
	}

	public void setCallback(AlternativesSelectorDialogCallback callback) {
		mCallback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments must hold this key. The array built below keeps the list's order, so
		// `which` is an index into this list.
		ArrayList<String> alternatives = getArguments().getStringArrayList("alternatives");
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.select_location)
				.setItems(alternatives.toArray(new String[alternatives.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCallback.alternativeClicked(which);
					}
				})
				.create();
	}
}
