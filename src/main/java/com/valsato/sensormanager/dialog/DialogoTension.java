/*
 * Builds an add-or-edit dialog for a blood pressure reading and passes three parsed integers back
 * to the hosting DatosActivity. onCreateDialog fills the three text fields from the starting
 * values and wires the positive button. That button parses systolic, diastolic and pulse, calls
 * the activity's add or modify callback, then shows a toast. Only the dialog kind is written to
 * the saved state; after recreation the context becomes the application context.
 */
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
 * Dialog to enter or edit a blood pressure reading: systolic, diastolic and pulse. Starting
 * values, context and dialog kind come through the constructor; the kind is saved when the
 * screen is recreated.
 */
public class DialogoTension extends DialogFragment {

	private EditText mEditDiastolica;
	private EditText mEditSistolica;
	private EditText mEditPulso;
	/**
	 * Starting values copied into the text fields; the click handler reads the fields instead,
	 * through locals with the same names.
	 */
	private int sistolica;
	private int diastolica;
	private int pulso;
	
	
	/**
	 * Used only to build the toasts.
	 */
	private Context context;
	private TipoDialogo tipoDialogo;

	/**
	 * DialogFragment needs this constructor to recreate the fragment; the starting values then
	 * stay at their default of 0.
	 */
	public DialogoTension() {
	}

	public DialogoTension(int _sistolica, int _diastolica, int _pulso, Context _context, TipoDialogo _tipoDialogo) {
			this.sistolica = _sistolica;
			this.diastolica = _diastolica;
			this.pulso = _pulso;
			this.context = _context;
			this.tipoDialogo = _tipoDialogo;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreateDialog reads back; an enum constant is
		// serializable.
		outState.putSerializable("tipoDialogo", tipoDialogo);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restored by the system after the screen is recreated: the fields keep their typed values
		if (savedInstanceState != null) {
			tipoDialogo = (TipoDialogo) savedInstanceState.getSerializable("tipoDialogo");
			context = getActivity().getApplicationContext();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.dialog_modificar_tension, null);
		// Each field shows String.valueOf of its starting int, so a starting value of 0 appears as
		// "0".
		mEditDiastolica = (EditText) view.findViewById(R.id.txtDiastolica);
		mEditDiastolica.setText(String.valueOf(diastolica));
		
		mEditSistolica = (EditText) view.findViewById(R.id.txtSistolica);
		mEditSistolica.setText(String.valueOf(sistolica));
		
		mEditPulso = (EditText) view.findViewById(R.id.txtPulso);
		mEditPulso.setText(String.valueOf(pulso));
		
		builder.setView(view);
		
		// The kind picks the title, the toast text and the callback: onDialogAnadirTension adds,
		// onDialogModificarTension changes the row chosen in the list.
		if (tipoDialogo == TipoDialogo.anadir) {
			builder.setTitle("Añadir tensión arterial");
		} else {														
			builder.setTitle("Modificar tensión arterial");
		}
		
		builder.setPositiveButton(android.R.string.yes,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                    try {
		                    	// All three fields are parsed before any callback: with 120, 80
		                    	// and "7x", the third Integer.valueOf throws
		                    	// NumberFormatException, no callback runs and the catch shows the
		                    	// format error toast.
		                    	int sistolica = Integer.valueOf(mEditSistolica.getText().toString());
		                    	int diastolica = Integer.valueOf(mEditDiastolica.getText().toString());
		                    	int pulso = Integer.valueOf(mEditPulso.getText().toString());
		                    	// Only modificar goes to the modify callback; any other value goes
		                    	// to the add callback.
		                    	if (tipoDialogo == TipoDialogo.modificar)
		                    		((DatosActivity)getActivity()).onDialogModificarTension(sistolica, diastolica, pulso);
		                    	else
		                    		((DatosActivity)getActivity()).onDialogAnadirTension(sistolica, diastolica, pulso);
		                    
		                    	// The toast choice tests anadir, the opposite test from the
		                    	// callback choice above.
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
								// Any exception from parsing or from the activity callback lands
								// here, so dialog.cancel() is skipped.
								Toast err =
	                                    Toast.makeText(context,
	                                    		getString(R.string.errorFormato),
	                                            Toast.LENGTH_LONG);
		                        err.show();
							}
						}
		        });
		
		// Only the systolic field has this listener: when it gains focus, the dialog window's soft
		// input mode is set to always visible.
		mEditSistolica.setOnFocusChangeListener(new OnFocusChangeListener() {
			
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
