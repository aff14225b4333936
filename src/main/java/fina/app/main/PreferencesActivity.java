/*
 * Shows a fixed list of four settings entries and sends each tap to an editor for that setting.
 * Each list row is a map that holds a display "text" string and a "name" resource ID, and the
 * click handler dispatches on the "name" value. The server and language choices are edited in
 * dialogs and saved at once through GetDataManager parameters. The distributor choice first loads
 * a list through SyncModule on a background task and then shows it for selection. The remaining
 * entry opens SettingsActivity.
 */
package fina.app.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import sync.SyncModule;

import utils.Functions;

public class PreferencesActivity extends CustomTitle {

	ListView lvMain;

	/**
	 * Backing rows for lvMain. The click handler indexes this list with the clicked position, so
	 * the order of the add calls below is the order on screen.
	 */
	ArrayList<HashMap<String, Object>> items;
	SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		setHeaderTitle(getResources().getString(R.string.parametrebi));

		lvMain = (ListView) findViewById(R.id.lvPreferences);

		items = new ArrayList<HashMap<String, Object>>();

		// Each row stores its string resource ID under "name", so the click handler can identify
		// the row without comparing translated text.
		HashMap<String, Object> serverisMisamarti = new HashMap<String, Object>();
		serverisMisamarti.put("text", getResources().getString(R.string.serveris_misamarti));
		serverisMisamarti.put("name", R.string.serveris_misamarti);
		
		HashMap<String, Object> ena = new HashMap<String, Object>();
		ena.put("text", getResources().getString(R.string.ena));
		ena.put("name", R.string.ena);
		
		HashMap<String, Object> distributorisID = new HashMap<String, Object>();
		distributorisID.put("text", getResources().getString(R.string.distributoris_ID));
		distributorisID.put("name", R.string.distributoris_ID);
		
		HashMap<String, Object> privilegiebi = new HashMap<String, Object>();
		privilegiebi.put("text", getResources().getString(R.string.privilegiebi));
		privilegiebi.put("name", R.string.privilegiebi);				
				
		items.add(serverisMisamarti);
		items.add(ena);
		items.add(distributorisID);
		items.add(privilegiebi);		
		
		// Only the "text" key is bound, to the platform's single-line row view.
		adapter = new SimpleAdapter(this, items,
				android.R.layout.simple_list_item_1, new String[] { "text" },
				new int[] { android.R.id.text1 });

		lvMain.setAdapter(adapter);
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				HashMap<String, Object> item = items.get(arg2);

				// The stored Integer is unboxed before the comparison, so equality is by value. A
				// row that matches none of the three IDs (here only privilegiebi) falls through to
				// SettingsActivity.
				if ((Integer) item.get("name") == R.string.serveris_misamarti) {
					getServer(arg2);
				} else if ((Integer) item.get("name") == R.string.ena) {
					onChangeLanguage(arg2);
				} else if ((Integer) item.get("name") == R.string.distributoris_ID) {
					// The second argument carries the row position, but doInBackground reads only
					// the first.
					new OnSettingsTask().execute(R.string.distributoris_ID,arg2);
				} else {					
					Intent intent = new Intent(PreferencesActivity.this,
							SettingsActivity.class);
					startActivity(intent);
				}
			}
		});

	}

	/**
	 * The saved "lang" value is parsed as the preselected index into R.array.languages, so it must
	 * hold an integer string or parseInt throws. Picking an entry stores that index as a string
	 * and closes the dialog at once; there is no confirm button.
	 */
	private void onChangeLanguage(int position) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this,R.style.FinaAlertDialog)
				.setTitle(R.string.ena).setSingleChoiceItems(R.array.languages,
						Integer.parseInt(GetDataManager().GetParamValue("lang")
								),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {								

								GetDataManager().SetParamValue("lang", String.valueOf(which));
								
								dialog.dismiss();

							}
						});

		alert.create().show();
	}

	private void getServer(int position) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.settings_server,
				(ViewGroup) findViewById(R.id.linearLayoutSettingsServer), true);
		final CheckBox statCheck = (CheckBox) view.findViewById(R.id.checkIsStaticIp);
		final EditText editServAddr = (EditText) view.findViewById(R.id.txtSettServerName);
		final EditText editServUnique = (EditText) view
				.findViewById(R.id.txtSettServerUnique);

		// When checked, the address is fixed and only the unique code is editable
		statCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				editServAddr.setEnabled(!isChecked);
				editServUnique.setEnabled(isChecked);
				if(isChecked){
					// The text set here replaces whatever the user typed, and unchecking clears
					// it.
					editServAddr.setText("demo.server.example:8069");
				}else{
					editServAddr.setText("");
				}
			}
		});

		AlertDialog.Builder alert = new AlertDialog.Builder(this,R.style.FinaAlertDialog)
				.setTitle(items.get(position).get("text").toString())
				.setView(view)
				.setPositiveButton(
						getResources().getString(R.string.shenaxva),
						new DialogInterface.OnClickListener() {
							// On confirm, saves the checkbox as "1" or "0" under isDynamicIP and
							// the two fields' text as typed. Cancel saves nothing.
							public void onClick(DialogInterface dialog,
									int whichButton) {
								GetDataManager().SetParamValue("isDynamicIP",
										statCheck.isChecked() ? "1" : "0");
								GetDataManager().SetParamValue("serviceAddr",
										editServAddr.getText().toString());
								GetDataManager().SetParamValue(
										"servUniqueCode",
										editServUnique.getText().toString());

							}
						})
				.setNegativeButton(
						getResources().getString(R.string.daxurva),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});

		alert.create().show();
		// This runs after show, with the listener already attached, so setChecked(true) also fires
		// it. That fills in the fixed address and enables the unique-code field. When the box
		// stays unchecked, the listener does not run and the stored address is loaded instead.
		if (GetDataManager().GetParamValue("isDynamicIP").contentEquals("1")) {
			statCheck.setChecked(true);
			editServAddr.setEnabled(false);
		} else {
			editServAddr.setText(GetDataManager().GetParamValue(
					"serviceAddr"));
		}
		editServUnique.setText(GetDataManager().GetParamValue(
				"servUniqueCode"));
	}

	/**
	 * Loads a list for the setting named by the first parameter and shows it as a single-choice
	 * dialog. A progress dialog covers the load. A null result, which any unhandled ID produces,
	 * just closes that dialog and shows nothing.
	 */
	private class OnSettingsTask
	extends
	AsyncTask<Integer, Void, ArrayList<HashMap<String, String>>> {

		private ProgressDialog mDialog;
		/**
		 * Written in doInBackground and read on the main thread in onPostExecute, which AsyncTask
		 * runs after the background work ends.
		 */
		private int mSign = -1;		
		private OnSettingsTask() {
			mDialog = new ProgressDialog(PreferencesActivity.this,R.style.FinaDialog);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Integer... params) {			
			mSign = params[0];
			SyncModule sync = new SyncModule(GetDataManager(),
					getApplicationContext());

			switch (params[0]) {
			case R.string.distributoris_ID:
				return sync.GetDistributors();			
			default:
				break;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

			mDialog.setMessage(getResources().getString(
					R.string.gtxovt_daelodot));
			mDialog.show();

		}

		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
			mDialog.dismiss();

			if (result != null) {
				// With -1, no row is preselected when the setting has no case below.
				int position = -1;
				
				switch (mSign) {
				case R.string.distributoris_ID:
					String distributorID = GetDataManager().GetParamValue("distributorID");
					// Preselects the entry that Functions locates for the currently saved
					// distributor ID.
					position = Functions.getArrayListPosition(result, distributorID);
					break;				
				default:
					break;
				}
				
				AlertDialog.Builder alert = new AlertDialog.Builder(PreferencesActivity.this,R.style.FinaAlertDialog)
						.setSingleChoiceItems(Functions.SettingsArrayToCharSequence(result), position,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										// Each result row must carry "id" and "name" keys. Both
										// are saved, so the chosen distributor's name is available
										// without reloading.
										String key = result.get(id).get("id");
										
										switch (mSign) {
										case R.string.distributoris_ID:	
											GetDataManager().SetParamValue("distributorID",key);
											GetDataManager().SetParamValue("DistrName",result.get(id).get("name"));
											break;	
										}
										dialog.dismiss();
									}
								}).setCancelable(true);
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			} 			
		}
	}
}
