/*
 * Shows the app's preference screen and wires three of its entries: export, import and theme.
 * Export and import first pass a storage permission check, which on API 23 and above either runs
 * the action at once or asks for the permission and leaves onRequestPermissionsResult to resume it
 * by request code. Import copies a user-picked file over the app's "rlrpg.db" database, and export
 * copies that database into a user-picked directory under a timestamped name. While the fragment
 * is resumed it listens for preference changes, and a "lang" change switches the locale and
 * restarts the activity.
 */
package ru.allaro.rlrpg.app.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.ThemeSelectorActivity;
import ru.allaro.rlrpg.app.util.DirectoryChooser;
import ru.allaro.rlrpg.app.util.FileChooser;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Request codes passed to requestPermissions and matched in onRequestPermissionsResult to tell
	 * which action to resume after the permission is granted.
	 */
	private final int MY_PERMISSIONS_REQUEST_IMPORT = 1;
	private final int MY_PERMISSIONS_REQUEST_EXPORT = 2;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		addPreferencesFromResource (R.xml.preferences);

		// Each click listener returns true so the preference treats the click as handled.
		findPreference ("export").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				exportDBRequest ();
				return true;
			}
		});

		findPreference ("import").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				importDBRequest ();
				return true;
			}
		});

		findPreference ("theme").setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
			public boolean onPreferenceClick (Preference prefs)
			{
				Intent intent = new Intent (getActivity (), ThemeSelectorActivity.class);
				// Started through the activity with request code 1, so the result reaches the
				// activity's onActivityResult, not this fragment.
				getActivity ().startActivityForResult (intent, 1);
				return true;
			}
		});
	}

	void importDBRequest ()
	{
		// Runtime permissions exist only from API 23 (M). Below that, or when read access is
		// already granted, the import dialog opens at once; otherwise nothing happens until the
		// permission result arrives.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
			&& ContextCompat.checkSelfPermission (getActivity (),
												  Manifest.permission.READ_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions (getActivity (),
											   new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
											   MY_PERMISSIONS_REQUEST_IMPORT);
		}
		else importDB ();
	}

	void exportDBRequest ()
	{
		// Same check as importDBRequest, but for write access, since export creates a file in the
		// chosen directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			&& ContextCompat.checkSelfPermission (getActivity (), Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions (getActivity (),
											   new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											   MY_PERMISSIONS_REQUEST_EXPORT);
		}
		else exportDB ();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
											String permissions[], int[] grantResults)
	{
		// Each request asks for one permission, so only the first result is checked; an empty
		// array or a denial leaves the action undone.
		if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
			case MY_PERMISSIONS_REQUEST_IMPORT:
			{
				importDB ();
				break;
			}
			case MY_PERMISSIONS_REQUEST_EXPORT:
			{
				exportDB ();
				break;
			}
			}

		}
	}

	private void importDB ()
	{
		// The copy runs inside the listener once the user picks a file; this method returns as
		// soon as the dialog is shown.
		FileChooser fileChooser = new FileChooser (getActivity ());
		FileChooser.FileSelectedListener selectedListener = new FileChooser.FileSelectedListener () {
			@Override
			public void fileSelected (File chosenFile)
			{
				Toast toast = Toast.makeText (getActivity ().getApplicationContext (), getString (R.string.importing), Toast.LENGTH_SHORT);
				toast.show ();
				try
				{
					// The copy happens only while external storage is readable; otherwise the
					// "importing" toast stays up and no result toast appears.
					File sd = Environment.getExternalStorageDirectory ();
					if (sd.canRead ())
					{
						// The chosen file's bytes replace the database file in place, with no
						// check of their content.
						File db = getActivity ().getDatabasePath ("rlrpg.db");
						try (FileChannel src = new FileInputStream (chosenFile).getChannel ();
							 FileChannel dst = new FileOutputStream (db).getChannel ())
						{
							// transferFrom from position 0 for src.size() bytes copies the whole
							// file. Try-with-resources closes both channels even when the copy
							// throws, and any exception ends in the failure toast.
							dst.transferFrom (src, 0, src.size ());
						}
						toast.cancel ();
						Toast.makeText (getActivity ().getApplicationContext (), getString (R.string.import_successful), Toast.LENGTH_SHORT).show ();
					}
				}
				catch (Exception e)
				{
					toast.cancel ();
					Toast.makeText (getActivity ().getApplicationContext (), getString (R.string.import_failed), Toast.LENGTH_SHORT).show ();
				}
			}
		};

		fileChooser.setFileListener (selectedListener);
		fileChooser.showDialog ();
	}

	private void exportDB ()
	{
		DirectoryChooser directoryChooser = new DirectoryChooser (getActivity ());
		DirectoryChooser.DirectorySelectedListener selectedListener = new DirectoryChooser.DirectorySelectedListener () {
			@Override
			public void fileSelected (File chosenDir)
			{
				Toast toast = Toast.makeText (getActivity ().getApplicationContext (), getString (R.string.exporting), Toast.LENGTH_SHORT);
				toast.show ();
				try
				{
					File sd = Environment.getExternalStorageDirectory ();
					if (sd.canWrite ())
					{
						// The name has minute precision, so two exports in the same minute to the
						// same directory produce one name, and FileOutputStream overwrites the
						// earlier file.
						SimpleDateFormat sdf = new SimpleDateFormat ("yyyy_MM_dd_HH_mm");
						String filename = "rpgirl" + sdf.format (new Date ()) + ".bck";
						File currentDB = getActivity ().getDatabasePath ("rlrpg.db");
						File backupDB = new File (chosenDir, filename);
						try (FileChannel src = new FileInputStream (currentDB).getChannel ();
							 FileChannel dst = new FileOutputStream (backupDB).getChannel ())
						{
							dst.transferFrom (src, 0, src.size ());
						}
						Toast.makeText (getActivity ().getApplicationContext (), getString (R.string.export_successful), Toast.LENGTH_SHORT).show ();
					}
					// Unlike import, the progress toast is cancelled whether or not storage was
					// writable; when it was not, no result toast appears.
					toast.cancel ();
				}
				catch (Exception e)
				{
					toast.cancel ();
					Toast.makeText (getActivity ().getApplicationContext (), getString (R.string.export_failed), Toast.LENGTH_SHORT).show ();
				}
			}
		};

		directoryChooser.setFileListener (selectedListener);
		directoryChooser.showDialog ();
	}

	@Override
	public void onResume ()
	{
		super.onResume ();
		// Registered in onResume and removed in onPause, so preference changes are heard only
		// while the screen is in front.
		getPreferenceScreen ().getSharedPreferences ().registerOnSharedPreferenceChangeListener (this);
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
		getPreferenceScreen ().getSharedPreferences ().unregisterOnSharedPreferenceChangeListener (this);
	}

	@Override
	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
	{
		if (key.equals ("lang"))
		{
			String language = sharedPreferences.getString ("lang", "en");

			// Writes the language back to the default preferences, which BaseActivity reads
			// when each screen starts.
			PreferenceManager.getDefaultSharedPreferences (getActivity ().getApplicationContext ())
				.edit ().putString ("lang", language).apply ();

			// Locale.setDefault changes the process default, and updateConfiguration applies the
			// locale to the base context's resources. The activity is then finished and started
			// again with its own intent, so its views are rebuilt with strings in the new
			// language.
			Locale locale = new Locale (language);
			Locale.setDefault (locale);
			Configuration config = new Configuration ();
			config.locale = locale;
			getActivity ().getBaseContext ().getResources ().updateConfiguration (config, null);
			Intent refresh = getActivity ().getIntent ();
			getActivity ().finish ();
			startActivity (refresh);
		}
	}
}
