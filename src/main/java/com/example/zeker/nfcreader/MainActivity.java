/*
 * Reads memory blocks from an ISO 15693 (NfcV) tag when one is presented, decodes two 16-bit
 * values per block, and plots part of them with their average. onResume turns on foreground
 * dispatch so tag intents come to this instance through onNewIntent, and onPause turns it off.
 * handleIntent runs readTag on a background thread, which fills the shared data array.
 * onPostExecute then hands that array to updatedata on the UI thread. Code running off the UI
 * thread changes the screen only by posting to myHandler.
 */
package com.example.zeker.nfcreader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.IOException;
import java.util.Formatter;

public class MainActivity extends AppCompatActivity {
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * readTag uses it because it runs on a worker thread.
     */
    private final Handler myHandler = new Handler();
    private NfcAdapter nfcAdapter;

    private TextView myId;
    private TextView myAverage;
    private GraphView myGraph;
    private LineGraphSeries<DataPoint> graphSeries;
    /**
     * Holds two values per block read, so block i fills indices 2i and 2i+1. Reading blocks 0 to
     * 200 fills indices 0 to 401, and entries not rewritten keep the values from the last read.
     */
    private int[] data;
    private int id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set up graph
        data = new int[512];
        for (int i =0; i<512; i++){
            data[i]=0;
        }
        graphSeries = new LineGraphSeries<>();
        myGraph = findViewById(R.id.graph);
        myGraph.addSeries(graphSeries);
        myGraph.getViewport().setXAxisBoundsManual(true);
        // These bounds frame the indices 37 to 55 that updatedata plots.
        myGraph.getViewport().setMinX(36);
        myGraph.getViewport().setMaxX(56);
        myGraph.getViewport().setScalable(true);
        myGraph.getViewport().setScrollable(true);
        myGraph.getGridLabelRenderer().setHorizontalLabelsVisible(true);
        myGraph.getGridLabelRenderer().setVerticalLabelsVisible(true);

        myId = findViewById(R.id.id);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        myAverage = findViewById(R.id.b0_val);

        if (!nfcAdapter.isEnabled())
            Toast.makeText(this, "NFC is disabled", Toast.LENGTH_SHORT).show();


        // Handles the intent that started the activity, so a tag that launched the app is read as
        // well.
        handleIntent(getIntent());

    }
    @Override
    public void onResume() {
        super.onResume();
        setupForegroundDispatch(this, nfcAdapter);
    }

    @Override
    public void onPause() {
        stopForegroundDispatch(this, nfcAdapter);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        /**
         * This method gets called, when a new Intent gets associated with the current activity instance.
         * Instead of creating a new activity, onNewIntent will be called.
         *
         * In our case this method gets called, when the user attaches a Tag to the device.
         */
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) || (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))) {
            final Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The tag exchange blocks, so it runs in doInBackground. onPostExecute runs on the UI
            // thread once readTag returns, even after an early failure, and then plots whatever
            // data holds.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    readTag(tagFromIntent);
                    return null;
                }

                protected void onPostExecute(Void result) {
                    updatedata(data);
                }
            }.execute();
        }

    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        // With SINGLE_TOP, a tag seen while this activity is on top goes to onNewIntent instead of
        // starting a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        final IntentFilter[] filters = new IntentFilter[1];

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        // With null filters and tech lists, the adapter sends every discovered tag to this
        // activity as ACTION_TAG_DISCOVERED.
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    public void updateid(String id){
        myHandler.post(() -> myId.setText(id));
    }

    private void showToast(String text) {
        myHandler.post(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }

    /**
     * Touches views directly, so it must run on the UI thread. It plots the 19 entries at indices
     * 37 to 55, each scaled by 0.00402. If every entry is 1000, each point is 4.02 and the average
     * shown is 4.02.
     */
    public void updatedata(int[] data){
        graphSeries.resetData(new DataPoint[]{});
        float avg = 0;
        for (int i =37;i<56;i++) {
            graphSeries.appendData(new DataPoint(i, data[i]*0.00402), true, 512);
            avg= (float) (avg+data[i]*0.00402);
        }
        avg = avg/19;
        myAverage.setText(String.valueOf(avg));
    }

    /**
     * Returns 1 after reading and closing the tag. It returns 0 if the tag is not NfcV or if
     * connecting or closing fails.
     */
    public int readTag(Tag tag){



        NfcV tagFromIntent = NfcV.get(tag);
        if (tagFromIntent == null)
            return 0;
        byte[] tagID = tagFromIntent.getTag().getId();
        try{
            tagFromIntent.connect();
        }catch (IOException e){
            showToast("Error connecting");
            return 0;
        }
        myHandler.post(() -> graphSeries.resetData(new DataPoint[]{}));

        // Read blocks until block 200 or the first failed read
        for(int i=0;;i++){
            updateid(mBytesToHexString(tagID));
            // The third byte carries the block index. i never passes 200, so the cast keeps it as
            // an unsigned block number.
            byte[] Cmd = new byte[] {0x02, 0x20, (byte) i};
            byte[] message;
            try{
                message = tagFromIntent.transceive(Cmd);
                // A response with bytes 00 34 12 78 56 becomes "0x0034127856". splitVal1 swaps
                // bytes 1 and 2 into "0x1234", splitVal2 swaps bytes 3 and 4 into "0x5678", and
                // Integer.decode parses these as hex.
                String hostr = mBytesToHexString(message);
                String val1 = MainActivity.splitVal1(hostr);
                String val2 = MainActivity.splitVal2(hostr);
                data[i*2]= Integer.decode(val1);
                data[i*2+1] = Integer.decode(val2);
                // The check comes after the store, so block 200 is kept before the loop ends. A
                // failed read ends the loop earlier.
                if(i==200){
                    break;
                }
            }catch (IOException e){
                break;
            }
        }

        // This fixed command is sent after reading; a failure only shows the "Error writing"
        // toast.
        byte[] message2 = new byte[] {0x42, 0x21,0x00,0x01, 0x00, 0x01, 0x00};
        try{
            tagFromIntent.transceive(message2);
            showToast("Finished reading data");
        }catch (IOException e){
            showToast("Error writing");
        }
        try {
            tagFromIntent.close();
        }catch (IOException e)
        {
            return 0;
        }

        return 1;
    }

    /**
     * Connects, sends one fixed four-byte command, and closes. It shows its toast directly, so it
     * must be called on the UI thread.
     */
    public void configTag(Tag tag){
        NfcV tagFromIntent = NfcV.get(tag);
        if (tagFromIntent == null)
            return;
        byte[] wrt_Cmd = new byte[] {0x42, 0x21,0x01,0x30};
        try{
            tagFromIntent.connect();
            tagFromIntent.transceive(wrt_Cmd);
            tagFromIntent.close();
        }catch (IOException e){
            Toast.makeText(this, "Error writing", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each byte is printed as two hex digits, and Formatter prints a negative byte unsigned. So
     * {0x0A, -1} gives "0x0AFF", and an empty array gives "0x".
     */
    public static String mBytesToHexString(byte[] src)
    {
        final StringBuilder stringBuilder = new StringBuilder(2 * src.length);
        Formatter formatter = new Formatter(stringBuilder);
        for (byte b: src) {
            formatter.format("%02x", b);
        }
        return "0x" + stringBuilder.toString().toUpperCase();
    }

    /**
     * Expects the "0x"-prefixed string from mBytesToHexString. It builds chars 6-7 then 4-5,
     * swapping response bytes 1 and 2 into one little-endian value.
     */
    public static String splitVal1(String in) {
        StringBuilder stringBuilder = new StringBuilder(4);
        stringBuilder.append(in.charAt(6+0));
        stringBuilder.append(in.charAt(6+1));
        stringBuilder.append(in.charAt(6-2));
        stringBuilder.append(in.charAt(6-1));

        return "0x" + stringBuilder.toString();
    }
    public static String splitVal2(String in) {
        StringBuilder stringBuilder = new StringBuilder(4);
        stringBuilder.append(in.charAt(10+0));
        stringBuilder.append(in.charAt(10+1));
        stringBuilder.append(in.charAt(10-2));
        stringBuilder.append(in.charAt(10-1));

        return "0x" + stringBuilder.toString();
    }
    /**
     * Copies chars 12 to 15 in order without swapping bytes, so it takes response bytes 5 and 6 as
     * they appear.
     */
    public static String splitVal3(String in) {
        StringBuilder stringBuilder = new StringBuilder(4);
        for (int i=12;i<16;i++){
            stringBuilder.append(in.charAt(i));
        }

        return "0x" + stringBuilder.toString();
    }
    public static String splitVal4(String in) {
        StringBuilder stringBuilder = new StringBuilder(4);
        for (int i=16;i<20;i++){
            stringBuilder.append(in.charAt(i));
        }

        return "0x" + stringBuilder.toString();
    }


}
