/*
 * Lets the user pick which database to work with, then hands off to FinaActivity. On start it asks
 * for the phone-state and storage permissions. Once storage access is granted, either at once or
 * through the permission callback with request code 1, it loads the database entries from
 * DataBases. When there is more than one entry they are listed for the user to choose. Otherwise,
 * or if building the list throws, the entry at index 0 is used. The chosen entry's file, name and
 * version go into the "DataBase" preferences before FinaActivity starts and this activity
 * finishes.
 */
package fina.app.main;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.app.ActivityCompat;

import dbgenerator.DataBases;

import java.util.ArrayList;
import java.util.HashMap;

public class DataBaseActivity extends ListActivity {

	/**
	 * Entries from DataBases; each map is read by the keys "name", "file" and "version", and list
	 * positions index straight into it.
	 */
	private ArrayList<HashMap<String, String>> array;
	private DataBases dbases;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.fina_title));
		int permission_read = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		if (permission_read != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
		}
		int permission_write = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission_write != PackageManager.PERMISSION_GRANTED) {
				// Request code 1 is the one onRequestPermissionsResult reacts to, so without
				// storage access initialization waits for that callback.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}else {
			dbInitialize();
		}
	}
	
	private void dbInitialize(){
		dbases = new DataBases(this);
		dbases.onInitDataBase();
		array = dbases.getDataBases();
		try {
			// A single entry needs no choice, so it is stored and opened directly.
			if(array.size() > 1){
				fillList();
			}else{
				this.setPreferences(0);
				this.redirectToFinaActivity();
			}
		}catch (Exception ex){
			this.setPreferences(0);
			this.redirectToFinaActivity();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the storage request (code 1) resumes initialization; the phone-state result (code
		// 2) triggers nothing here.
		switch (requestCode) {
			case 1: {
				dbInitialize();
			}
		}
	}

	public void fillList(){
		// Each row shows the entry's "name" value in the platform's single-text item layout.
		ListAdapter adapter = new SimpleAdapter(this, array, 
				android.R.layout.simple_list_item_1, new String[] {"name"}, 
				new int[] {android.R.id.text1});
		setListAdapter(adapter);
	}
	
	@Override
	protected void	onListItemClick(ListView l, View v, int position, long id){
		// The adapter is built from array itself, so the clicked position is the index of the
		// chosen entry.
		this.setPreferences(position);
		this.redirectToFinaActivity();
	}
	
	private void setPreferences(int position){
		HashMap<String, String> tmp = array.get(position);
		
		SharedPreferences preferences = getSharedPreferences("DataBase",MODE_PRIVATE);		
		SharedPreferences.Editor editor =  preferences.edit();
		editor.putString("currentBase", tmp.get("file"));
		editor.putString("currentBaseName", tmp.get("name"));
		// The version is kept as a string in the entry and stored as an int.
		editor.putInt("currentVersion", Integer.parseInt(tmp.get("version")));
		editor.apply();
	}
	
	private void redirectToFinaActivity(){
		Intent intent = new Intent(this, FinaActivity.class);
		startActivity(intent);
		// Finishing removes this chooser from the back stack, so Back from FinaActivity does not
		// return here.
		finish();
	}
}
