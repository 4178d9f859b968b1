package com.example.zeker.nfcreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.jjoe64.graphview.GraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void startsFromLauncher() {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.id));
        assertNotNull(activity.findViewById(R.id.b0_val));
        GraphView graph = activity.findViewById(R.id.graph);
        assertEquals(36, graph.getViewport().getMinX(false), 0);
        assertEquals(56, graph.getViewport().getMaxX(false), 0);
        assertEquals("NFC is disabled", ShadowToast.getTextOfLatestToast());
        var nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        assertSame(activity, nfc.getEnabledActivity());
        controller.pause();
        assertSame(activity, nfc.getDisabledActivity());
    }
}
