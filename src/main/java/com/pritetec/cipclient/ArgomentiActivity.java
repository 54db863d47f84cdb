/*
 * Lets the user choose which topics to follow and which towns to receive messages from. Both
 * choices are kept in a local MessageDbHelper store and exchanged with the server through Volley
 * POST requests. On creation it shows the stored topics or asks whether to reload them, requests
 * the topic list from the server, and copies the bundled location database from assets if needed
 * before filling the town autocomplete. Ticking a topic row writes its flag to the store, picking
 * a town adds an ISTAT-code preference, and LocalityDialog lists and deletes those preferences.
 * Confirming with the close button posts flags and towns to the server and opens MainCip.
 */
package com.pritetec.cipclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArgomentiActivity extends Activity{
    /**
     * Row map most recently read by TopicAdapter.getView or by a list click; each of those
     * overwrites it.
     */
    HashMap<String, String> elemento;
    /**
     * Activity-wide toggle read and flipped by LocalityAdapter.getView to pick the next row
     * background.
     */
    boolean alternatecolor;
    Button menuButton;
    Button closeButton;
	ListView topicList;
    CheckBox topicCheckBox;
	TopicAdapter topicAdapter;
	/**
	 * Holds topics with their flags and the town preferences; sendPreferences' getParams replaces
	 * it with a new helper.
	 */
	MessageDbHelper topicStore;
	Map<String, String> requestParams;
	/**
	 * Built once in onCreate and shown from the options menu; its lists are rebuilt each time it
	 * starts.
	 */
	LocalityDialog localityDialog;

    AutoCompleteTextView cityInput;
    /**
     * Source of town names and their ISTAT codes, used both for the autocomplete and for turning
     * stored codes back into names.
     */
    LocationDbHelper locationDb;

    /**
     * Posts the user's current topic flags and town codes to the registration endpoint; failures
     * only show a toast, and success just logs the reply.
     */
    private void sendPreferences() {
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                ServerConfig.getBaseUrl() + ServerConfig.getRegisterPath(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("ArgomentiActivity", "InvioAsyncVolley - RESPONSE - " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Errore aggiornamento preferenze, ritenta!", Toast.LENGTH_LONG).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the values sent are
                // read from the store at that moment, not when sendPreferences was called.
                topicStore = new MessageDbHelper(getApplicationContext());
                Map<String, String> params = new HashMap();
                String android_id = Settings.Secure.getString(ArgomentiActivity.this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Fixed form fields: regId is always "-", oper is "reg", and the device's
                // ANDROID_ID identifies the client; argomenti and aree_interesse come as strings
                // prepared by the store.
                params.put("regId", "-");
                params.put("uniqueid", android_id);
                params.put("oper", "reg");
                params.put("argomenti",topicStore.getTopicFlagsString());
                params.put("aree_interesse", topicStore.getCitiesString());

                Log.i("ArgomentiActivity",  "getParams - parametri passati - " + params.toString());
                return params;
            }
        };
        // The request is queued on a new request queue for this context and runs
        // asynchronously; this method returns before any response arrives.
        Volley.newRequestQueue(this).add(postRequest);
    }

    /**
     * Does no background work: doInBackground returns an empty string and onPostExecute redraws
     * the topic list from the local store on the UI thread.
     */
    private class LoadTopicsTask extends AsyncTask<String, Void, String> {

        @Override
		protected String doInBackground(String... params) {
            return "";
		
			}
		
			@Override
		protected void onPostExecute(String result) {
			refreshTopicList();
			}
    }

    /**
     * Feeds every name from getAllNames into the autocomplete dropdown; it must run only once the
     * location database file exists, which is why onCreate calls it after the copy check.
     */
    private void loadCities(String contains) {
        String cities[] = locationDb.getAllNames();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, cities);
        cityInput.setAdapter(adapter);
    }

    /**
     * Each array element must carry "id" and "argomento"; an element missing either is logged and
     * skipped while the rest are still inserted, each with flag "0" (unselected).
     */
    private void storeTopics(JSONArray topicsArr) {
        for(int i=0;i<topicsArr.length();i++){
            try{
                JSONObject mObj = topicsArr.getJSONObject(i);
                topicStore.insertTopic(mObj.getString("id"), mObj.getString("argomento"), "0");
            }catch(JSONException e){Log.e("Error2JSON",e.getMessage());}

        }
        refreshTopicList();
    }

    private void refreshTopicList() {
		// Rebuilds the adapter from a fresh read of the store, so any flag changes already written
		// by checkbox clicks show up.
		final ArrayList<HashMap<String, String>> topics = topicStore.getTopics();
        topicAdapter = new TopicAdapter(
                getApplicationContext(), topics,
                R.layout.layoutargomenti, new String[] { "argomento", "id", "flag" },
                new int[] { });

		topicList.setAdapter(topicAdapter);
		topicList.invalidateViews();
	}

    /**
     * Copies the asset location.db into the app's database path in 1024-byte chunks; a 2500-byte
     * file is written as 1024, 1024 and 452 bytes before read signals the end.
     */
    private void copyLocationDb() throws IOException {
            InputStream myInput = getApplicationContext().getAssets().open("location.db");
            String outFileName = getApplicationContext().getDatabasePath("location.db").getPath();
            OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Request the current topics from server
     */
    private void fetchTopics() {
        // The reply is expected to be a JSON array of topic objects; on a parse error only a log
        // entry is made and the store is left as it was.
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                ServerConfig.getBaseUrl() + "cipserv/elencoargomenticli.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jArrayTopics = new JSONArray(response);
                            storeTopics(jArrayTopics);
                        } catch (JSONException e) {
                            Log.e("Error1JSON", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Errore recupero argomenti, ritenta!", Toast.LENGTH_LONG).show();
                        Log.i("ArgomentiActivity", "onErrorResponse: " + error.getMessage());
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                // The server selects the topic list through the single "action" field.
                params.put("action","argomenti");
                return params;
            }
        };
        Volley.newRequestQueue(this).add(postRequest);
    }

    protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle("CIP! ARGOMENTI");
			setContentView(R.layout.activity_argomenti);
            // Reset so the first locality row drawn gets the roundeditems2 background.
            alternatecolor = false;
            localityDialog = new LocalityDialog(this, true);

            closeButton=findViewById(R.id.btChiudiCancellaLocalita);
			closeButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
                    // Only the "SI" answer sends preferences and leaves; the negative button does
                    // nothing, which just closes the dialog.
                    new AlertDialog.Builder(ArgomentiActivity.this)
                    .setTitle("Elenco Argomenti")
                    .setMessage("Confermi le scelte effettuate e torni alla lista inserzioni?")
                    .setNegativeButton("NO CONTROLLO ANCORA",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                }
                            }
                    )
                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The preference request is only queued here and completes on its own;
                            // MainCip is started immediately without waiting for the response.
                            sendPreferences();
                            Intent myI = new Intent(getApplicationContext(), MainCip.class);
                            ArgomentiActivity.this.startActivityForResult(myI, 0);
                        }
                    }
                    )
                    .show();
				}
			});

            menuButton=findViewById(R.id.btMenuArg);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArgomentiActivity.this.openOptionsMenu();
                }
            });



			topicList = findViewById(R.id.listArgomentiScelta);
			topicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
				@Override
				public void onItemClick(AdapterView<?> a, View v, int i, long id) {
					Object o = topicList.getItemAtPosition(i);
					
					// Remembers the clicked row's map; tick changes themselves are handled by the
					// checkbox listener in TopicAdapter.
					elemento= (HashMap<String, String>)o;

				}
			});

		// Both helpers must exist before the topic read below and before the autocomplete and
		// locality handlers use them.
		topicStore = new MessageDbHelper(this);
        locationDb = new LocationDbHelper(this);
		final ArrayList<HashMap<String, String>> topics = topicStore.getTopics();
		// With no stored topics the list is drawn empty and filled when the server reply from
		// fetchTopics arrives; otherwise the user decides whether to reload.
		if (topics.size()==0){
            requestParams = new HashMap<>();
            requestParams.put("var1","");
            requestParams.put("var2","");
            requestParams.put("action","argomenti");

            new LoadTopicsTask().execute("");

        } else {

            new AlertDialog.Builder(ArgomentiActivity.this)
                    .setTitle("Elenco Argomenti")
                    .setMessage("AGGIORNO ARGOMENTI DAL SERVER?")
                    .setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    refreshTopicList();

                                }
                            }
                    )
                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // If clearing fails, nothing is reloaded and the old list stays;
                            // otherwise the emptied list is shown and filled again from the server.
                            if (topicStore.clearTopics()) {
                                requestParams = new HashMap<>();
                                requestParams.put("var1","");
                                requestParams.put("var2","");
                                requestParams.put("action","argomenti");

                                new LoadTopicsTask().execute("");
                                fetchTopics();
                            }
                        }
                    }
                    )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                refreshTopicList();
                            }
                        }).show();
        }


        cityInput = findViewById(R.id.autoCompleteTextView1);
        cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String cityName = (String) parent.getItemAtPosition(position);
                // An empty code means the chosen name has no match in the location database; the
                // method then returns early and the typed text is left in place.
                String cityCode = locationDb.getIstatCodeByName(cityName);
                if (cityCode.equals("")){
                    Toast.makeText(getApplicationContext(),
                            "Il nome inserito non sembra appartenere ad una città valida", Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Checking first keeps a town from being stored twice; each of the three outcomes
                // is reported in its own dialog.
                if (!(topicStore.preferenceExists(cityCode))){
                    // insert city preference
                    if (topicStore.insertPreference(cityCode)) {
                        new AlertDialog.Builder(ArgomentiActivity.this).setTitle(
                                "CITTA' "+ cityInput.getText() + " AGGIUNTA!")
                                .setMessage("Protrai ricevere messaggi dalla località indicata.")
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }})
                                .show();
                    } else {
                        new AlertDialog.Builder(ArgomentiActivity.this).setTitle(
                                "CITTA' "+ cityInput.getText() + " NON INSERITA!")
                                .setMessage("Ripetere l'inserimento")
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }})
                                .show();
                    }

                } else {
                    new AlertDialog.Builder(ArgomentiActivity.this).setTitle(
                            "CITTA' "+ cityInput.getText() + " GIA' INSERITA!")
                            .setMessage("Sei già abilitato a ricevere notizie dalla località che hai indicato.")
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }})
                            .show();
                }
                // Cleared only after a valid town was handled, so the field is ready for the next
                // entry.
                cityInput.setText("");
            }
        });

        // The bundled database is copied only when the helper reports it missing; if the copy
        // fails the autocomplete is left without cities and a toast reports it.
        if (!locationDb.isDatabaseAvailable()) {
            try {
                copyLocationDb();
                loadCities("");
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), "NO DB LUOGHI TROVATO", Toast.LENGTH_LONG).show();
                Log.e("ArgomentiActivity", "onCreate: NO DB LUOGHI TROVATO", e);
            }
        } else loadCities("");

        // Requests the topic list from the server on every creation, whichever branch was taken
        // above.
        fetchTopics();
		}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menuargomenti, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // item1 goes to MainCip without sending preferences, unlike the close button; item2
            // opens the locality list.
            if (item.getItemId()==R.id.item1){
                Intent myI = new Intent(getApplicationContext(), MainCip.class);
                this.startActivityForResult(myI, 0);
                return true;
            } else if(item.getItemId() == R.id.item2) {
                localityDialog.show();
                return true;
            }
            return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog listing the stored town preferences by name; tapping one asks for confirmation and
     * deletes it from the store.
     */
    public class LocalityDialog extends Dialog {

        private ListView localityList;
        SimpleAdapter localityAdapter;
        private HashMap<String, String> currentLocality;
        private Button closeButton;

        protected LocalityDialog(Context context, boolean cancelable) {
            super(context);
        }

        /**
         * Turns each stored preference into a row holding its id and the town name looked up from
         * its ISTAT code in "citta".
         */
        public void reloadLocalities() {
            ArrayList<HashMap<String, String>> preferences = topicStore.getPreferences();
            ArrayList<HashMap<String,String>> localities = new ArrayList<>();
            for(HashMap<String, String> item: preferences) {
                currentLocality = item;
                HashMap<String,String> locality = new HashMap<>();
                locality.put("id",currentLocality.get("id"));
                // A preference stores the ISTAT code under "citta", so the displayed value is
                // replaced by the name from the location database.
                locality.put("citta",locationDb.getNameByIstatCode(currentLocality.get("citta")));
                localities.add(locality);
            }
            localityAdapter = new LocalityAdapter(
                    getApplicationContext(), localities,
                    R.layout.localitalayperlistviewlocalita_layout, new String[] { "citta" },
                    new int[] { R.id.txtLocalita });

            localityList.setAdapter(localityAdapter);
            localityList.invalidateViews();
        }

        public class LocalityAdapter extends SimpleAdapter{

            private  int[] colors = new int[] { 0x50FFFAAA, 0x500000FF };

            public LocalityAdapter(Context context, List<HashMap<String, String>> data, int resource,
                               String[] from, int[] to) {
                super(context, data, resource, from, to);
            }

            @SuppressLint("NewApi")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Text binding to txtLocalita is done by SimpleAdapter; only the background is
                // chosen here.
                View view = super.getView(position, convertView, parent);
                int colorPos = position % colors.length;
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                // alternate the rounded backgrounds from one row to the next
                if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN){
                    // The choice follows the shared alternatecolor flag, which flips on every
                    // getView call, so it depends on the order rows are drawn rather than on
                    // position; older APIs need setBackgroundDrawable since setBackground appeared
                    // in Jelly Bean.
                    if (alternatecolor){
                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundeditems));
                        alternatecolor=false;
                    }else{
                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundeditems2));
                        alternatecolor=true;
                    }
                }else{
                    if (alternatecolor){
                        view.setBackground(getResources().getDrawable(R.drawable.roundeditems));
                        alternatecolor=false;
                    }else{
                        view.setBackground(getResources().getDrawable(R.drawable.roundeditems2));
                        alternatecolor=true;
                    }
                }


                return view;


            }

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The window feature must be requested before setContentView, otherwise the platform
            // rejects it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.listviewlocal_layout);

            closeButton=findViewById(R.id.btChiudiCancellaLocalita);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dismiss();
                }
            });
            localityList = findViewById(R.id.listView1);

            localityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    Object o = localityList.getItemAtPosition(i);

                    HashMap<String, String> elemento = (HashMap<String, String>) o;
                    // The preference id is captured for the delete action; the town name only
                    // appears in the confirmation text.
                    final String localityId = elemento.get("id");
                    String locality = elemento.get("citta");
                    new AlertDialog.Builder(ArgomentiActivity.this).setTitle("Elimina località")
                            .setMessage("Confermi l'eliminazione della località " + locality + " ?")
                            .setNegativeButton("ANNULLA",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    }).setPositiveButton("ELIMINA",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // After deleting, the list is rebuilt from the store so the
                                    // removed town disappears at once.
                                    topicStore.deletePreference(localityId);

                                    reloadLocalities();
                                }
                            }).show();
                }
            });

        }

        @Override
        protected void onStart() {
            // Runs each time the dialog is shown, so preferences added through the autocomplete
            // meanwhile are listed.
            reloadLocalities();
        }

        @Override
        protected void onStop() {

        }
    }

    /**
     * Draws topic rows as checkboxes whose state mirrors the "flag" column and writes changes
     * straight back to the store.
     */
    public class TopicAdapter extends SimpleAdapter {

		private int[] colors = new int[] { 0x99FBFFBC, 0x99FFFFFF };
	
		public TopicAdapter(Context context, List<HashMap<String, String>> data, int resource,
                            String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Rows alternate between the two colours by position: row 0 gets 0x99FBFFBC, row 3
			// gives 3 % 2 = 1 and gets 0x99FFFFFF.
			int colorPos = position % colors.length;
            topicCheckBox = view.findViewById(R.id.ckArgomento);
            elemento =(HashMap<String, String>)topicList.getItemAtPosition(position);
            // A flag of "1" (in any case) means the topic is selected; any other value shows the
            // box unticked.
            topicCheckBox.setChecked(elemento.get("flag").equalsIgnoreCase("1"));
            // The topic id is kept on the checkbox so the click listener can tell which topic to
            // update.
            topicCheckBox.setTag(elemento.get("id"));
            topicCheckBox.setText(elemento.get("argomento"));
		    view.setBackgroundColor(colors[colorPos]);

            topicCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The clicked view is the checkbox itself, and findViewById on a view returns
                    // that view when its own id matches.
                    CheckBox topicCB = v.findViewById(R.id.ckArgomento);

                    String flagstring = "0";
                    if (topicCB.isChecked()) {
                        flagstring = "1";
                    }
                    // The new flag is stored at once, so later refreshes and sendPreferences see
                    // it without further saving.
                    topicStore.updateTopicFlag(topicCB.getTag().toString(), flagstring);
                    Toast.makeText(getApplicationContext(),
                            "Selezione argomento effettuata", Toast.LENGTH_SHORT).show();
                }
            });
			return view;
		}

    }

}
