/*
 * Robolectric tests that drive MainActivity with launcher and NFC-V discovery intents, then check
 * the tag ID text, the averaged value, the graph window and points, the toasts, foreground
 * dispatch, and what the activity writes to tag blocks. Background tag reads run on a paused
 * executor, so each test decides when a read runs and when its posted results reach the main
 * thread. setUp must run before start or launch, because the NFC feature flag and the executor
 * override must exist before the activity is created.
 */
package com.example.zeker.nfcreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;

import nfc.NfcVTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    /**
     * Queues AsyncTask work until read() runs it, so the UI can be checked both before and after a
     * read.
     */
    private final PausedExecutorService reader = new PausedExecutorService();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowPausedAsyncTask.overrideExecutor(reader);
    }

    // Reads off the UI thread, then runs what the read posted to it.
    private void read() {
        // The read must run before idling the looper: the results it posts to the main thread only
        // exist after runAll, so idling first would show nothing.
        reader.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through creation to resumed, and the controller is kept so
        // tests can pause it or send new intents.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    // Block i holds the little-endian values 0x0100 + i and 3 * i.
    private static NfcVTag tag(int blockCount) {
        // For example, block 2 is {2, 1, 6, 0}, which holds 0x0102 and 6; the ID bytes render as
        // "0xE0075A".
        byte[][] blocks = new byte[blockCount][];
        for (int i = 0; i < blockCount; i++)
            blocks[i] = new byte[]{(byte) i, 1, (byte) (3 * i), 0};
        return new NfcVTag(new byte[]{(byte) 0xE0, 0x07, 0x5A}, blocks);
    }

    private static Intent discovered(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /**
     * Has only NFC-A technology and no blocks behind it.
     */
    private static final Tag NFC_A = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0);

    // data[i] of a tag with this many blocks: 0 past its last block.
    private static void assertAverage(MainActivity activity, int blockCount) {
        double sum = 0;
        // Points 37 to 55 make 19 values. Point i comes from block i / 2, using the first value
        // when i is even and the second when it is odd, scaled by 0.00402. For example, i = 38
        // gives (0x100 + 19) * 0.00402 = 1.1055.
        for (int i = 37; i < 56; i++)
            sum += i / 2 >= blockCount ? 0 : (i % 2 == 0 ? 0x100 + i / 2 : 3 * (i / 2)) * 0.00402;
        // The tolerance covers the float parsed back from the displayed text.
        assertEquals(sum / 19, Float.parseFloat(((TextView) activity.findViewById(R.id.b0_val)).getText().toString()), 1e-4);
    }

    @Test
    public void startsFromLauncher() {
        MainActivity activity = launch();
        GraphView graph = activity.findViewById(R.id.graph);
        assertEquals(36, graph.getViewport().getMinX(false), 0);
        assertEquals(56, graph.getViewport().getMaxX(false), 0);
        assertEquals("NFC is disabled", ShadowToast.getTextOfLatestToast());
        var nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // The activity is registered for foreground dispatch while resumed and unregistered on
        // pause.
        assertSame(activity, nfc.getEnabledActivity());
        controller.pause();
        assertSame(activity, nfc.getDisabledActivity());
    }

    @Test
    public void tagLaunchesAppAndIsRead() {
        NfcVTag tag = tag(30);
        MainActivity activity = start(discovered(tag.tag));
        TextView id = activity.findViewById(R.id.id);
        // Still empty because the read is queued but not yet run.
        assertEquals("", id.getText().toString());
        read();
        assertEquals("0xE0075A", id.getText().toString());
        assertAverage(activity, 30);
        GraphView graph = activity.findViewById(R.id.graph);
        var points = graph.getSeries().get(0).getValues(0, 512);
        for (int x = 37; x < 56; x++)
            assertEquals(x, ((DataPoint) points.next()).getX(), 0);
        assertFalse(points.hasNext());
        // Reading changed block 0 from {0, 1, 0, 0}, so a Write Single Block reached it.
        assertArrayEquals(new byte[]{1, 0, 1, 0}, tag.blocks[0]);
        assertEquals("Finished reading data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newTagsAreReadUntilTheirFirstFailedRead() {
        MainActivity activity = launch();
        controller.newIntent(discovered(tag(22).tag));
        read();
        assertAverage(activity, 22);
        assertEquals("Finished reading data", ShadowToast.getTextOfLatestToast());
        // A tag with no blocks fails every transceive, so the first write fails.
        controller.newIntent(discovered(tag(0).tag));
        read();
        assertEquals("Error writing", ShadowToast.getTextOfLatestToast());
        controller.newIntent(discovered(NFC_A));
        read();
        assertEquals("0xE0075A", ((TextView) activity.findViewById(R.id.id)).getText().toString());
    }

    @Test
    public void responseSplitsIntoLittleEndianValues() {
        // Bytes 1–2 and 3–4 are swapped into values, and status byte 0 is skipped, as in the tag's
        // read response.
        String response = MainActivity.mBytesToHexString(new byte[]{0, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A});
        assertEquals("0x00123456789A", response);
        assertEquals("0x3412", MainActivity.splitVal1(response));
        assertEquals("0x7856", MainActivity.splitVal2(response));
    }

    @Test
    public void configTagWritesBlockOne() {
        NfcVTag tag = tag(3);
        MainActivity activity = launch();
        activity.configTag(NFC_A);
        activity.configTag(tag.tag);
        // Rebuilt so the expected blocks are a separate array, in which only byte 0 of block 1
        // becomes 0x30; configTag with the NFC-A tag leaves them unchanged.
        byte[][] expected = tag(3).blocks;
        expected[1][0] = 0x30;
        assertArrayEquals(expected, tag.blocks);
    }
}
