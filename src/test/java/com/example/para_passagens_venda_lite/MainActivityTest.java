/*
 * Checks what setup alone leaves in MainActivity: the window flag, both channels answering, and
 * each channel refusing the other's methods; every test starts from a fresh activity.
 */
package com.example.para_passagens_venda_lite;

import static com.example.para_passagens_venda_lite.AppStart.PRINTER;
import static com.example.para_passagens_venda_lite.AppStart.UPDATER;
import static com.example.para_passagens_venda_lite.AppStart.packageManager;
import static com.example.para_passagens_venda_lite.AppStart.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startRegistersBothChannelsAndSetsTheSecureFlag() throws Exception {
        shadowOf(packageManager()).setCanRequestPackageInstalls(false);

        // 8192 is WindowManager.LayoutParams.FLAG_SECURE; masking tests that bit alone, whatever
        // other flags the window has.
        assertEquals(8192, activity.getWindow().getAttributes().flags & 8192);
        assertEquals("{granted=false}", send(activity, UPDATER, "checkInstallPermission", null).toString());
        // Nothing is bound before iposBindService, so status answers success false rather than an
        // error.
        assertEquals("{success=false, error=Service not bound}", send(activity, PRINTER, "iposGetStatus", null).toString());
    }

    @Test
    public void unknownMethodsAreNotImplementedOnEitherChannel() throws Exception {
        // Each method is handled only on its own channel; on the other it is notImplemented.
        assertTrue(send(activity, UPDATER, "iposGetStatus", null).notImplemented);
        assertTrue(send(activity, PRINTER, "checkInstallPermission", null).notImplemented);
    }
}
