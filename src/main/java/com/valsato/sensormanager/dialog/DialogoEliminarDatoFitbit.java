/*
 * The same confirmation dialog, except that yes goes to
 * DatosFitBitActivity.onDialogoEliminarDatoFitbit. It must therefore be shown from that activity,
 * or the cast fails.
 */
package com.valsato.sensormanager.dialog;

import android.content.Context;

import com.valsato.sensormanager.DatosFitBitActivity;

/**
 * The confirmation of DialogoEliminarDato for the Fitbit screen.
 */
public class DialogoEliminarDatoFitbit extends DialogoEliminarDato {

    public DialogoEliminarDatoFitbit() {
    }

    public DialogoEliminarDatoFitbit(Context _context) {
        super(_context);
    }

    @Override
    protected void eliminar() {
        ((DatosFitBitActivity) getActivity()).onDialogoEliminarDatoFitbit();
    }
}
