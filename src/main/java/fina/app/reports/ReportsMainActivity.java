/*
 * Lists the report titles the user may open and starts the matching report activity when one is
 * tapped. Eight titles are always listed. Others are added only when the data manager parameter
 * custInv, schedule or supervisorReports equals "1". The click handler finds the target by
 * comparing the tapped text with the same string resources, so each title must stay distinct and
 * match between the two methods.
 */
package fina.app.reports;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.util.ArrayList;

public class ReportsMainActivity extends CustomTitle {

	     private ListView lvReports;

	     /**
	      * Targets are chosen by text, not by position, so the order of the list can change
	      * without changing this mapping.
	      */
	     AdapterView.OnItemClickListener onlistItemClick = new AdapterView.OnItemClickListener()
	     {
	    	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	         {
	    		String val = lvReports.getItemAtPosition(position).toString();
	    		Intent intent = getIntent();
	    		 
	    		if(val.contentEquals(getResources().getString(R.string.momcodeblebis_brunva)))
	    		{
	    			intent = new Intent(ReportsMainActivity.this, CustomersDebtActivity.class);
	    		}
	    		else if(val.contentEquals(getResources().getString(R.string.gaxidvebi_jamuri)))
	    		{
	    			intent = new Intent(ReportsMainActivity.this, SalesSummaryActivity.class);
	    		}else if(val.contentEquals(getResources().getString(R.string.mighebuli_tanxebi))){
	    			intent = new Intent(ReportsMainActivity.this, SummInActivity.class);
	    		}else if(val.contentEquals(getResources().getString(R.string.zeddebulis_reestri))){
	    			intent = new Intent(ReportsMainActivity.this, ZeddebulisReestrArctivity.class);
	    		}else if(val.contentEquals(getResources().getString(R.string.tanxis_amogebis_reestri)))
	    		{
	    			intent = new Intent(ReportsMainActivity.this, TanxisAmogebisReestrActivity.class);
	    		}else if(val.contentEquals(getResources().getString(R.string.samushaos_shesrulebis_reestri)))
	    		{
	    			intent = new Intent(ReportsMainActivity.this, SamushaosReestrActivity.class);
	    		}else if(val.contentEquals(getResources().getString(R.string.saqonlis_nashtebi_bortze)))	    		
	    		{
	    			// Both product rest reports open the same activity; the "id" extra (user here,
	    			// store below) and the title resource id decide what it shows.
	    			intent = new Intent(ReportsMainActivity.this, ProductFinalRestActivity.class); 
    				intent.putExtra("id", GetDataManager().GetParamValue("user"));
    				intent.putExtra("title", R.string.saqonlis_nashtebi_bortze);
	    		}
	    		else if(val.contentEquals(getResources().getString(R.string.saqonlis_nashtebi_sawyobshi)))
	    		{
	    			intent = new Intent(ReportsMainActivity.this, ProductFinalRestActivity.class); 
    				intent.putExtra("id", GetDataManager().GetParamValue("storeID"));
    				intent.putExtra("title", R.string.saqonlis_nashtebi_sawyobshi);
	    		} else if(val.contentEquals(getResources().getString(R.string.myidvelis_agcerebi)))
	    		{
	    			intent = new Intent(ReportsMainActivity.this, CustomerInventoriesActivity.class); 
	    		}else if(val.contentEquals(getResources().getString(R.string.tanxis_gegma)))
	    		{
	    			intent = new Intent(ReportsMainActivity.this, AmountScheduleActivity.class); 
	    		}else if(val.contentEquals(getResources().getString(R.string.distributoris_nashtebi_bortze)))
	    		{
	    			intent = new Intent(ReportsMainActivity.this, SupervisorDistrRestActivity.class); 
	    		} else if(val.contentEquals(getResources().getString(R.string.distributoris_nashtebi_misamartebit)))
	    		{
	    			intent = new Intent(ReportsMainActivity.this, SupervisorDistrRestByAddressActivity.class); 
	    		}
	    		else if(val.contentEquals(getResources().getString(R.string.myidvelebis_detaluri_brunva)))
	    		{
	    			intent = new Intent(ReportsMainActivity.this, CustomersDetailDebtActivity.class); 
	    		}
	    		else
	    		{
	    			intent = new Intent();
	    		}
	    		startActivity(intent);
	         }
	     };
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.reports);
		setHeaderTitle(getResources().getString(R.string.reports));
		FillReportsList();	
	}

	
	private void FillReportsList()
	{
		lvReports = (ListView)findViewById(R.id.lvReports);

		ArrayList<String> arrayList = new ArrayList<String>();
		
		arrayList.add(getResources().getString(R.string.momcodeblebis_brunva));
		arrayList.add(getResources().getString(R.string.gaxidvebi_jamuri));
		arrayList.add(getResources().getString(R.string.mighebuli_tanxebi));
		arrayList.add(getResources().getString(R.string.saqonlis_nashtebi_bortze));
		arrayList.add(getResources().getString(R.string.saqonlis_nashtebi_sawyobshi));
		arrayList.add(getResources().getString(R.string.zeddebulis_reestri));
		arrayList.add(getResources().getString(R.string.tanxis_amogebis_reestri));
		arrayList.add(getResources().getString(R.string.samushaos_shesrulebis_reestri));		
		// The customer inventories report appears only when custInv is "1".
		if(GetDataManager().GetParamValue("custInv").contentEquals("1"))
			arrayList.add(getResources().getString(R.string.myidvelis_agcerebi));
		
		String schedule = GetDataManager().GetParamValue("schedule");
		if(schedule.contentEquals("1")){
			arrayList.add(getResources().getString(R.string.tanxis_gegma)); 
		}

		// supervisorReports "1" adds the three supervisor-level reports, including the detailed
		// customer debt turnover.
		String supervisorReports = GetDataManager().GetParamValue("supervisorReports");
		if(supervisorReports.contentEquals("1"))
		{
		arrayList.add(getResources().getString(R.string.distributoris_nashtebi_misamartebit));
		arrayList.add(getResources().getString(R.string.distributoris_nashtebi_bortze));
		arrayList.add(getResources().getString(R.string.myidvelebis_detaluri_brunva));
		}
		
		
		// Each row is a plain text item, and its text is what the click handler compares.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayList);
		lvReports.setAdapter(arrayAdapter);
		lvReports.setOnItemClickListener(onlistItemClick);
		
	}

		
}
