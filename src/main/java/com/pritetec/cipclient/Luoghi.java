/*
 * Lists the comuni from the location database with their names and ISTAT codes, colouring rows
 * alternately.
 */
package com.pritetec.cipclient;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Luoghi extends Activity {
    LocationAdapter localityAdapter;
    ListView localityList;
    LocationDbHelper locationDb;

    private void loadLocations() {

		ArrayList<HashMap<String, String>> lista;


        // Passes an empty filter string to getComuniList; each returned map is expected to carry
        // "name" and "codice_alfanumerico_istat".
        lista=locationDb.getComuniList("");

        // The name and ISTAT code of each comune bind to txtCitta and txtCampo1.
        localityAdapter = new LocationAdapter(getApplicationContext(), lista,
                R.layout.layoutitemluoghi, new String[]{"name", "codice_alfanumerico_istat"}, new int[]{
                R.id.txtCitta, R.id.txtCampo1});
			
			localityList.setAdapter(localityAdapter);
			localityList.invalidateViews();
	}
	
    public class LocationAdapter extends SimpleAdapter{

        /**
         * Two semi-transparent colours: even rows get 0x99FBFFBC, odd rows 0x99FFFFFF.
         */
        private  int[] colors = new int[] { 0x99FBFFBC, 0x99FFFFFF };

		public LocationAdapter(Context context, List<HashMap<String, String>> data, int resource, 
                               String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		View view = super.getView(position, convertView, parent);
			// The colour depends only on position, so recycled views are recoloured correctly; row
			// 5 gives 5 % 2 = 1 and gets 0x99FFFFFF.
			int colorPos = position % colors.length;
			view.setBackgroundColor(colors[colorPos]);
			return view;
		}

    }		

    @Override
    protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle("Cip! Località");
			setContentView(R.layout.luoghi);
			
			localityList = findViewById(R.id.listaluoghi);

			localityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
				@Override
				public void onItemClick(AdapterView<?> a, View v, int i, long id) {
					Object o = localityList.getItemAtPosition(i);
					
					HashMap<String, String> elemento = (HashMap<String, String>)o;

				}
			});

		// The helper must exist before loadLocations runs, since that method reads from it
		// straight away.
		locationDb = new LocationDbHelper(getBaseContext());
		    loadLocations();
		}
    }
