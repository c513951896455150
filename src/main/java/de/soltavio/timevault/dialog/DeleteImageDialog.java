package de.soltavio.timevault.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import de.soltavio.timevalut.R;

/**
 * Confirms deleting the image at the given uri. The result of getActivity() must implement DeleteListener,
 * or the Delete click throws ClassCastException.
 */
public class DeleteImageDialog extends DialogFragment {

    /**
     * The uri travels in the arguments, so it survives recreation of the fragment; create
     * instances through this factory.
     */
    public static DeleteImageDialog newInstance(Uri uri) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("uri", uri);
        DeleteImageDialog newDialog = new DeleteImageDialog();
        newDialog.setArguments(arguments);
        return newDialog;
    }

    public interface DeleteListener {
        void deleteImage(Uri uri);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Uri imageUri = getArguments().getParcelable("uri");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_from_gallery_quesion);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((DeleteListener) getActivity()).deleteImage(imageUri);
            }
        });
        builder.setNegativeButton(R.string.keep, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keep ends by calling finish() on the result of getActivity(), not by only closing the
                // dialog.
                getActivity().finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }
}
