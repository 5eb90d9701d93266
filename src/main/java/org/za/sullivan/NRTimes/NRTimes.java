/*
 * Shows live train departures for a chosen station. At start a worker thread reads station codes
 * from an XML file on external storage into the spinner list, and the Go button starts a worker
 * that downloads departures as JSON over HTTP. Workers never touch views: they post Messages to
 * GUIUpdateHandler with arg1 1 (trains JSON ready), 2 (stations ready) or 3 (cell ID text), and
 * the handler updates the widgets on the main thread. Tapping a train opens its page in a hidden
 * WebView, and Back hides it again. A separate thread records the GSM cell ID every twenty seconds
 * until onDestroy sets MainThreadGone.
 */
package org.za.sullivan.NRTimes;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The class is its own Runnable, so both worker threads share run(), which picks the job from the
 * thread's name.
 */
public class NRTimes extends Activity implements Runnable {
	
	ListenToPhoneState listener;
	/**
	 * Raw response text, written by FetchTrainsJSON on a worker and read by PopulateTrainsFromJSON
	 * on the UI thread; it is also kept in saved state, and an empty value means no trains have
	 * been fetched.
	 */
	private String JSONString = "";
	private Button bFinish,bGo;
	private static TextView tvCellID;
	public static WebView webview;
	private static SimpleAdapter lvTrainsadapter;
	private static SpinnerAdapter spStationsAdapter;
    /**
     * Every request path and train link is appended to this base, so it must end with a slash; the
     * system property nrtimes.host overrides the default.
     */
    private static String HostURL=System.getProperty("nrtimes.host", "http://ojp.nationalrail.co.uk/");
    
    private static List<String> StationsList = new ArrayList<String>();
    /**
     * Rows behind lvTrainsadapter; each map holds the keys time, ontime, destination and link,
     * which match the from array in onCreate.
     */
    private static List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String,String>>();
    
    protected String mSelection;
    /**
     * Spinner index, set by the selection listener, saved and restored with instance state, and
     * reapplied whenever the station list arrives.
     */
    protected int mPos;
    
    /**
     * Static so it outlives a recreated activity; SpawnPopulateCellID checks it to avoid starting
     * a second poller.
     */
    private static Thread CellIDThread;
    
    /**
     * Loop flag for the cell ID thread, cleared in onCreate and set in onDestroy.
     */
    private static
    boolean MainThreadGone;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("PWS","onCreate");
        super.onCreate(savedInstanceState);
        MainThreadGone=false;
        setContentView(R.layout.main);
            
        webview = (WebView) findViewById(R.id.webview);              
        webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
    	webview.setWebViewClient(new myWebClient());
    	webview.loadUrl(HostURL+"service/ldbboard/dep/DKG");
    	
    	// The board page loads now but stays hidden until a train row is tapped.
    	webview.setVisibility(View.GONE);
    	   	
    	bFinish = (Button) findViewById(R.id.bFinish);
    	bFinish.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {finish();}});
    	bGo = (Button) findViewById(R.id.bGo);
    	bGo.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {SpawnFetchTrainsThread();}});
    	
    	spStation = (Spinner) findViewById(R.id.spStation);
    	
    	// The adapter wraps StationsList itself, so filling that list and then re-setting the
    	// adapter (arg1 2) refreshes the spinner.
    	spStationsAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, StationsList);
    	myOnItemSelectedListener spinnerListener = new myOnItemSelectedListener(this, spStationsAdapter);
    	
    	spStation.setOnItemSelectedListener(spinnerListener);        
    	
    	
    	SpawnFetchStationsThread();
    	
    	lvTrains = (ListView) findViewById(R.id.lvTrains);
    	lvTrains.setTextFilterEnabled(true);
    	
    	String[] from = new String[] { "time","ontime","destination","link"};
    	int[] to = new int[] { R.id.time , R.id.ontime, R.id.destination, R.id.link };    	    	
    	
    	// Not attached here; SpawnFetchTrainsThread and the arg1 1 and 2 handlers attach it each
    	// time the rows change.
    	lvTrainsadapter = new SimpleAdapter(
    		     this, fillMaps,
    		     R.layout.list_item,
    		     from,
    		     to);
    	
    	lvTrains.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	    	
    	    	  // The row map's link value is a relative path, which is why HostURL is prefixed.
    	    	  HashMap<String, String> map = (HashMap<String, String>) lvTrainsadapter.getItem(position);
    	    	 
    	    	  NRTimes.webview.setVisibility(View.VISIBLE); 
    	    	  NRTimes.webview.bringToFront();    	    	  
    	    	  NRTimes.webview.loadUrl(HostURL + map.get("link"));    	    	    	    
    	     }
    	});

    	tvCellID = (TextView) findViewById(R.id.tvCellID);
    	listener = new ListenToPhoneState();
    	((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    	SpawnPopulateCellID();
    }
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back hides the detail page without calling super.onKeyDown; the Finish button is what
    	// calls finish().
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		WebView webview = (WebView) findViewById(R.id.webview);
    		webview.setVisibility(View.INVISIBLE); return false;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
   	}
	
	/**
	 * A new poller starts only if none exists or the last one has TERMINATED; a thread still
	 * running from an earlier instance is left alone.
	 */
	protected void SpawnPopulateCellID() {
		boolean doit=false;
		
		if (CellIDThread==null) doit=true; else {
			if (CellIDThread.getState() == Thread.State.TERMINATED) doit=true;
		}
		if (doit) {
			CellIDThread = new Thread(new Runnable() { public void run() { PopulateCellID();}});
	        CellIDThread.start();
			Log.i("PWS","SpawnPopulateCellID [START]:"+CellIDThread.getId());
			} else {
			Log.i("PWS","SpawnPopulateCellID [ALREADY ALIVE]:"+CellIDThread.getState().toString());
		}
	}
		
	
	protected void PopulateStationSpinner() {
		Log.i("PWS","PopulateStationSpinner");
		
		// Cleared first so a reload does not append duplicates.
		StationsList.clear();
		
		String s = ""; String XMLs=""; Document dom=null;

		try {
			// If the file cannot be read the error is logged, XMLs stays empty, parsing then fails
			// and dom stays null.
			FileReader fr = new FileReader(Environment.getExternalStorageDirectory()+"/data/org.za.sullivan.NRTimes/stations.xml");
		    BufferedReader br = new BufferedReader(fr);
		    
		    
		    while ((s=br.readLine()) != null) { XMLs += s; }
		    fr.close();
		}
		catch (Exception e) {Log.e("ImportFromXML",e.toString());}
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        
	        dom = builder.parse(new InputSource(new StringReader(XMLs)));
	    } catch (Exception e) {Log.e("ImportFromXML",e.toString());}
		
		if (dom != null) { // no stations file: an empty spinner
	    NodeList stations = dom.getElementsByTagName("station");
		for(int i1=0;i1<stations.getLength();i1++){
			Node n = stations.item(i1);
			NamedNodeMap nnm = n.getAttributes();
									
			// Each station element must carry a url attribute; its value is both the spinner text
			// and the code later sent as liveTrainsFrom.
			StationsList.add(nnm.getNamedItem("url").getNodeValue());
			}
		}
			
		// Sent even when no stations were found, so the spinner is always refreshed and mPos
		// reapplied.
		Message msg = new Message();
        msg.arg1=2;
        GUIUpdateHandler.sendMessage(msg);
		}
    
	
	protected void SpawnFetchStationsThread() {
		Log.i("PWS","SpawnFetchStationsThread");
        // run() goes by the thread name given here, not by this field.
        WorkerThreadIsFor="Stations";
        Thread thread = new Thread(this, WorkerThreadIsFor); thread.start();
	}
	
	protected void SpawnFetchTrainsThread() {
		// A single placeholder row is shown at once and disappears when PopulateTrainsFromJSON
		// clears fillMaps.
		fillMaps.clear(); HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("ontime",""); map.put("time",""); map.put("destination","Fetching trains, please wait..."); map.put("link",""); 
		fillMaps.add(map);		
    	lvTrains.setAdapter(lvTrainsadapter);
    	
		Log.i("PWS","SpawnFetchTrainsThread");
		WorkerThreadIsFor="Trains";
        Thread thread = new Thread(this, WorkerThreadIsFor); thread.start();
	}
	
	private Spinner spStation;
	private static ListView lvTrains;

	private class ListenToPhoneState extends PhoneStateListener {
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	      Log.i("telephony-example", "State changed: " + stateName(state));
	    }

	    /**
	     * Turns a call-state constant into a label, falling back to the number itself for unknown
	     * states.
	     */
	    String stateName(int state) {
	     String s;
	     switch (state) {
	       case TelephonyManager.CALL_STATE_IDLE:
	         s = "Idle"; break;
	       case TelephonyManager.CALL_STATE_OFFHOOK:
	         s = "Off hook"; break;
	       case TelephonyManager.CALL_STATE_RINGING:
	         s = "Ringing"; break;
	       default: s = Integer.toString(state); break;
	     }
	     return s;
	   }} 
	
	
	private TelephonyManager tm;
	
    /**
     * Selection only records the index; no fetch happens until Go is pressed.
     */
    public class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		Activity mLocalContext;
		SpinnerAdapter mLocalAdapter;
		
		public myOnItemSelectedListener(Activity c, SpinnerAdapter spStationsAdapter) {
			mLocalContext=c; mLocalAdapter=spStationsAdapter;
		}
		  
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {
			mPos = pos;
		}    
		public void onNothingSelected(AdapterView<?> arg0) {}
    }
    
    
    public class myWebClient extends WebViewClient {
       @Override
       public void onPageFinished(WebView view, String url){
    	   super.onPageFinished(view, url);
       }
       
    }
    
    
    public void onResume() {
    	Log.i("PWS","onResume");
    	super.onResume();
    }
    
    public void onPause() {
    	Log.i("PWS","onPause");
    	super.onPause();
    }
    
    public void onDestroy() {
    	MainThreadGone=true;
    	Log.i("PWS","onDestroy");
    	super.onDestroy();
    }
    
    public void onStop() {
    	Log.i("PWS","onStop");
    	super.onStop();
    }
    
    // Saving & restoring state is cool..

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      // Save the station index and trains JSON, so we still have them if the activity
      // needs to be killed while paused.
       Log.i("PWS","onSaveInstanceState");
       
       // With the index and the JSON saved, a recreated activity can show the same station and
       // trains without another download.
       savedInstanceState.putInt("StationsIndex", mPos);
       savedInstanceState.putString("TrainsJSON", JSONString);
       
       super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
       Log.i("PWS","onRestoreInstanceState");
       super.onRestoreInstanceState(savedInstanceState);
       // These values are applied later, when the arg1 2 message is handled after the station list
       // loads.
       mPos = savedInstanceState.getInt("StationsIndex");       
       JSONString = savedInstanceState.getString("TrainsJSON");       
    }
    
    protected void FetchTrainsJSON() {    
	    // Reset first; if the request fails the catch sends no message, so the list keeps its
	    // placeholder row.
	    JSONString = "";
    	try {    		
    	     // With an empty spinner getSelectedItem returns null, the exception is caught, and
    	     // nothing is fetched.
    	     String stn = spStation.getSelectedItem().toString();
    	     Log.i("PWS","GoGetTrains for: "+stn);
    	     HttpClient client = new DefaultHttpClient();
    	     HttpGet request = new HttpGet();    	     
    	     
    	     // The station text goes into the query as it stands; if that makes the URI invalid
    	     // the constructor throws and the fetch ends in the catch.
    	     request.setURI(new URI(HostURL+"en/s/ldb/liveTrainsJson?departing=true&liveTrainsFrom="+stn+"&liveTrainsTo=&serviceId="));
    	     request.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
    	
    	     HttpResponse response = client.execute(request);
    	     BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    	
    	     String inputLine;
    	
    	     // Lines are joined without separators, which JSON tolerates.
    	     while ((inputLine = in.readLine()) != null) {JSONString = JSONString + inputLine;}
    	      
    	     in.close();    	      
    	     
    	     // Posted only after the whole body is read, so the handler sees complete text.
    	     Message msg = new Message();
    	     msg.arg1=1;
    	     GUIUpdateHandler.sendMessage(msg);
    	     
    	 } catch (Exception e) {e.printStackTrace();}        
    }
	
	/**
	 * Expects an object whose trains array holds one array per train: index 1 time, 2 destination
	 * as HTML, 3 status, 5 link.
	 */
	protected void PopulateTrainsFromJSON() {
		Log.i("PWS","PopulateTrainsFromJSON");
		// Use JSONString to populate lvTrains
		JSONObject TrainsObj;
		
		try {			
			TrainsObj = new JSONObject(JSONString);
			JSONArray TrainsArr = TrainsObj.getJSONArray("trains");
			
			// Cleared only after the JSON parsed, so bad text leaves the previous rows; an error
			// partway through keeps the rows already added.
			fillMaps.clear();
			
			for(int i1 = 0; i1 < TrainsArr.length(); i1++) {
				JSONArray Train = TrainsArr.getJSONArray(i1);
				
				String s = Train.get(3).toString();
				String[] s2;
				// An On time status shows nothing; any other keeps its first word padded with
				// spaces, so 23:05 exp becomes " 23:05 ".
				if (s.contentEquals("On time")) {s="";} else {					
					s2=s.split(" ",2);
					s=" "+s2[0]+" ";
				}
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("time", Train.get(1).toString());				
				map.put("ontime",s);
				s = Train.get(2).toString();
				// fromHtml drops markup and decodes entities, so A &amp; B is shown as A & B.
				map.put("destination", Html.fromHtml(s).toString());
				map.put("link",Train.get(5).toString());
			
				fillMaps.add(map);
			}			
		} catch (Exception e) {e.printStackTrace();}
		
		
		 
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there; this is why the
	 * workers post here instead of touching views.
	 */
	Handler GUIUpdateHandler = new Handler() {
	     @Override
	     public void handleMessage(Message msg) {
	    	 if (msg.arg1==1) {
	    		PopulateTrainsFromJSON(); 
	    		lvTrains.setAdapter(lvTrainsadapter);
	    	 }
	    	 if (msg.arg1==2) {
	    		spStation.setAdapter(spStationsAdapter);
	    		spStation.setSelection(mPos);
	    		
	    		// Saved JSON is rebuilt into rows without a new network call.
	    		if (!JSONString.contentEquals("")) {
	    			PopulateTrainsFromJSON(); 
		    		lvTrains.setAdapter(lvTrainsadapter);	
	    		}
	    	 }
	    	 if (msg.arg1==3) { 
	    		 tvCellID.setText((CharSequence) msg.getData().get("CellID"));
	    	 }
	     }
	};
	
	private static String WorkerThreadIsFor;

	@Override
	public void run() {
		Log.i("PWS","run");
		String WorkerThreadIsFor = Thread.currentThread().getName(); // this thread's own purpose; a later spawn may have changed the field
        if (WorkerThreadIsFor.contentEquals("Trains"))   { FetchTrainsJSON(); }
        if (WorkerThreadIsFor.contentEquals("Stations")) { PopulateStationSpinner(); }
        if (WorkerThreadIsFor.contentEquals("CellID"))   { PopulateCellID(); }
        
	}
	
	/**
	 * Holds a full wake lock for the whole loop and vibrates briefly each tick; the lock is
	 * released after the loop ends or an exception stops it.
	 */
	protected void PopulateCellID() {
    	Bundle MSGdata = new Bundle();
       	Log.i("PWS","PopulateCellID-in");
    	
    	Uri uri = Uri.parse("file://"+Environment.getExternalStorageDirectory()+"/data/org.za.sullivan.NRTimes/ding.wav");
    	MediaPlayer mp = MediaPlayer.create(getBaseContext(), uri);
    	
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,"PWSPowerManager");
    	
    	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	
    	wl.acquire();
    	    	    	
    	
    	try {
    	   Calendar calNow = Calendar.getInstance();
       	 
       	   Long l = calNow.getTimeInMillis();
    	   // The log file is named after the start time in milliseconds, so each run writes a new
    	   // file.
    	   File f = new File(Environment.getExternalStorageDirectory()+"/data/org.za.sullivan.NRTimes/",l.toString()+".CellID.log");
    	   FileOutputStream fos = new FileOutputStream(f);
    	   
       	   // The flag is checked once per tick, so the thread can stop up to twenty seconds after
       	   // onDestroy.
       	   while (!MainThreadGone) {    		  
    		   Thread.sleep(20 * 1000);	 // tick-over every twenty seconds..       
    		   v.vibrate(20);
           	             	   
           	   Calendar calNow1 = Calendar.getInstance();
           	   Long l1 = calNow1.getTimeInMillis();	           	              	        
        
               tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
               // A non-GSM location skips the log line and the screen update for that tick.
               if (!(tm.getCellLocation() instanceof GsmCellLocation)) continue; // no GSM cell this tick
               GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
               
               int CellIDi = location.getCid();               
               String CellIDs = Integer.toString(CellIDi);
               
               // Each line is the tick's milliseconds, a space and the cell ID, ending in CRLF.
               fos.write((l1.toString()+" "+CellIDs+"\r\n").getBytes());
               
               Log.i("PWS","*tick* "+calNow1.getTime()+" "+CellIDs+" PopulateCellID-tick");
               
               // The screen text leads with the current second, so second 7 and cell 1234 become 7
               // CellID:1234.
               CellIDs = Integer.toString(calNow1.get(Calendar.SECOND)) + " CellID:" + CellIDs;               
               
        	   Message msg = new Message();
        	   MSGdata.putString("CellID",CellIDs);
        	   msg.setData(MSGdata);        	   
        	   msg.arg1=3;
        	   GUIUpdateHandler.sendMessage(msg);
           }           
       	   fos.close();
    	} catch (Exception e) {e.printStackTrace();}
    	
    	wl.release();
    	if (mp != null) mp.release();
    }
}
