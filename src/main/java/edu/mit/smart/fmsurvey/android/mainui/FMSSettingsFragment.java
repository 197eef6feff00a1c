/*
 * Builds the main settings list and runs the actions behind its cells. onCreateView inflates the
 * layout and gives each cell a click listener: some cells open sub-screens (battery limit, data
 * collection, sync, privacy) and others open confirmation dialogs (logout, data upload, debug
 * upload). It then applies a custom font and fills the detail texts from ApplicationController,
 * shared preferences and FileManagementStore. onResume re-reads the sync and battery values so
 * changes made in those sub-screens show on return. A confirmed upload runs through
 * FileManagementStore with a listener that puts the percentage in the detail text, then reports
 * the result as a dialog fragment. A confirmed logout runs PerformLogOutTask, which sends a DELETE
 * to the server and then asks FMSSettingsActivity to show the login screen.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;
import edu.mit.smart.fmsurvey.android.filemanager.FileUploadManager;
import edu.mit.smart.fmsurvey.android.helpers.UtilityMethods;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;
import edu.mit.smart.fmsurvey.android.network.URL;
import edu.mit.smart.fmsurvey.android.terms.TermsAndConditionsWebView;
import edu.mit.smart.fmsurvey.android.utilities.Utils;

import java.io.IOException;

public class FMSSettingsFragment extends Fragment {
	
	/**
	 * Detail views are assigned in onCreateView through the configure helpers and are null before
	 * that. onResume and the upload listeners rewrite them later.
	 */
	private TextView mTextViewSyncDetails,mTextViewBatteryLimitDetails,mTextViewEmailDetails,mTextViewAppVersionDetails,mTextViewDomainDetails,mTextViewUploadFilesDetails,mTextViewUploadDebugDetails,mTextViewManualUploadOptionInfo,mTextViewLogout;
	/**
	 * Fragment tag under which displayAlertDialog adds each result dialog.
	 */
	private static final String DIALOG_ALERT = "DialogAlert";
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.settings_fragment,container, false);	
		
		/*Listener for Logout Button*/
		RelativeLayout logoutCell = (RelativeLayout)view.findViewById(R.id.layout_logout_cell);
		logoutCell.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						
						// Logout only asks for confirmation here; no request is sent until the
						// dialog's OK button runs PerformLogOutTask.
						alertBoxLogoutInformation();
					}
				});
		
		RelativeLayout uploadFilesCell = (RelativeLayout)view.findViewById(R.id.layout_upload_files_cell);
		uploadFilesCell.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						alertBoxFileUploadNotification();
					}
				});
		
		RelativeLayout uploadDebugCell = (RelativeLayout)view.findViewById(R.id.layout_upload_debug_cell);
		uploadDebugCell.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						alertBoxFileUploadDebug();
					}
				});
		
		/*Listener for Battery Limit Button*/
			
		RelativeLayout batteryLimitCell = (RelativeLayout)view.findViewById(R.id.layout_battery_limit_cell);
		batteryLimitCell.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Settings changed in this sub-screen are shown here through onResume when
						// the user comes back.
						getActivity().startActivity(new Intent(getActivity(),FMSSettingsBatteryLimitActivity.class));
					}
				});

		RelativeLayout dataCollectionCell = (RelativeLayout)view.findViewById(R.id.layout_data_collection_cell);
		dataCollectionCell.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						getActivity().startActivity(new Intent(getActivity(),FMSSettingsDataCollectionActivity.class));
					}
				});

		RelativeLayout layoutSyncCell = (RelativeLayout)view.findViewById(R.id.layout_sync_cell);
		layoutSyncCell.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						
						getActivity().startActivity(new Intent(getActivity(),FMSSettingsSyncActivity.class));
					}
				});
		
		RelativeLayout privacyCell = (RelativeLayout)view.findViewById(R.id.layout_privacy_cell);
		privacyCell.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						
						getActivity().startActivity(new Intent(getActivity(),TermsAndConditionsWebView.class));
					}
				});
		
		
		// The font is loaded from assets once per view creation and passed to every configure
		// helper.
		Typeface font=Typeface.createFromAsset(getActivity().getAssets(), "fonts/VanCondensedRegular.otf");
	
		mTextViewLogout = (TextView) view.findViewById(R.id.textViewLogout);
		mTextViewLogout.setTypeface(font);
		
		// These helpers must run before onResume and before any upload callback, because they
		// assign the detail fields those paths write to.
		configureSyncTextView(font,view);
		configureBatteryLimitTextView(font,view);
		configureEmailTextView(font,view);
		configureAppVersionTextView(font,view);
		configureDomainNameTextView(font,view);
		configureUploadFilesTextView(font,view);
		configureDebugFilesTextView(font,view);
		
		mTextViewManualUploadOptionInfo = (TextView) view.findViewById(R.id.textViewManualUploadOptionInfo);
		mTextViewManualUploadOptionInfo.setTypeface(font);
		
		return view;
	}

	private void configureSyncTextView(Typeface font,View view) {
		TextView textViewSyncTitle = (TextView)view.findViewById(R.id.textViewSyncTitle);
		textViewSyncTitle.setTypeface(font);
	
		mTextViewSyncDetails = (TextView)view.findViewById(R.id.textViewSyncDetails);
		mTextViewSyncDetails.setTypeface(font);
		
		// The sync types are tested in order, and the first match sets the text. If none matches,
		// the layout's default text stays.
		if (ApplicationController.isSyncType(getActivity(), ApplicationController.SYNC_MOBILE_DATA))
		{
			mTextViewSyncDetails.setText(getResources().getString(R.string.settings_sync_fragment_mobile_data_plan));
		}
		else if (ApplicationController.isSyncType(getActivity(), ApplicationController.SYNC_WIFI))
		{
			mTextViewSyncDetails.setText(getResources().getString(R.string.settings_sync_fragment_wifi));
		}
		else if (ApplicationController.isSyncType(getActivity(), ApplicationController.SYNC_WIFI_AND_MOBILE_DATA))
		{
			mTextViewSyncDetails.setText(getResources().getString(R.string.settings_sync_fragment_wifi_and_mobile_data_plan));
		}
		
	}
	
	private void configureBatteryLimitTextView(Typeface font,View view)  {
		
		TextView textViewBatteryLimitTitle = (TextView)view.findViewById(R.id.textViewBatteryLimitTitle);
		textViewBatteryLimitTitle.setTypeface(font);
		
		mTextViewBatteryLimitDetails = (TextView)view.findViewById(R.id.textViewBatteryLimitDetails);
		mTextViewBatteryLimitDetails.setTypeface(font);
		
			// Only the limits 0, 10, 20 and 30 are mapped to text, with 0 shown as the
			// never-turn-off string. Any other value, for example 15, leaves the layout's text
			// unchanged.
			if (ApplicationController.getBatteryLimit(getActivity()) == 0)
			{
				mTextViewBatteryLimitDetails.setText(getResources().getString(R.string.fms_settings_battery_limit_fragment_never_turn_off));
			}
			else if (ApplicationController.getBatteryLimit(getActivity()) == 10)
			{
				mTextViewBatteryLimitDetails.setText("10%");
			}
			else if (ApplicationController.getBatteryLimit(getActivity()) == 20)
			{
						mTextViewBatteryLimitDetails.setText("20%");
			}
		
			else if (ApplicationController.getBatteryLimit(getActivity()) == 30)
			{
				mTextViewBatteryLimitDetails.setText("30%");
			}
		
	}
	
	private void configureDomainNameTextView(Typeface font,View view) {		
		TextView textViewDomainTitle = (TextView)view.findViewById(R.id.textViewDomainTitle);
		textViewDomainTitle.setTypeface(font);
		
		mTextViewDomainDetails = (TextView)view.findViewById(R.id.textViewDomainDetails);
		mTextViewDomainDetails.setTypeface(font);
		
		mTextViewDomainDetails.setText(FileManagementStore.get(getActivity()).getHostURL());
	}
	
	private void configureAppVersionTextView(Typeface font,View view) {
		TextView textViewAppVersionTitle = (TextView)view.findViewById(R.id.textViewAppVersionTitle);
		textViewAppVersionTitle.setTypeface(font);
		
		mTextViewAppVersionDetails = (TextView)view.findViewById(R.id.textViewAppVersionDetails);
		mTextViewAppVersionDetails.setTypeface(font);
		
		mTextViewAppVersionDetails.setText(Utils.getVersionName(getActivity()));
				
	}
	
	private void configureEmailTextView(Typeface font,View view) {
			
		// Falls back to an empty string when no email is stored, so the detail shows blank.
		String userEmail= SharePreferencesManager.getUserPreferences(getActivity()).getString("USER_EMAIL", "");
		
		TextView textViewEmailTitle = (TextView)view.findViewById(R.id.textViewEmailTitle);
		textViewEmailTitle.setTypeface(font);
		
		mTextViewEmailDetails = (TextView)view.findViewById(R.id.textViewEmailDetails);
		mTextViewEmailDetails.setTypeface(font);
		
		mTextViewEmailDetails.setText(userEmail);
				
	}
	
	private void configureUploadFilesTextView(Typeface font,View view) {
		
		TextView textViewUploadFilesTitle = (TextView)view.findViewById(R.id.textViewUploadFilesTitle);
		textViewUploadFilesTitle.setTypeface(font);
		
		mTextViewUploadFilesDetails = (TextView)view.findViewById(R.id.textViewUploadFilesDetails);
		mTextViewUploadFilesDetails.setTypeface(font);
		
		updateUploadFilesDetailsWithFileSize();
		
	}
	
	private void configureDebugFilesTextView(Typeface font,View view) {
		
		TextView textViewUploadDebugTitle = (TextView)view.findViewById(R.id.textViewUploadDebugTitle);
		textViewUploadDebugTitle.setTypeface(font);
		
		mTextViewUploadDebugDetails = (TextView)view.findViewById(R.id.textViewUploadDebugDetails);
		mTextViewUploadDebugDetails.setTypeface(font);
		updateUploadDebugDetailsWithFileSize();
		
	}
	
	private void updateUploadFilesDetailsWithFileSize()
	{
		try {
			// The size is shown with a " KB" suffix. On IOException the text keeps its previous
			// value and the message goes to logFileInput.
			long sizeOfFilesToUpload = FileManagementStore.get(getActivity()).getUploadFileSize(true);
			mTextViewUploadFilesDetails.setText(Long.toString(sizeOfFilesToUpload) + " KB");
		} catch (IOException ioe) {
			FileManagementStore.get(getActivity()).logFileInput(
					"IOException " + ioe.getMessage());
		}
	}
	
	private void updateUploadDebugDetailsWithFileSize()
	{
		try {
			// Same pattern as the upload size: the debug log size is shown in KB, and a read
			// failure is only logged.
			int sizeOfDebugLog = FileManagementStore.get(getActivity()).getDebugFileSize();
			mTextViewUploadDebugDetails.setText(String.valueOf(sizeOfDebugLog) + " KB");
		} catch (IOException ioe) {
			FileManagementStore.get(getActivity()).logFileInput(
					"IOException " + ioe.getMessage());
		}
	}
	
	@Override
	public void onResume() {
		
		// The same lookups as in onCreateView are repeated so values changed in the sub-activities
		// started from this screen replace the text shown at creation.
		if (ApplicationController.isSyncType(getActivity(), ApplicationController.SYNC_MOBILE_DATA))
		{
			mTextViewSyncDetails.setText(getResources().getString(R.string.settings_sync_fragment_mobile_data_plan));
		}
		else if (ApplicationController.isSyncType(getActivity(), ApplicationController.SYNC_WIFI))
		{
			mTextViewSyncDetails.setText(getResources().getString(R.string.settings_sync_fragment_wifi));
		}
		else if (ApplicationController.isSyncType(getActivity(), ApplicationController.SYNC_WIFI_AND_MOBILE_DATA))
		{
			mTextViewSyncDetails.setText(getResources().getString(R.string.settings_sync_fragment_wifi_and_mobile_data_plan));
		}
		
		if (ApplicationController.getBatteryLimit(getActivity()) == 0)
		{
			mTextViewBatteryLimitDetails.setText(getResources().getString(R.string.fms_settings_battery_limit_fragment_never_turn_off));
		}
		else if (ApplicationController.getBatteryLimit(getActivity()) == 10)
		{
			mTextViewBatteryLimitDetails.setText("10%");
		}
		else if (ApplicationController.getBatteryLimit(getActivity()) == 20)
		{
					mTextViewBatteryLimitDetails.setText("20%");
		}
	
		else if (ApplicationController.getBatteryLimit(getActivity()) == 30)
		{
			mTextViewBatteryLimitDetails.setText("30%");
		}
	
		super.onResume();
	}

	/**
	 * Being a static class, the task keeps no reference to the fragment. The context it receives
	 * must be an FMSSettingsActivity, because onPostExecute casts it to that type.
	 */
	private static class PerformLogOutTask extends AsyncTask<Void, Void, Void> {

		private Context mContext;
		private ProgressDialog mProgressDialog;
		/**
		 * Set on the background thread and read in onPostExecute on the UI thread, where it
		 * decides between the error dialog and the login screen.
		 */
		private IOException mIOException;

		public PerformLogOutTask(Context context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
				
			Response response;
			try {			
				
					// A missing token is sent as an empty string rather than skipping the request.
					String token= SharePreferencesManager.getUserPreferences(mContext).getString("USER_TOKEN", "");						
				    String url = URL.getHostUrlString(mContext) + "/api/v2/api/logout";									
					
					// The form carries the stored token and the instance ID identifier, and it is
					// sent as the body of an HTTP DELETE.
					RequestBody formBody=new FormEncodingBuilder()
							.add("token", token)
							.add("identifier", InstanceID.getInstance(mContext).getId())
							.build();
		
					Request request = new Request.Builder()
						      .url(url)
						      .delete(formBody)
						      .build();
				
					// A blocking call, which is allowed here because doInBackground runs off the
					// main thread.
					response = URL.DEFAULT_CLIENT.newCall(request).execute();
					
					// No branch changes the outcome: any status that arrives, including 403 or
					// 404, leaves mIOException null and leads to the login screen. Only an
					// IOException shows the error dialog.
					if (response.code() == 200) {
									
						//successfully logged out
					} else if (response.code() == 403) {
												
					} else if (response.code() == 404) {
							
					}
					// Closing the body releases the connection back to the client.
					response.body().close();
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
					mIOException = ioe;
				}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext
					.getString(R.string.screen_logout_progress_text));
			// Not cancelable, so the user cannot dismiss the dialog while the request is pending.
			// onPostExecute dismisses it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Void param) {
			mProgressDialog.dismiss();
			if (mIOException != null) {
				UtilityMethods.promptAlertDialog(mContext, "Error",
						mIOException.getMessage());
			} else {
				// Any host activity other than FMSSettingsActivity would throw ClassCastException
				// here.
				FMSSettingsActivity mSettings = (FMSSettingsActivity) mContext;
				mSettings.showLoginScreenAfterSuccessfulLogout();
			}
		}
	}
	
	public void alertBoxLogoutInformation() {
		
		AlertDialog.Builder alertboxBuilder = new AlertDialog.Builder(getActivity());

		 alertboxBuilder.setTitle(R.string.dialog_logoutinformation__title)
		 .setMessage(R.string.dialog_logout_message)
		 
         .setPositiveButton(R.string.dialog_ok,
                 new DialogInterface.OnClickListener() {

                     @Override
                     public void onClick(DialogInterface arg0, int arg1) {
                                  
                    	 // A new task is built for each confirmation, because an AsyncTask
                    	 // instance can be executed only once.
                    	 PerformLogOutTask mPerformLogoutTask = new PerformLogOutTask(
									getActivity());
							mPerformLogoutTask.execute();
                    
                     }
                 }).setNegativeButton(R.string.dialog_cancel,
                 new DialogInterface.OnClickListener() {

                     @Override
                     public void onClick(DialogInterface arg0, int arg1) {
                         arg0.dismiss();
                     }
                 });
          AlertDialog alert = alertboxBuilder.create();
         alert.show();
	}
	
	/**
	 * Reads the current debug log size, refreshes the detail text, and asks for confirmation with
	 * that size in the message. If reading the size throws IOException, the error is logged and no
	 * dialog is shown.
	 */
	public void alertBoxFileUploadDebug() {
			
		
		AlertDialog.Builder alertbox;
		try {
			alertbox = new AlertDialog.Builder(getActivity());

			alertbox.setTitle("Debug Logs Upload");
			
			int sizeOfFiles = FileManagementStore.get(
					getActivity().getApplicationContext())
					.getDebugFileSize();
			
			// Guards against the detail view not having been created yet.
			if (mTextViewUploadDebugDetails != null) {
				mTextViewUploadDebugDetails.setText(Long.toString(sizeOfFiles)
						+ " KB");
			}
		
			// For a size of 120 the message reads: confirmation1 text, " 120 KB ", confirmation2
			// text, then a newline.
			alertbox.setMessage(getActivity().getResources().getString(R.string.fms_alert_dialog_force_file_upload_confirmation1)
					+ " "
					+ Long.toString(sizeOfFiles)
					+ " KB "
					+ getActivity().getResources().getString(R.string.fms_alert_dialog_force_file_upload_confirmation2)
					+ "\n");
		   
		   
	   	    alertbox.setPositiveButton(R.string.dialog_ok,
	                     new DialogInterface.OnClickListener() {

	                         @Override
	                         public void onClick(DialogInterface arg0, int arg1) {
	                        	 
	                        	 // Starts the upload first, then dismisses the dialog. Progress
	                        	 // and the result arrive later through the listener.
	                        	 uploadDebugFiles();				
	                        	 
	                        	 arg0.dismiss();
	                         }
	                     }).setNegativeButton(R.string.dialog_cancel,
	                     new DialogInterface.OnClickListener() {

	                         @Override
	                         public void onClick(DialogInterface arg0, int arg1) {
	                             arg0.dismiss();
	                         }
	                     });
	     	 

	         alertbox.show();
	   
		 } catch (IOException ioe) {
				FileManagementStore.get(getActivity()).logFileInput(
						"IOException " + ioe.getMessage());
		 }
		
	}

	/**
	 * The cancelable flag is passed through to AlertDialogFragment.newInstance.
	 */
	private void displayAlertDialog(String message,boolean cancelable) {
    	// An upload can finish after the host has saved its state, so the dialog is committed
    	// allowing state loss. Once the fragment is detached there is no manager, and the message
    	// is dropped.
    	FragmentManager manager = getFragmentManager();
    	if (manager != null) {
    		manager.beginTransaction().add(AlertDialogFragment.newInstance(message,cancelable), DIALOG_ALERT).commitAllowingStateLoss();
    	}
    }
	
	private void uploadDebugFiles() {
		 try {
            // new Handler() binds to the looper of the calling thread, which is the main thread
            // here because this runs from a dialog click.
            Handler handler = new Handler();
			FileManagementStore.get(getActivity()).uploadDebugLogs(handler, new FileManagementStore.UploadDebugLogsListener() {

				@Override
				public void onSuccessfulUpload() {
					
					// After a successful upload the size is read again, so the detail replaces the
					// last progress percentage.
					displayAlertDialog("Upload Success",true);
					updateUploadDebugDetailsWithFileSize();
				
				}

				@Override
				public void onFailedUpload() {
					displayAlertDialog("Upload Failed",true);
					updateUploadDebugDetailsWithFileSize();
				
				}

				@Override
				public void onProgressUpdate(float value) {
					
					// The progress is cut to an int and then printed as a float. For example, 42.7
					// becomes "42.0 %".
					mTextViewUploadDebugDetails.setText(Float.toString((int) value) +" %");
				}

			});
          
		 } catch (IOException e1) {
			
			 // An IOException while starting the upload gets a network error dialog, and the size
			 // text is restored.
			 displayAlertDialog("Upload Failed. Network Error.",true);
			 updateUploadDebugDetailsWithFileSize();
		}
	}
	
	private void uploadFiles() {
		// Created on the main thread for the same reason as in uploadDebugFiles.
		Handler handler = new Handler();
		FileManagementStore.get(getActivity()).zipAndUploadFilesToServer(handler,
				new FileUploadManager.UploadZipFilesLogsListener() {
					@Override
					public void onSuccessfulUpload() {
						
						try {
							// The remaining size is read with false, while the detail text is
							// refreshed separately through getUploadFileSize(true). Only a
							// remaining size of 0 counts as complete.
							long remainFileUploadSize = FileManagementStore
									.get(getActivity()).getUploadFileSize(false);
							
							updateUploadFilesDetailsWithFileSize();
						
							if (remainFileUploadSize == 0) {
								displayAlertDialog("Upload Complete",true);
							} else {
								// Any remaining size above zero, for example 35 KB still pending,
								// is reported as incomplete rather than failed.
								displayAlertDialog("Upload Incomplete",true);
							}
						} catch (IOException ioe) {
							FileManagementStore.get(getActivity())
									.logFileInput(
											"IOException " + ioe.getMessage());
						}

					}

					@Override
					public void onFailedUpload() {
						
						updateUploadFilesDetailsWithFileSize();
						
						// A failed upload shows the same "Upload Incomplete" message as a partial
						// one.
						displayAlertDialog("Upload Incomplete",true);

					}

					@Override
					public void onProgressUpdate(float value) {
						// Uses the same int-then-float formatting as the debug progress, so 99.9
						// shows as "99.0 %".
						mTextViewUploadFilesDetails.setText(Float.toString((int) value) +" %");

					}

				});
	}
	
	/**
	 * Mirrors alertBoxFileUploadDebug for data files: it reads the pending size, updates the
	 * detail text and asks for confirmation before uploadFiles runs. If reading the size throws
	 * IOException, the error is logged and no dialog appears.
	 */
	public void alertBoxFileUploadNotification() {
		try {
		 
			AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
	
			alertBox.setTitle("Data upload");
		  
			// The size is read before the dialog is built, so an IOException here skips the dialog
			// entirely.
			long sizeOfFiles = FileManagementStore.get(getActivity()).getUploadFileSize(true);
			  
			if (mTextViewUploadFilesDetails != null) {
					
				mTextViewUploadFilesDetails.setText(Long.toString(sizeOfFiles)
						+ " KB");
			}
	
			
			alertBox.setMessage(getActivity().getResources().getString(R.string.fms_alert_dialog_force_file_upload_confirmation1)
					+ " "
					+ Long.toString(sizeOfFiles)
					+ " KB "
					+ getActivity().getResources().getString(R.string.fms_alert_dialog_force_file_upload_confirmation2)
					+ "\n");
			
	
			alertBox.setPositiveButton(R.string.dialog_ok,
		                     new DialogInterface.OnClickListener() {
	
		                         @Override
		                         public void onClick(DialogInterface arg0, int arg1) {
		                        	 // The upload is only started here; completion is reported
		                        	 // later by the listener in uploadFiles.
		                        	 uploadFiles();		
		                        	 arg0.dismiss();
		                         
		                         }
		                     }).setNegativeButton(R.string.dialog_cancel,
		                     new DialogInterface.OnClickListener() {
		
		                         @Override
		                         public void onClick(DialogInterface arg0, int arg1) {
		                             arg0.dismiss();
		                         }
		                     }); 
	         
	
			alertBox.show();
		 } catch (IOException ioe) {
			FileManagementStore.get(getActivity()).logFileInput(
					"IOException " + ioe.getMessage());
		}
	}
}
