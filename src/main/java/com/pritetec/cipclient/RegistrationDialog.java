/*
 * Shows a form that loads the stored user profile, checks the edited fields and posts them to the
 * registration server. onCreate fills the fields from MessageDbHelper, turning the stored ISTAT
 * code into a city name through LocationDbHelper, and wires the listeners. The register button
 * validates the fields and copies them into values, with the locality turned back into an ISTAT
 * code. If anything differs from the stored copy, it asks for confirmation before calling
 * register. register posts values with Volley and, on any server reply, saves them locally, then
 * reports the combined outcome in a toast.
 */
package com.pritetec.cipclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationDialog extends Dialog {

    private EditText cellEdit;
    private EditText emailEdit;
    private EditText addressEdit;

    private EditText nameEdit;
    private EditText surnameEdit;
    private EditText nationEdit;

    private AutoCompleteTextView localityEdit;

    private EditText phoneEdit;
    private Button registerButton;

    /**
     * These mirror the fields as read at the last register click; onClick assigns them, and the
     * change check and the landline fallback read them.
     */
    private String cell="";
    private String email="";
    private String address="";

    private String name="";
    private String surname="";
    private String nation="";

    private String locality="";
    private String phone="";
    /**
     * Sent as the uniqueid POST parameter; it stays empty unless it is set before register runs.
     */
    public String uniqueId="";
    MessageDbHelper userStore;
    LocationDbHelper cityDatabase;
    /**
     * Eight slots in the order name, surname, address, email, cell, phone, nation, ISTAT code. The
     * array is reused across clicks, and the confirm callback reads it only when pressed, so it
     * sends whatever the latest click stored.
     */
    String[] values={"","","","","","","",""};


    /**
     * Written by the key listener on nameEdit and read by its text watcher, so that deleting
     * characters is never undone.
     */
    boolean backspacePressed=false;

    private Context context;

    public RegistrationDialog(Context ctx) {
        super(ctx);
        context=ctx;
    }

    /**
     * Needs cityDatabase and localityEdit to be set, which is why onCreate calls it last.
     */
    private void populateCityAdapter()
    {
        String[] cities=cityDatabase.getAllNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (context, android.R.layout.simple_dropdown_item_1line, cities);
        localityEdit.setAdapter(adapter);
    }

    private boolean isValidEmail(String email)
    {
        String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Allows letters, digits, dots, question marks and spaces, so "Via Roma 5" passes but "Via
     * Roma, 5" fails on the comma. Because of the star the empty string also matches, which is why
     * callers check for empty separately.
     */
    private boolean isValidText(String text)
    {
        String regex = "[a-zA-Z0-9.? ]*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * data must hold at least eight entries in the order of values; getParams() reads indexes 0 to
     * 7 and an array that is any shorter throws there.
     */
    public void register(final String... data) {

        // A new request queue is built on every call.
        Volley.newRequestQueue(getContext()).add(
                new StringRequest(Request.Method.POST, ServerConfig.getBaseUrl()+ ServerConfig.getRegisterPath(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //dati comunicati
                        String status="";
                        // The local save runs on any server reply, before the reply is inspected,
                        // and its result becomes the second character of status.
                        boolean written=userStore.saveUserData(data);
                        // The first character records the server reply (UPD gives 1, NOREG gives
                        // 0) and the second records the local write. For example, NOREG with a
                        // successful write gives "10". Any other reply gives "ERR", although the
                        // data has already been saved.
                        if (response.equalsIgnoreCase("UPD"))
                            if (written) status="11";
                            else status="01";
                        else if (response.equalsIgnoreCase("NOREG"))
                            if (written) status="10";
                            else status="00";
                        else status="ERR";

                        // Only "11" closes the dialog; every other outcome leaves the form open so
                        // the user can retry.
                        if (status.equalsIgnoreCase("11"))
                        {
                            //tutto ok
                            Toast.makeText(getContext(),"Dati Aggiornati", Toast.LENGTH_LONG).show();
                            dismiss ();
                        }
                        else if(status.equalsIgnoreCase("01"))
                        {
                            //comunicati ma non scritti
                            Toast.makeText(getContext(),"Dati Comunicati ma non aggiornati localmente", Toast.LENGTH_LONG).show();
                        }
                        else if(status.equalsIgnoreCase("10"))
                        {
                            //scritti ma non comunicati
                            Toast.makeText(getContext(),"Dati Aggiornati ma non comunicati", Toast.LENGTH_LONG).show();
                        }
                        else if(status.equalsIgnoreCase("00"))
                        {
                            //non scritti ne comunicati
                            Toast.makeText(getContext(),"Aggiornamento dati fallito, controlla i tuoi permessi o reinstalla la App", Toast.LENGTH_LONG).show();
                        }
                        else if(status.equalsIgnoreCase("ERR"))            {
                            //errore non classificato
                            Toast.makeText(getContext(),"Si è verificato un errore non classificato. Aggiorna la App", Toast.LENGTH_LONG).show();
                        }

                    }


                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Runs on a network failure or an HTTP error status; in this path nothing
                        // is saved locally.
                        Toast.makeText(getContext(),"Errore recupero argomenti, ritenta!",Toast.LENGTH_LONG).show();
                    }
                })

        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParam= new HashMap<String, String>();

                // A fixed value that is sent unchanged with every request.
                String oper="regut_98310A";

                postParam.put("regId", "-");
                postParam.put("uniqueid",uniqueId);
                postParam.put("oper",oper);
                // The array is read by index only when Volley builds the body, so changes made to
                // it before the request is sent are included.
                postParam.put("nome",data[0]);
                postParam.put("cog",data[1]);
                postParam.put("indi",data[2]);
                postParam.put("mail",data[3]);
                postParam.put("cel1",data[4]);
                postParam.put("telefono",data[5]);
                postParam.put("naz",data[6]);
                postParam.put("loc",data[7]);

                return postParam;
            }

        }
        );
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every view id looked up below, or the matching field stays null.
        setContentView(R.layout.registrazione_layout);
        setTitle("Registrazione ai servizi Cip!");

        cellEdit =  findViewById(R.id.reg_edtCel1);
        emailEdit =  findViewById(R.id.reg_edtMail);
        addressEdit =  findViewById(R.id.reg_edtIndirizzo);
        nameEdit =  findViewById(R.id.reg_edtNome);
        surnameEdit =  findViewById(R.id.reg_edtCognome);
        nationEdit =  findViewById(R.id.reg_edtNazione);
        localityEdit = findViewById(R.id.reg_autoCTVLocalita);
        phoneEdit =  findViewById(R.id.reg_edtTFisso);
        registerButton =  findViewById(R.id.reg_btRegistra);

        userStore=new MessageDbHelper(context);
        cityDatabase=new LocationDbHelper(context);

        // Index 7 of the stored data holds an ISTAT code, which is replaced by the city name only
        // for display.
        String[] data=userStore.getUserData();
        data[7]=cityDatabase.getNameByIstatCode(data[7]);

        nameEdit.setText(data[0]);
        surnameEdit.setText(data[1]);
        addressEdit.setText(data[2]);
        emailEdit.setText(data[3]);
        cellEdit.setText(data[4]);
        phoneEdit.setText(data[5]);
        nationEdit.setText(data[6]);
        localityEdit.setText(data[7]);

        nameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode==KeyEvent.KEYCODE_DEL) backspacePressed=true;
                else backspacePressed=false;
                // Returning false lets the key reach the field, so the listener only observes it.
                return false;
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Runs while the user is typing. It is skipped right after a backspace, so the
                // user can delete characters from a name that is already invalid.
                if (!isValidText(s.toString()))
                    if (!backspacePressed)
                     {
                         Toast.makeText(context, "Hai inserito un carattere non permesso", Toast.LENGTH_LONG).show();
                         String theEntry=s.toString();
                         // Removes the count characters just inserted at start, typed or pasted.
                         nameEdit.setText(theEntry.substring(0,start)+theEntry.substring(start+count));
                         // The cursor is put at the end, because setText would otherwise leave it
                         // at the start.
                         nameEdit.setSelection(nameEdit.getText().length());
                     }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cell = cellEdit.getText().toString();
                email = emailEdit.getText().toString();
                address = addressEdit.getText().toString();

                name = nameEdit.getText().toString();
                surname = surnameEdit.getText().toString();
                nation = nationEdit.getText().toString();

                locality = localityEdit.getText().toString();
                phone = phoneEdit.getText().toString();
                // An empty code means the typed name matched no city; the check further down turns
                // that into an error.
                String istatCode=cityDatabase.getIstatCodeByName(locality);

                // The stored copy is read before validation so that the edited values can be
                // compared with it.
                String[] currentData=userStore.getUserData();

                values[0]=name;
                values[1]=surname;
                values[2]=address;
                values[3]=email;
                values[4]=cell;
                values[5]=phone;
                values[6]=nation;
                values[7]=istatCode;

                // A bad email format only shows a warning here; only an empty email clears allOk.
                if (!isValidEmail(email))
                    emailEdit.setError("la mail non sembra essere valida. Se sei sicuro di averla scritta bene continua pure.");

                //CONTROLLI SUI DATI INSERITI IN REGISTRAZIONE
                boolean allOk=true;
                if (email.equalsIgnoreCase(""))
                {emailEdit.setError("Devi scrivere un indirizzo EMAIL valido");allOk=false;}
                // A cell number shorter than six characters, such as "12345", is rejected.
                if ((cell.equalsIgnoreCase(""))||(cell.length()<6)){cellEdit.setError("Il numero di cellulare non è valido!");allOk=false;}
                // An address must have at least five characters and pass isValidText.
                if ((address.equalsIgnoreCase(""))||(!isValidText(address))||(address.length()<5)){addressEdit.setError("L'indirizzo non è valido!");allOk=false;}

                // A lone "-" is refused for the name, even though it would pass isValidText.
                if ((name.equalsIgnoreCase(""))||(!isValidText(name))||(name.equalsIgnoreCase("-"))){nameEdit.setError("Inserisci il nome!");allOk=false;}
                if ((surname.equalsIgnoreCase(""))||(!isValidText(surname))){surnameEdit.setError("Inserisci il cognome!");allOk=false;}

                if ((locality.equalsIgnoreCase(""))||(!isValidText(locality))) {localityEdit.setError("Devi indicare il comune di residenza!");allOk=false;}
                // The landline is optional: a bad value is replaced by "-", also in what is sent and
                // saved, without clearing allOk.
                if ((phone.equalsIgnoreCase(""))||(!isValidText(phone))||(phone.length()<10)) {phoneEdit.setError("Se non hai un numero di telefono fisso, salta pure questa casella, inserirà un trattino al posto del numero."); phoneEdit.setText("-"); values[5]=phone="-";}

                // Text that is valid but names no known city also blocks sending, so picking from
                // the dropdown is the reliable path.
                if (istatCode.equalsIgnoreCase("")){localityEdit.setError("Il comune di residenza indicato non corrisponde. Scegliere il comune dalla lista a discesa per evitare errori di scrittura.");allOk=false;}

                //INVIO AL SERVER DEI DATI CORRETTI
                if (allOk)
                {
                    // Field 7 of currentData is the stored ISTAT code, so it is compared with the
                    // code of the typed city.
                    if (!currentData[0].equalsIgnoreCase(name)||!currentData[1].equalsIgnoreCase(surname)||
                            !currentData[2].equalsIgnoreCase(address)||!currentData[3].equalsIgnoreCase(email)||
                            !currentData[4].equalsIgnoreCase(cell)||!currentData[5].equalsIgnoreCase(phone)||
                            !currentData[6].equalsIgnoreCase(nation)||!currentData[7].equalsIgnoreCase(istatCode))
                    {
                        // The dialog has only a confirm button, so closing it in any other way
                        // sends nothing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("ATTENZIONE!")
                                .setMessage("Sono stati modificati dei dati rispetto a quanto inserito in precedenza, controlla e conferma le modifiche o annulla")
                                .setPositiveButton("CONFERMA", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    register(values);
                                    }
                                })
                                .show();

                    }
                    else
                    {
                        // Unchanged data is sent straight away, without confirmation.
                        register(values);
                    }
                }
            }
        });

        // Choosing a suggestion only checks the name. The code is not kept, and the click handler
        // looks it up again from the text.
        localityEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String cityName=(String)parent.getItemAtPosition(position);
                String istatCode=cityDatabase.getIstatCodeByName(cityName);
                if (istatCode=="") Toast.makeText(context,"Il nome inserito non sembra appartenere ad una città valida",Toast.LENGTH_LONG).show();
            }
        });

        // The adapter is filled last, once the locality view and the city database exist.
        populateCityAdapter();
    }
}
