/*
 * Shows the app's how-it-works text, rendered from the HTML in the Informazioni string resource,
 * in a scrollable TextView.
 */
package com.pritetec.cipclient;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class InfoActivity extends Activity {
    TextView tvInfo;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
			setTitle("CIP! Come funziona");
		
	   	tvInfo=findViewById(R.id.txtLocLista);
	   	// The scrolling movement method lets a plain TextView scroll long text without a
	   	// ScrollView.
	   	tvInfo.setMovementMethod(new ScrollingMovementMethod());
	   	
        tvInfo.setText(Html.fromHtml(getString(R.string.Informazioni)));
        }

}
