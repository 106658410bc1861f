/*
 * Confirmation dialog for deleting one measurement. onCreateDialog builds a yes/no AlertDialog,
 * and yes calls eliminar, which casts the host activity to DatosActivity and calls
 * onDialogoEliminarDato. The dialog carries no row of its own, so a subclass only has to replace
 * eliminar to reach a different host.
 */
package com.valsato.sensormanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valsato.sensormanager.DatosActivity;
import com.valsato.sensormanager.R;

/**
 * Asks to confirm the deletion of the measurement chosen in the list; yes hands it to the
 * activity, which knows which row it is.
 */
public class DialogoEliminarDato extends DialogFragment {

    /**
     * The fragment manager uses this no-argument constructor when it recreates the dialog, for
     * example after the screen turns.
     */
    public DialogoEliminarDato() {
    }

    /**
     * Takes the context as the other dialogs do; it needs none, since it answers its activity.
     */
    public DialogoEliminarDato(Context _context) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.eliminarDato);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        eliminar();
                        dialog.cancel();
                    }
                });
        // No has no listener: the dialog just closes and nothing is deleted.
        builder.setNegativeButton(android.R.string.no, null);
        return builder.create();
    }

    protected void eliminar() {
        ((DatosActivity) getActivity()).onDialogoEliminarDato();
    }
}
