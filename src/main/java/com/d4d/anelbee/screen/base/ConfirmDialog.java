package com.d4d.anelbee.screen.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.d4d.anelbee.R;

/**
 * Confirm/cancel dialog whose title and message come from the constructor and are kept in the
 * arguments, so a restored dialog shows them again. Every button press, show and dismiss is
 * reported to the host activity.
 */
public class ConfirmDialog extends DialogFragment {

    private String dialog_title;
    private String dialog_body_msg;

    // Listener
    ConfirmDialogListener listener;

    /**
     * Interface which subscribers must implement
     */
    public interface ConfirmDialogListener {
        void onConfirmDialogPositiveClick(DialogFragment dialog);
        void onConfirmDialogNegativeClick(DialogFragment dialog);
        void onConfirmDialogShow(DialogInterface dialogInterface);
        void onConfirmDialogDismiss(DialogInterface dialogInterface);
    }

    public ConfirmDialog() {
    }

    public ConfirmDialog(String dialog_title, String dialog_body_msg){
        Bundle args = new Bundle();
        args.putString("dialog_title", dialog_title);
        args.putString("dialog_body_msg", dialog_body_msg);
        setArguments(args);
    }

    /**
     * The host activity must implement ConfirmDialogListener. Otherwise attaching throws
     * ClassCastException and the dialog never opens.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ConfirmDialogListener so we can send events to the host
            listener = (ConfirmDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString() + " must implement ImportDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog_title = getArguments().getString("dialog_title");
        dialog_body_msg = getArguments().getString("dialog_body_msg");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialog_title);
        // Cancelling with back or an outside touch reports no button click, only the dismiss.
        builder.setMessage(dialog_body_msg)
                .setCancelable(true)

                // Add action buttons
                .setPositiveButton(R.string.import_popup_import_but, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        listener.onConfirmDialogPositiveClick(ConfirmDialog.this);
                    }
                })
                .setNegativeButton(R.string.import_popup_cancel_but, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        listener.onConfirmDialogNegativeClick(ConfirmDialog.this);
                    }
                });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();

        // Add function to listen on dialog showing
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Add listener to send event to host class
            @Override
            public void onShow(DialogInterface dialog) {
                // Fires once the dialog is on screen, when its buttons exist and the host can
                // change them.
                listener.onConfirmDialogShow(dialog);
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The host is told after the fragment's own dismiss handling. This also runs after either
        // button press.
        super.onDismiss(dialog);
        listener.onConfirmDialogDismiss(dialog);
    }

}
