/*
 * Receives push messages and new tokens from Firebase Cloud Messaging. onMessageReceived reads
 * price, imglnk, dt_insrz, idi and idc from the data payload. A price of "0" with image link "0.0"
 * reloads the topic list from the server through syncTopics. Any other message is stored, shown as
 * a notification keyed by idi and relayed with a custom-event-name local broadcast that MainCip
 * uses to refresh its list. syncTopics reads the params field, so params must be set before it
 * runs. onNewToken posts the token with the device id, topic flags and cities to the server
 * through Volley.
 */
package com.pritetec.cipclient;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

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

public class MyGCMListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFCMListenerService";
    Map<String, String> params;

    MessageDbHelper store;


    ArrayList<HashMap<String, String>> topics;
    private NotificationManager notificationManager;
    /**
     * The incremented value only sets the builder number; each notification is posted under its
     * inserzione's code, so one inserzione's notification does not replace another's.
     */
    private int notificationNumber =1;
    /**
     * Connect and socket timeout for syncTopics, in milliseconds.
     */
    static int requestTimeout = 10000;

    /**
     * Picks the small icon from the alert level: 0 gives the app icon, and 1 to 3 give the yellow,
     * orange and red alert drawables, looked up by name. Any other value leaves it 0. Tapping the
     * notification opens MainCip.
     */
    private void showNotification(String dettagli,String allertura, int codiceinserzione) {

        notificationManager=  (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainCip.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        final int yellowicoid = getResources().getIdentifier("allertagiallatonda","drawable", "com.pritetec.cipclient");
        final int orangeicoid = getResources().getIdentifier("allertaarancionetonda","drawable", "com.pritetec.cipclient");
        final int redicoid = getResources().getIdentifier("allertarossatonda","drawable", "com.pritetec.cipclient");
        final int newicoid = getResources().getIdentifier("icon","drawable", "com.pritetec.cipclient");
        int smallIcon=0;
        if (allertura.equalsIgnoreCase("0")){smallIcon=newicoid;}
        if (allertura.equalsIgnoreCase("1")){smallIcon=yellowicoid;}
        if (allertura.equalsIgnoreCase("2")){smallIcon=orangeicoid;}
        if (allertura.equalsIgnoreCase("3")){smallIcon=redicoid;}
        String NOTIFICATION_CHANNEL_ID = "NOTIFICHE_CIP";
        // Creating a channel that already exists does not change its importance, so this call can
        // run for every notification.
        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "CIP!", NotificationManager.IMPORTANCE_HIGH));
        notificationNumber++;
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            mBuilder.setSmallIcon(smallIcon);
            mBuilder.setContentTitle("Messaggio CIP!");
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(dettagli);
            mBuilder.setStyle(style);
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setShowWhen(true);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setContentText(dettagli);
            mBuilder.setAutoCancel(true);
            mBuilder.setNumber(notificationNumber);
            mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setContentIntent(pIntent);
            // codiceinserzione is the notification id, so a second message for the same inserzione
            // replaces the first.
            notificationManager.notify(codiceinserzione,mBuilder.build());


    }
    /**
     * Reloads the topic list from the server while keeping the user's choice. Active topics are
     * saved first; once the server's list is read, the table is cleared and refilled with flag "0".
     */
    private void syncTopics() {
        topics = store.getActiveTopics();

        BasicHttpParams httppars = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httppars, requestTimeout);
        HttpConnectionParams.setSoTimeout(httppars, requestTimeout);
        HttpClient httpclient = new DefaultHttpClient(httppars);
        String server = ServerConfig.getBaseUrl()+"cipserv/elencoargomenticli.php";
        // The post runs on the calling thread. FirebaseMessagingService calls onMessageReceived
        // off the main thread, which allows blocking network I/O here.
        HttpPost httppost = new HttpPost(server);
        String esito;
        try
        // Add your data
        {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            httppost.setEntity(new UrlEncodedFormEntity(pairs));
            // Execute HTTP Post Request
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseString = httpclient.execute(httppost, responseHandler);
            try {
                ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
                JSONArray argomentiJSON = new JSONArray(responseString);
                // Ciclo sugli argomenti

                for (int i = 0; i < argomentiJSON.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Each JSON object must have id and argomento; a missing key throws before
                    // clearTopics runs.
                    map.put("id", argomentiJSON.getJSONObject(i).getString("id"));
                    map.put("argomento", argomentiJSON.getJSONObject(i).getString("argomento"));
                    items.add(map);

                }
                store.clearTopics();
                for (HashMap<String, String> map : items) {
                    store.insertTopic(map.get("id"), map.get("argomento"), "0");
                }

                esito= "OK";


            } catch (JSONException e1) {
                esito=e1.getMessage();
            }

        } catch (ClientProtocolException e) {
            esito= e.getMessage();
        } catch (IOException e) {
            esito= e.getMessage();
        }
        // Runs on every path, including the error paths.
        httpclient.getConnectionManager().shutdown();
        // Flags are restored only on success. On failure the table is left as it was.
        if ("ok".equalsIgnoreCase(esito))
        {
            // Ripristino il flag sugli argomenti memorizzati.
            for (HashMap<String, String> entry : topics) {
                // Example: if topic X was active and the server still lists X, X is reinserted
                // with flag 0 and set back to 1 here. Matching is by name because the ids come
                // from the new list.
                store.updateTopicFlagByName(entry.get("argomento"),"1");
            }

            topics=null;
        }



    }

    /**
     * Same year-month-day 24-hour layout as in MainCip.
     */
    private String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }


    private static final String[] TOPICS = {"global"};
    static final Random RANDOM = new Random();

    @Override
    public void onMessageReceived(RemoteMessage message) {


        String from = message.getFrom();
        Log.d(TAG, "From: " + from);
        String dettagli = message.getData().get("price");
        String imglnk= message.getData().get("imglnk");
        String messageDate = message.getData().get("dt_insrz");
        String codiceinserzione= message.getData().get("idi");
        String idc= message.getData().get("idc");


        if (from.startsWith("/topics/")) {
            // il messaggio corrisponde a un argomento es.BollinoBlue. Aggiungere la Logic.
        } else {
            // Non è in lista.


        }
        // An empty price or date skips the message. A missing value (null) passes this test and
        // later throws.
        if ("".equals(dettagli) || "".equals(messageDate))  // Evito casini non può essere che non ho prezzo
        { // Non faccio un cazzo.
        } else
        {

            store = new MessageDbHelper(this);
            // Zero price with image link "0.0" marks a topic-sync request. idi must still parse as
            // an int, because it becomes the notification id.
            if (dettagli.equalsIgnoreCase("0")&&(imglnk.equalsIgnoreCase("0.0")))
            {
                // il messaggio di prezzo 0 serve per l'allineamento degli argomenti selezionati
                params = new HashMap<String, String>();
                params.put("var1", "");
                params.put("var2", "");
                params.put("action", "argomenti");
                syncTopics();
                // Level "0" selects the app icon for this notification.
                showNotification("Aggiornamento automatico argomenti effettuato! Controlla la selezione degli argomenti.", "0",Integer.valueOf(codiceinserzione));

                Intent notificationIntent = new Intent("custom-event-name");
                notificationIntent.putExtra("message", dettagli);
                notificationIntent.putExtra("dt_insrz", messageDate);
                notificationIntent.putExtra("imglnk", imglnk);
                notificationIntent.putExtra("idi", codiceinserzione);
                notificationIntent.putExtra("idc", idc);
                // Relayed with the original values so MainCip recognises the sync message and
                // stores no row.
                LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);

            }
            else
            {
                {

                    // The row is stored before the split, so a price with fewer than four parts
                    // stays in the table even though the split then throws.
                    store.insertMessage(currentTimestamp(),codiceinserzione,dettagli,messageDate,ServerConfig.getProjectId(),imglnk,idc);
                        String[] parts = dettagli.split("[;]+");
                        String titoloinserzione= parts[0];
                        // Example: "Titolo;x;Luogo;2" gives title Titolo and level 2, which shows
                        // the orange icon.
                        String tipallerta= parts[3];

                    showNotification("NUOVO: "+titoloinserzione,tipallerta,Integer.valueOf(codiceinserzione));

                        Intent notificationIntent = new Intent("custom-event-name");
                        notificationIntent.putExtra("message", dettagli);
                        notificationIntent.putExtra("dt_insrz", messageDate);
                        notificationIntent.putExtra("imglnk", imglnk);
                        notificationIntent.putExtra("idi", codiceinserzione);
                        notificationIntent.putExtra("idc", idc);
                        // MainCip's receiver checks messageExists before inserting, so this relay
                        // adds no second row for the message stored above.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);

                }
            }
        }

    }
    @Override
    public void onNewToken(String token) {
        registerToken(token);

    }


    private void registerToken(final String token) {

        Log.i("MyInstanceIDLS", "InvioAsyncVolley Token ricevuto");

        // The reply body is only logged, not checked; only a Volley error raises a toast.
        String url = ServerConfig.getBaseUrl()+ServerConfig.getRegisterPath();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i("MyInstanceIDLS", "InvioAsyncVolley - RESPONSE - "+response);


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Si è verificato un errore. Chiudere e riavviare la app!",
                        Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // getParams runs when Volley builds the body, so the topic flags and cities sent
                // are those stored at that moment. It also replaces the store field.
                store = new MessageDbHelper(getApplicationContext());

                Map<String, String> params = new HashMap<String, String>();
                String uniqueid = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                Log.i(TAG, "InvioAsyncVolley - getParams - Token impostato");
                params.put("regId", token);
                params.put("uniqueid",uniqueid);
                params.put("oper","reg");
                Log.i(TAG, "InvioAsyncVolley - getParams - chiamo getstringaargomenti");
                params.put("argomenti",store.getTopicFlagsString()) ;
                params.put("aree_interesse", store.getCitiesString()) ;
                Log.i("MyInstanceIDLS", "MyInstanceIDLS getParams - aggiorna luoghi e argomenti - " + params.keySet());


                return params;
            }
        };

        // Adding request to request queue
        Volley.newRequestQueue(this).add(postRequest);
    }

}
