/*
 * Tests the printer channel against the fake iPos service and against serial ports that are plain
 * temporary files. start sets up the activity and registers the fake service for every test, and
 * call returns the reply as text. The iPos tests read what the fake recorded, the serial tests
 * read the bytes left in the port file, and the fingerprint test reads the device map.
 */
package com.example.para_passagens_venda_lite;

import static com.example.para_passagens_venda_lite.AppStart.PRINTER;
import static com.example.para_passagens_venda_lite.AppStart.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.iposprinter.iposprinterservice.IPosPrintService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private IPosPrintService printer;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        printer = AppStart.installIposService();
    }

    private String call(String method, Map<String, Object> arguments) throws Exception {
        return send(activity, PRINTER, method, arguments).toString();
    }

    @Test
    public void iposPrintsThroughTheBoundService() throws Exception {
        assertEquals("{success=true, bound=true}", call("iposBindService", null));
        assertEquals("{success=true, bound=true}", call("iposBindService", null));

        // Order matters: the fake stamps each text line with the latest alignment, and the record
        // is compared line by line below.
        for (Object[] step : new Object[][] {
            {"iposPrinterInit", Map.of()},
            {"iposSetFontSize", Map.of("fontSize", 32)},
            {"iposPrintText", Map.of("text", "Ida", "typeface", "ST", "fontSize", 32)},
            {"iposPrintText", Map.of("text", "Volta", "alignment", 2)},
            {"iposSetAlignment", Map.of("alignment", 0)},
            {"iposFeedLines", Map.of("lines", 2)},
            {"iposPrintBlankLines", Map.of("lines", 1, "height", 16)},
            {"iposPrintQrCode", Map.of("data", "T-42", "moduleSize", 6, "errorLevel", 2)},
            {"iposPerformPrint", Map.of("feedLines", 3)}})
            assertEquals("{success=true}", call((String) step[0], (Map<String, Object>) step[1]));
        // Set directly on the fake; the reply passes on what getPrinterStatus returns.
        printer.status = 4;
        assertEquals("{success=true, status=4}", call("iposGetStatus", null));

        // The record shows what the app adds: Volta, sent with no typeface or size, prints with an
        // empty typeface and size 24; Ida takes alignment 0; and an alignment 1 the test never
        // sent comes before the QR code.
        assertEquals(String.join("\n",
            "init",
            "font size 32",
            "text [ST 32 alignment 0] Ida",
            "text [ 24 alignment 2] Volta",
            "alignment 0",
            "feed 2",
            "blank 1 x 16",
            "alignment 1",
            "qr [module 6 level 2] T-42",
            "perform print, feed 3"), printer.printed());
    }

    @Test
    public void iposAnswersServiceNotBoundBeforeBinding() throws Exception {
        for (String method : List.of("iposPrinterInit", "iposPrintText", "iposSetAlignment", "iposSetFontSize",
                "iposFeedLines", "iposPrintBlankLines", "iposPrintQrCode", "iposPerformPrint"))
            assertEquals(method, "error IPOS_ERROR: Service not bound", call(method, Map.of()));
        // Status, unlike the printing calls, answers success false instead of an error.
        assertEquals("{success=false, error=Service not bound}", call("iposGetStatus", null));
        assertEquals("", printer.printed());
    }

    @Test
    public void onDestroyUnbindsTheIposService() throws Exception {
        call("iposBindService", null);
        assertTrue(activity.iPosBound);

        // destroy runs onDestroy, which must unbind the service and clear iPosBound.
        controller.destroy();

        assertFalse(activity.iPosBound);
        // One unbound connection shows that onDestroy released the connection iposBindService
        // made.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void serialPrintingWritesEscPosBytesToThePort() throws Exception {
        // newFile makes an empty file, so the port exists and the bytes written stay in it for the
        // check below.
        String port = folder.newFile("ttyS1").getPath();

        assertEquals("{success=true, port=" + port + "}", call("serialProbe", Map.of("port", port)));
        assertEquals("{success=true}", call("serialInit", Map.of("port", port)));
        assertEquals("{success=true}", call("serialPrintText",
            Map.of("port", port, "text", "Olá", "bold", true, "align", 1, "fontSize", 2)));
        assertEquals("{success=true}", call("serialPrintQrCode", Map.of("port", port, "data", "T-42")));
        assertEquals("{success=true}", call("serialCutPaper", Map.of("port", port)));
        assertEquals("{success=true}", call("serialFeedLines", Map.of("port", port, "lines", 3)));
        assertEquals("{success=true}", call("serialClose", Map.of("port", port)));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] {27, 97, 1, 27, 69, 1, 29, 33, 16});
        // The text goes out as UTF-8 with a newline after it, so á takes two bytes.
        expected.write("Olá\n".getBytes("UTF-8"));
        expected.write(new byte[] {29, 40, 107, 7, 0, 49, 80, 48});
        expected.write("T-42".getBytes("UTF-8"));
        expected.write(new byte[] {27, 100, 3});
        // The whole file is compared, so a byte more or less from any call fails the test.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(port).toPath()));
    }

    @Test
    public void serialCallsAnswerTheirErrors() throws Exception {
        for (String method : List.of("serialInit", "serialPrintText", "serialPrintQrCode", "serialCutPaper",
                "serialFeedLines", "serialClose"))
            assertEquals(method, "error INVALID_ARG: Missing port", call(method, Map.of()));
        assertEquals("{success=false, error=Missing port}", call("serialProbe", Map.of()));
        // serialProbe reports problems as success false, never as an error.
        assertEquals("{success=false, error=Port does not exist}", call("serialProbe", Map.of("port", "/no/such/tty")));

        // A folder exists but cannot be opened as a file, so opening it throws
        // FileNotFoundException, which the reply names.
        String folderPort = folder.newFolder("tty").getPath();
        assertTrue(call("serialProbe", Map.of("port", folderPort)).startsWith("{success=false, error=FileNotFoundException: "));
        // The same failure in a printing call comes back as a SERIAL_ERROR error.
        assertTrue(call("serialPrintText", Map.of("port", folderPort, "text", "x")).startsWith("error SERIAL_ERROR: "));
    }

    @Test
    public void deviceFingerprintListsTheInstalledPrinterPackages() throws Exception {
        Map<?, ?> fingerprint = (Map<?, ?>) send(activity, PRINTER, "getDeviceFingerprint", null).value;

        assertEquals("35", fingerprint.get("sdkInt"));
        assertEquals(android.os.Build.MODEL, fingerprint.get("model"));
        List<?> packages = (List<?>) fingerprint.get("installedPrinterPackages");
        // Counting, rather than contains, also fails if the package is listed twice.
        assertEquals(1, Collections.frequency(packages, AppStart.IPOS_PACKAGE));
        assertEquals(List.of(), fingerprint.get("serialPorts"));
    }
}
