/*
 * Shows the activity_not_paid_out layout under the common custom title, with no logic of its own.
 */
package fina.app.reports;

import android.os.Bundle;

import fina.app.main.CustomTitle;
import fina.app.main.R;

public class NotPaidOutActivity extends CustomTitle{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_not_paid_out);
	}
}
