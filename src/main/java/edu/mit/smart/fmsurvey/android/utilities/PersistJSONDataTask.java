package edu.mit.smart.fmsurvey.android.utilities;

import android.content.Context;
import android.os.AsyncTask;

import edu.mit.smart.fmsurvey.android.SharePreferencesManager;
import edu.mit.smart.fmsurvey.android.filemanager.FileManagementStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes a JSON data file off the main thread. execute(json, baseName) writes json to
 * baseName + ".json" in the working folder, where it waits to be zipped and uploaded.
 */
public class PersistJSONDataTask extends AsyncTask<String, Void, Void> {

	private Context mContext;

	public PersistJSONDataTask(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			File file = new File(SharePreferencesManager.getWorkingFolder(mContext), params[1] + ".json");
			FileOutputStream fos = new FileOutputStream(file);
			Writer writer = new OutputStreamWriter(fos, "UTF-8");
			try {
				writer.write(params[0]);
				writer.flush();
				fos.getFD().sync();
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			FileManagementStore.get(mContext).logFileInput("PersistJSONDataTask " + e.getMessage());
		}
		return null;
	}
}
