/*
 * Shows a cancelable dialog where the user picks an apiary from a spinner, and reports button
 * presses, showing and dismissal to the host activity. onAttach casts the host context to
 * ImportDialogListener, so the host must implement it, and every callback here goes through that
 * listener. onCreateDialog fills the public apiaries and ap_names lists in the same order, so one
 * spinner position indexes both. It preselects the apiary that DataManager reports as selected.
 * The positive and negative callbacks receive the fragment itself, from which those public lists
 * are reachable.
 */
package com.d4d.anelbee.screen.nfc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.models.Apiary;

import java.util.ArrayList;

public class ImportHiveDialog extends DialogFragment
{
    /**
     * Assigned in onAttach and read by every callback, so none of them may run before the fragment
     * is attached.
     */
    ImportDialogListener listener;
    /**
     * Rebuilt on each onCreateDialog; entry i matches entry i of ap_names.
     */
    public ArrayList<Apiary> apiaries;
    public ArrayList<String> ap_names;

    public interface ImportDialogListener
    {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
        void onDialogShow(DialogInterface dialog);
        void onDialogDismiss(DialogInterface dialog);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the ImportDialogListener so we can send events to the host
            listener = (ImportDialogListener) context;
        }
        catch (ClassCastException e)
        {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString() + " must implement ImportDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.import_popup_title);
        builder.setCancelable(true);

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // No parent is passed; the view is placed in the dialog through setView below.
        View view = inflater.inflate(R.layout.import_hive_dialog, null);

        builder.setView(view);

        apiaries = DataManager.getInstance().getApiaries(getActivity());
        Apiary selApiary = DataManager.getInstance().getSelectedApiary();

        ap_names = new ArrayList<>();
        // Stays 0 when no apiary is selected or no id matches, so the first entry is shown. With
        // three apiaries and the selected id equal to the second one's, the loop sets it to 1.
        int selectedItem = 0;
        int cnt = 0;
        for (Apiary a : apiaries)
        {
            ap_names.add(a.name);
            // The selected apiary is matched by its id field, not by object identity.
            if (selApiary != null && selApiary.id == a.id)
                selectedItem = cnt;
            cnt++;
        }

        Spinner spinner = view.findViewById(R.id.import_hive_dialog_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, ap_names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedItem);

        builder.setPositiveButton(R.string.import_popup_import_but, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Passes the fragment rather than the DialogInterface, so the host can reach the
                // lists built above.
                listener.onDialogPositiveClick(ImportHiveDialog.this);
            }
        });

        builder.setNegativeButton(R.string.import_popup_cancel_but, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                listener.onDialogNegativeClick(ImportHiveDialog.this);
            }
        });

        AlertDialog dialog = builder.create();
        // The show hook is set on the created dialog, so onDialogShow fires once it is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                listener.onDialogShow(dialog);
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The host is told after the base dismissal has run, for the buttons, Back or an outside
        // touch alike.
        listener.onDialogDismiss(dialog);
    }
}
