/*
 * Lets the user choose the camera or the media library as an image source and passes the choice to
 * the hosting activity through GetImageListener. The camera button is disabled on devices that
 * report no camera feature. Choosing camera or media calls the matching listener method and then
 * closes the dialog. The Cancel button and cancelling by back press or touching outside both end
 * in onPickerCancelled, through separate handlers.
 */
package de.soltavio.timevault.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import de.soltavio.timevalut.R;

/**
 * Offers camera or media as an image source. The result of getActivity() must implement GetImageListener,
 * because every path casts it.
 */
public class GetImageDialog extends DialogFragment {

    public interface GetImageListener {
        void onCameraSelected();
        void onMediaSelected();
        void onPickerCancelled();
    }

    /**
     * Runs when the dialog is cancelled by back press or an outside touch. The Cancel button
     * reports the same result through its own handler.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((GetImageListener)getActivity()).onPickerCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with no parent because setView below places it in the dialog's own container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.get_image_dialog, null);
        View btnCamera = view.findViewById(R.id.btnCamera);
        // FEATURE_CAMERA refers to a back-facing camera, so a device with only a front camera gets
        // a disabled button.
        btnCamera.setEnabled(
                getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
        btnCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((GetImageListener) getActivity()).onCameraSelected();
                // The listener is notified before dismiss() runs.
                dismiss();
            }
        });
        view.findViewById(R.id.btnMedia).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((GetImageListener) getActivity()).onMediaSelected();
                // Like the camera path, this notifies the listener first and then dismisses the
                // dialog.
                GetImageDialog.this.dismiss();
            }
        });
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((GetImageListener) getActivity()).onPickerCancelled();
            }
        });
        return builder.create();
    }

}
