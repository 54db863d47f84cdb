/*
 * Shows the contents of the app's log file through LogFile and offers a button that clears that
 * file.
 */
package com.pritetec.cipclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LeggiLog extends Activity {

	TextView logViewer;
	LogFile logFile;
	Button clearButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leggi_log);
	    
	    logViewer = findViewById(R.id.textlogviewer);
		
	 	logFile = new LogFile();
		// The log is read once when the activity is created, so later entries appear only when it
		// is opened again.
		logViewer.setText(logFile.readLog(getBaseContext()));
		
		clearButton = findViewById(R.id.btClearLog); 
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the file is cleared here; the text already on screen stays until the
				// activity is reloaded.
				logFile.clearLog(getBaseContext());
			}
		});


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.leggi_log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is accepted with no action taken.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
