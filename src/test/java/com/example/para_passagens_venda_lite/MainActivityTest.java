package com.example.para_passagens_venda_lite;

import static com.example.para_passagens_venda_lite.AppStart.PRINTER;
import static com.example.para_passagens_venda_lite.AppStart.UPDATER;
import static com.example.para_passagens_venda_lite.AppStart.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersBothChannelsAndSetsTheSecureFlag() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(8192, activity.getWindow().getAttributes().flags & 8192);
        assertTrue(send(activity, UPDATER, "noSuchMethod", null).notImplemented);
        assertTrue(send(activity, PRINTER, "noSuchMethod", null).notImplemented);
    }
}
