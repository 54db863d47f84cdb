/*
 * Shows the privacy notice, rendered from the HTML held in the txtPrivacy string resource, inside
 * a TextView made scrollable.
 */
package com.pritetec.cipclient;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class InfoPrivacyActivity extends Activity {
    TextView tvInfoPrivacy;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_privacy);
			setTitle("CIP! Privacy");
		
	   	tvInfoPrivacy=findViewById(R.id.textView);
	   	tvInfoPrivacy.setMovementMethod(new ScrollingMovementMethod());
	   	
        // Html.fromHtml turns the resource's markup into styled text before it is displayed.
        tvInfoPrivacy.setText(Html.fromHtml(getString(R.string.txtPrivacy)));
        }

}
