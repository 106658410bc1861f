package com.valsato.sensormanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.valsato.sensormanager.DatosActivity;
import com.valsato.sensormanager.R;
import com.valsato.sensormanager.model.TipoDialogo;

/**
 * Dialog to enter or edit a single weight value. The value, context and dialog kind arrive through
 * the constructor and are kept in fields; the kind is saved when the screen is recreated.
 */
public class DialogoPeso extends DialogFragment {
    
    private EditText mEditText;
    private double dato;

    private Context context;
    private TipoDialogo tipoDialogo;

    public DialogoPeso() {
    }

    public DialogoPeso(double _dato,Context _context,TipoDialogo _tipoDialogo) {
        this.dato = _dato;
        this.context = _context;
        this.tipoDialogo = _tipoDialogo;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("tipoDialogo", tipoDialogo);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Restored by the system after the screen is recreated: the field keeps its typed value
    	if (savedInstanceState != null) {
    		tipoDialogo = (TipoDialogo) savedInstanceState.getSerializable("tipoDialogo");
    		context = getActivity().getApplicationContext();
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	// Get the layout inflater
    	LayoutInflater inflater = getActivity().getLayoutInflater();

    	// Pass null as the parent view because its going in the dialog layout
    	View view = inflater.inflate(R.layout.dialog_modificar_peso, null);
    	// Prefilled with the current value as written by String.valueOf, so 70 shows as "70.0".
    	mEditText = (EditText) view.findViewById(R.id.txtDato);
        mEditText.setText(String.valueOf(dato));
        
        builder.setView(view);
        
        // The dialog kind picks the title, the activity callback (add or modify) and the
        // confirmation toast.
        if (tipoDialogo == TipoDialogo.anadir) {
			builder.setTitle("Añadir peso");
		} else {														
			builder.setTitle("Modificar peso");
		}
            
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            // Parsing and the activity call share one catch. An empty field, a
                            // comma decimal such as "70,5", or an activity that is not
                            // DatosActivity all show the format error toast instead of crashing.
                            try {
                                if (tipoDialogo == TipoDialogo.modificar)
                                    ((DatosActivity)getActivity()).onDialogoModificarPeso(Double.valueOf(mEditText.getText().toString()));
                                else
                                    ((DatosActivity)getActivity()).onDialogoAnadirPeso(Double.valueOf(mEditText.getText().toString()));
                            
                            	if (tipoDialogo == TipoDialogo.anadir) {
									Toast datosActualizados =
                                            Toast.makeText(context,
                                            		getString(R.string.datoAnadido),
                                                    Toast.LENGTH_LONG);
										
									datosActualizados.show();
								} else {
									Toast datosActualizados =
                                            Toast.makeText(context,
                                                    getString(R.string.datosActualizados),
                                                    Toast.LENGTH_LONG);
									datosActualizados.show();
								}
                            	//Cerramos el dialog
								dialog.cancel();
							}catch (Exception e) {
								Toast err =
	                                    Toast.makeText(context,
	                                    		getString(R.string.errorFormato),
	                                            Toast.LENGTH_LONG);
								err.show();
							}
						}
                });
        
        // When the field gains focus, the soft keyboard is forced visible. getDialog() is only
        // reached after the dialog exists.
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getDialog().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);							
				}				
			}
		});


        return builder.create();
    }
    
}
