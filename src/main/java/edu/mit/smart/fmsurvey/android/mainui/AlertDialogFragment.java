/*
 * Shows a plain message dialog whose text and cancelable flag travel in the fragment's argument
 * bundle. newInstance stores them and onCreateDialog reads them back, so the framework can rebuild
 * the same dialog after re-creation, since arguments are kept with the fragment.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class AlertDialogFragment extends DialogFragment {
	private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELABLE = "cancelable";

    public static AlertDialogFragment newInstance(String message, boolean cancelable) {
       Bundle args = new Bundle();
       args.putBoolean(ARG_CANCELABLE, cancelable);
       args.putString(ARG_MESSAGE, message);
       AlertDialogFragment fragment = new AlertDialogFragment();
       fragment.setArguments(args);
       return fragment;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      String message = getArguments().getString(ARG_MESSAGE);
      boolean cancelable = getArguments().getBoolean(ARG_CANCELABLE);
 
      AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
      alertBox.setMessage(message);
      alertBox.setCancelable(cancelable);
 
      AlertDialog alertDialog = alertBox.create();
      return alertDialog;
    }
}
