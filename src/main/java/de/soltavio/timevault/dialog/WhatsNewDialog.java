package de.soltavio.timevault.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import de.soltavio.timevalut.R;

/**
 * Builds its dialog from the whatsnew and whatsnew_title strings and a single OK button whose
 * click calls dismiss().
 */
public class WhatsNewDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.whatsnew);
        builder.setTitle(R.string.whatsnew_title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WhatsNewDialog.this.dismiss();
            }
        });
        return builder.create();
    }

}
