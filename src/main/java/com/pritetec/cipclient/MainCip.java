/*
 * Main screen that lists inserzioni kept in the local MessageDbHelper store and keeps that store
 * in step with the server and with pushed messages. onCreate binds the views, starts registration,
 * registers two local receivers and fills the list. Every path that changes the store ends in
 * refreshList, which rebuilds InserzioniAdapter from store.getMessages(). The menu's refresh item
 * posts the stored topic flags and cities through fetchInserzioni, which empties the table and
 * refills it from the JSON reply. Broadcasts named custom-event-name, sent by
 * MyGCMListenerService, add a pushed row; registrationComplete shows the token in displayView.
 * Each row's title holds semicolon-separated parts that InserzioniAdapter splits into title,
 * location and alert level.
 */
package com.pritetec.cipclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainCip extends Activity {


    Button postButton,optionsButton,sortButton;
    TextView displayView;
    String pendingMessage;
    String uniqueId = "";
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver tokenReceiver;
    ListView messageList;
    TextView dateView;
    TextView titleView;
    TextView locationView;
    ImageView iconView;
    Context appContext;
    HashMap<String, String> currentItem;

    MessageDbHelper store;

    /**
     * Used by RateTask as both the connect and the socket timeout, in milliseconds, so a stalled
     * server ends the post after about 15 seconds per phase.
     */
    static int timeoutMs = 15000;

    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private static final Random RANDOM = new Random();
    private final AtomicInteger id = new AtomicInteger();


    /**
     * Form fields for RateTask. The post button fills them on the UI thread and doInBackground
     * copies every entry into the request body, so keys put earlier stay until overwritten.
     */
    Map<String, String> requestParams;
    InserzioniAdapter listAdapter;

 public MainCip() {
       // Receivers are built in the constructor but read store, displayView and messageList, which
       // only onCreate sets; a broadcast before onCreate would hit null fields.
       messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                String message = intent.getStringExtra("message");
                String dt_insrz = intent.getStringExtra("dt_insrz");
                String imglnk = intent.getStringExtra("imglnk");
                String idi = intent.getStringExtra("idi");
                String idc = intent.getStringExtra("idc");
                // Message "0" with image link "0.0" is the signal MyGCMListenerService relays
                // after resyncing topics. It only shows a toast and stores no row; any other
                // message goes to the store.
                if (message.equalsIgnoreCase("0")&&(imglnk.equalsIgnoreCase("0.0")))
                {Toast.makeText(getApplicationContext(), "Aggiornamento automatico App effettuato!",
                        Toast.LENGTH_LONG).show();}
                else
                {
                    // Insert only when no such row is stored yet (MyGCMListenerService has
                    // usually stored it already), so a relayed message adds no duplicate row.
                    boolean inserito=store.messageExists(dt_insrz, message,idc,imglnk);
                    if (!(inserito)){
                        store.insertMessage(dt_insrz,idi, message, currentTimestamp(), ServerConfig.getProjectId(),imglnk,idc);

                    }
                }
                // Runs for both kinds of message, so the list reflects the store after every
                // broadcast.
                refreshList();
            }
        };

        this.tokenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String token = intent.getStringExtra("Token");
                displayView.setText(token);
            }
        };

    }

    /**
     * Registration goes through RegistrationIntentService only when Play Services are usable. On
     * failure checkPlayServices may already have shown its own dialog or finished the activity,
     * and the toast is shown as well.
     */
    private void startRegistrationService() {
        if (checkPlayServices()) {
            Log.i("ControllaPlayService", "Eseguo");
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        } else {
            Toast.makeText(getApplicationContext(),"Installare o aggiornare Google Play Services",Toast.LENGTH_LONG).show();

        }

    }

    private void ignoreMessage(Context context, String messageId) throws IOException {
    }



    /**
     * Posts the topic flags (opz), city list (loc) and excluded ids (escinserz) as form fields.
     * Volley calls getParams when it builds the body and delivers onResponse on the main thread.
     * The reply must be a JSON array of objects with string keys dtinserim, cod_inserz, tit,
     * dtscad and img.
     */
    private void fetchInserzioni(Context context,String topicsflag,String citylist,String excluded) {


        String url = ServerConfig.getBaseUrl()+ "cipserv/recuperainserzioni.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        JSONArray arrayjson;
                        try {
                            // The array is parsed before the table is cleared, so a reply that is
                            // not a JSON array leaves the stored rows untouched. A missing key
                            // inside an object throws after clearing, which leaves only the rows
                            // inserted so far.
                            arrayjson = new JSONArray(response);
                            Boolean svuotato = store.clearMessages();

                            if (svuotato==true)
                            {  for (int i = 0; i < arrayjson.length(); i++) {
                                String dtinserim = arrayjson.getJSONObject(i).getString(
                                        "dtinserim");
                                String idinserzione = arrayjson.getJSONObject(i).getString(
                                        "cod_inserz");
                                String titoloinerzione = arrayjson.getJSONObject(i).getString(
                                        "tit");
                                String scadenza= arrayjson.getJSONObject(i).getString(
                                        "dtscad");
                                String imglnk=arrayjson.getJSONObject(i).getString(
                                        "img");
                                // Server rows are stored with empty strings as the fifth and
                                // seventh arguments, where pushed messages pass the project id and
                                // idc.
                                store.insertMessage(dtinserim,idinserzione, titoloinerzione, scadenza,"",imglnk,"");
                            }
                            }

                        } catch (JSONException e) {
                            Log.e("Error1JSON",e.getMessage());
                        }

                        // Also reached after a JSON error, so the list shows whatever the store
                        // holds at that point.
                        refreshList(); // Refresh dal DbLocale.

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors only raise a toast; the store is not touched.
                Toast.makeText(getApplicationContext(), "Errore recupero messaggi, ritenta!",
                        Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("action", "recuperainserzioni");
                params.put("opz", topicsflag);
                params.put("loc", citylist);
                params.put("escinserz", excluded);
                return params;
            }

        };
        // Adding request to request queue
        Volley.newRequestQueue(this).add(postRequest);

    }
    /**
     * Builds a new adapter from a fresh store read instead of updating the old one, then redraws
     * the visible rows.
     */
    private void refreshList() {
        ArrayList<HashMap<String, String>> items = store.getMessages();

        // SimpleAdapter pairs keys with view ids by position, so data fills txtScadData and
        // titolo_inserzione fills TitoloMessaggio; idinserzione has no matching id and is not
        // bound.
        listAdapter = new InserzioniAdapter(
                getApplicationContext(),
                items,
                R.layout.layoutmessaggi,
                new String[]{"data", "titolo_inserzione", "idinserzione"},
                new int[]{R.id.txtScadData,R.id.TitoloMessaggio});

        messageList.setAdapter(listAdapter);
        messageList.invalidateViews();
    }

    /**
     * Alternates two translucent row colours and rewrites the bound date and title text of each
     * row.
     */
    public class InserzioniAdapter extends SimpleAdapter {

        private int[] rowColors = {0x99FBFFBC, 0x99FFFFFF};

        public InserzioniAdapter(
                Context context,
                List<HashMap<String, String>> items,
                int resource,
                String[] from,
                int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView binds the raw map values first, so the text read below belongs to this
            // row even in a recycled view.
            View view = super.getView(position, convertView, parent);
            // Example: position 5 with two colours gives colorPos 1.
            int colorPos = position % rowColors.length;
            view.setBackgroundColor(rowColors[colorPos]);

            String text ="",text2="",tipallerta="";


            dateView = view.findViewById(R.id.txtScadData);
            titleView = view.findViewById(R.id.TitoloMessaggio);
            locationView = view.findViewById(R.id.txtLocNome);
            iconView = view.findViewById(R.id.imgTipo);
            currentItem = (HashMap<String, String>) messageList.getItemAtPosition(position);
            text=(String) titleView.getText();
            try {

                // Title is replaced only when all four parts are present
                String[] parts = text.split("[;]+");
                // For "Titolo;x;Luogo;2" the parts are Titolo, x, Luogo and 2. The split collapses
                // repeated semicolons, so "A;;B;C;1" also gives four parts.
                String title=parts[0];
                text2=parts[2];
                tipallerta=parts[3];
                text=title;
            }
            catch(Exception e){


            }

            // Levels 1–3 map to yellow, orange and red; any other value, or none, shows no icon,
            // so a recycled view does not keep the previous row's image.
            iconView.setImageResource(android.R.color.transparent);
            if (tipallerta.equalsIgnoreCase("1")) {iconView.setImageResource(R.drawable.allertagiallatonda);}
            if (tipallerta.equalsIgnoreCase("2")) {iconView.setImageResource(R.drawable.allertaarancionetonda);}
            if (tipallerta.equalsIgnoreCase("3")) {iconView.setImageResource(R.drawable.allertarossatonda);}


            // With fewer than four parts the split throws before text is reassigned, so the full
            // raw title is shown. With exactly three parts, text2 is already set and the third
            // part appears as location.
            titleView.setText(text);
            locationView.setText(text2);

            String datastr = (String) dateView.getText();
            try {

                // Expects day-month-year followed by a time, and keeps only the day-month-year
                // part. Text in any other layout throws ParseException, which leaves the bound
                // text as it was.
                dateView.setText(toDisplayDate(datastr));
            }
            catch(ParseException e){
            // Exception in date parsing

            }

            return view;
        }

    }


    /**
     * Returns true only when isGooglePlayServicesAvailable reports success (0). A resolvable
     * problem shows Google's dialog with request code 9000; otherwise the activity is finished.
     * onResume calls this on every resume, so the dialog can appear again.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != 0) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,

                        9000).show();
            }else {
                Toast.makeText(getApplicationContext(), "Questo dispositivo non è supportato", Toast.LENGTH_SHORT)
                        .show();

                finish();
            }
            return false;
        }
        return true;
    }
    /**
     * Runs a blocking form-encoded POST of requestParams on a background thread and shows the
     * reply text as a toast on the main thread.
     */
    private class RateTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {


            BasicHttpParams httppars = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httppars, timeoutMs);
            HttpConnectionParams.setSoTimeout(httppars, timeoutMs);
            HttpClient httpclient = new DefaultHttpClient(httppars);

            String server = ServerConfig.getBaseUrl()+ "cipserv/gradimentoinserzione.php";
            HttpPost httppost = new HttpPost(server);
            try
            // Add your data
            {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> entry : requestParams.entrySet())
                {
                    pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                httppost.setEntity(new UrlEncodedFormEntity(pairs));
                // Execute HTTP Post Request
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body only for status codes below 300. Higher
                // codes throw HttpResponseException, a ClientProtocolException, so they end in the
                // fallback text.
                return httpclient.execute(httppost, responseHandler);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }



            // Returned when the post fails; onPostExecute shows it exactly like a server reply.
            return "Non ho inviato nulla";



        }

        @Override
        protected void onPostExecute(String result) {

            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
        }

    }



    /**
     * Local time as year-month-day and hours:minutes:seconds on a 24-hour clock.
     */
    private String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    public String toDisplayDate(String originalDate) throws ParseException {
        // function for date convert in MainCip Class
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        Date dataoriginale = sdf.parse(originalDate);
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        return sdf2.format(dataoriginale);
    }
    /**
     * Removes at most one trailing dash: "a-b-" becomes "a-b", "a--" becomes "a-", and an empty
     * string is returned unchanged.
     */
    public String trimTrailingDash(String stringtotrim){
        if ((stringtotrim.length() > 0) && (stringtotrim.charAt(stringtotrim.length() - 1)=='-')) {
            stringtotrim = stringtotrim.substring(0, stringtotrim.length()-1);
        }
        return stringtotrim;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("CIP! App");
        setContentView(R.layout.activity_main_cip);
        displayView = findViewById(R.id.display);
        uniqueId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        appContext = getApplicationContext();
        requestParams = new HashMap<String, String>();
        messageList = findViewById(R.id.listArgomenti);
        // store and messageList must be set before refreshList runs and before the receivers are
        // registered, because both receivers and refreshList read them.
        store = new MessageDbHelper(this);

        startRegistrationService(); // servizio a registrare con CIP Service.
        AlarmScheduler.scheduleHeartbeat(this, 15, 60);

        postButton = findViewById(R.id.btnPostOnFB);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button fills the shared map and RateTask reads it. The string passed to
                // execute is not read.
                requestParams.put("regId", "");
                requestParams.put("uniqueid", uniqueId);
                requestParams.put("oper", "aderisco");
                new RateTask().execute("");

            }
        });

        sortButton = findViewById(R.id.btOrdina);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                refreshList();
            }
        });

        optionsButton = findViewById(R.id.btOptionsMenu);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Richiedo il menu
                openOptionsMenu();

            }
        });

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> item = (HashMap<String, String>) messageList.getItemAtPosition(position);
                displayView.setText("Ultimo selezionato:"+item.get("data"));
                Intent i = new Intent(getApplicationContext(), WebviewAct.class);
                // The inserzione code from the row map goes into both the POST body and the GET
                // url, so WebviewAct receives it either way.
                String postParameters ="action=visualizza_inserzione&var1="+item.get("codice_inserzione");
                i.putExtra("url", ServerConfig.getBaseUrl() + "cipserv/visinserzmob.php") ;
                i.putExtra("data",postParameters );
                i.putExtra("urlget",ServerConfig.getBaseUrl() + "cipserv/visinserzmob.php?action=visualizza_inserzione&var1="+item.get("codice_inserzione"));
                startActivityForResult(i,0);
            }
        });

        // Faccio un doppio Register.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("custom-event-name"));
        // messageReceiver listens for the action MyGCMListenerService sends. Both receivers are
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));

        refreshList(); // carica il DPLocale
        // An empty topic table means no choice has been stored yet, so the dialog offers
        // ArgomentiActivity. The list has already been loaded from the store above.
        if (store.getTopics().size()==0){
            try{
                new android.app.AlertDialog.Builder(this)
                        .setTitle("ATTENZIONE !")
                        .setMessage("Occorre effettuare la scelta degli argomenti e del luogo. (potrai cambiarli quando vuoi)")
                        .setPositiveButton("Vai alla scelta.", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                                Intent i = new Intent(getApplicationContext(), ArgomentiActivity.class);
                                startActivityForResult(i,0);
                            }
                        }).show();
            }
            catch(Exception e){//Handle exception here
                Log.i("OnCreateMainCip",e.getMessage());
            }
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.argomenti, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        try {
            ignoreMessage(appContext, pendingMessage);

        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        String topicsFlag;
        String cityList;
        int id=item.getItemId();
        // Only item1 returns true here. The other items, even when handled, fall through to
        // super.onOptionsItemSelected.
        if (id==R.id.item1) {
            Intent i = new Intent(getApplicationContext(), ArgomentiActivity.class);
            startActivityForResult(i, 0);
            return true;


        }
        if (id==R.id.item2) {
                 // Builds the request from stored choices: topic flags, and the city list with one
                 // trailing dash removed. No inserzioni are excluded.
                 topicsFlag = store.getTopicFlagsString();
                 cityList=store.getCitiesString();
                 cityList = trimTrailingDash(cityList);

            try {
                fetchInserzioni(getApplicationContext(),topicsFlag,cityList,""); // Recupero i dati lato server dando il flag degli argomenti
                // Per popolare il DB Locale con i messaggi.
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }


        };

        if (id==R.id.item3) {
            Intent i = new Intent(getApplicationContext(), InfoActivity.class);
            startActivityForResult(i, 0);
        }
        if (id==R.id.item4) {
            RegistrationDialog registrationDialog = new RegistrationDialog(this);
            registrationDialog.uniqueId=Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            registrationDialog.show();
        }
        if (id==R.id.item5) {
            Intent i = new Intent(getApplicationContext(), InfoPrivacyActivity.class);
            startActivityForResult(i, 0);
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();

    }
    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
