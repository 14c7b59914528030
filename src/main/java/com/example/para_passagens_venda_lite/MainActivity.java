/*
 * Exposes an Android host activity to a Flutter app over two method channels: one drives receipt
 * printing and the other saves and installs APK updates. Each channel's handler calls a static
 * dispatcher, which matches the method name to an instance handler that reads the call's arguments
 * and answers through the Result. Printing has two back ends. Raw device files receive ESC/POS
 * bytes through output streams cached per path in openPorts. The bound IPosPrinterService receives
 * calls that each pass the shared defaultCallback. Open ports and the service binding are released
 * in onDestroy.
 */
package com.example.para_passagens_venda_lite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.iposprinter.iposprinterservice.IPosPrinterService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity {

    /**
     * Channel names must match the names the Dart side uses; a mismatch leaves every call on that
     * channel unanswered.
     */
    private static final String CHANNEL = "com.parapassagens/printer";
    private static final String UPDATER_CHANNEL = "com.parapassagens/updater";
    public static final MainActivityCompanion Companion = new MainActivityCompanion();
    /**
     * Stays null until a service connection supplies it. Every iPos handler reads it once into a
     * local and rejects the call while it is null.
     */
    public IPosPrinterService iPosPrinterService;
    /**
     * handleIposBindService polls this flag to decide when to answer, and onDestroy uses it to
     * decide whether to unbind.
     */
    public boolean iPosBound = false;
    /**
     * Maps a device path to the stream opened for it, so repeated calls to the same port reuse one
     * open stream. A LinkedHashMap keeps insertion order for the close loop in onDestroy.
     */
    private final Map<String, FileOutputStream> openPorts = new LinkedHashMap<>();
    /**
     * The single connection object passed to both bindService and unbindService; unbinding needs
     * the same instance that was bound.
     */
    private final PrinterServiceConnection iPosServiceConnection = new PrinterServiceConnection(this);
    /**
     * Shared by every IPosPrinterService call, so no call gets its own per-request callback.
     */
    private final PrinterCallback defaultCallback = new PrinterCallback();

    /**
     * Log tag shared by the install, signature and save-to-Downloads paths.
     */
    private final String installTag = "APKInstaller";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The Kotlin intrinsic throws NullPointerException right away if the engine is null,
        // before super runs.
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);

        // Both channels use the same binary messenger. Each gets a ChannelHandler bound to this
        // activity: 0 for the updater channel and 1 for the printer channel.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), UPDATER_CHANNEL)
            .setMethodCallHandler(new ChannelHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
            .setMethodCallHandler(new ChannelHandler(this, 1));
    }

    // Entry points used by the method call handlers registered above
    public static void onPrinterCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        // Forwards to the printer dispatcher through a private static hop; no logic is added here.
        configureFlutterEngine$lambda$1(mainActivity, call, result);
    }

    /**
     * Updater counterpart of onPrinterCall, forwarding to the updater dispatcher.
     */
    public static void onUpdaterCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        configureFlutterEngine$lambda$0(mainActivity, call, result);
    }

    /**
     * Private bridge that keeps the dispatcher itself private while the public entry point stays
     * thin.
     */
    private static final void configureFlutterEngine$lambda$0(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        configureFlutterEngineUpdaterCall(mainActivity, call, result);
    }

    /**
     * Private bridge to the printer dispatcher, mirroring the updater one.
     */
    private static final void configureFlutterEngine$lambda$1(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        configureFlutterEnginePrinterCall(mainActivity, call, result);
    }

    /**
     * Dispatches updater-channel calls by exact method name. A null method, or any name not
     * listed, falls through to notImplemented, so every call gets exactly one reply.
     */
    private static final void configureFlutterEngineUpdaterCall(final MainActivity mainActivity, MethodCall call, final MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "installApk":
                    mainActivity.handleInstallApk(call, result);
                    return;
                case "saveApkToDownloads":
                    mainActivity.handleSaveApkToDownloads(call, result);
                    return;
                case "checkInstallPermission":
                    // Below Android O there is no per-app unknown-sources permission, so granted
                    // stays true there. For example, on API 25 the reply is {granted: true}
                    // without asking PackageManager.
                    boolean granted = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        granted = mainActivity.getPackageManager().canRequestPackageInstalls();
                    result.success(MapsKt.mapOf(new Pair("granted", Boolean.valueOf(granted))));
                    return;
                case "requestInstallPermission":
                    // Opens the settings screen only when the permission can be requested and is
                    // missing. Otherwise, including every device below O, it replies opened false
                    // with alreadyGranted true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
                        String pkgName = mainActivity.getApplicationContext().getPackageName();
                        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + pkgName));
                        // The reply is sent as soon as the settings screen is launched, not when
                        // the user returns, so the Dart side must re-check with
                        // checkInstallPermission.
                        mainActivity.startActivity(intent);
                        result.success(MapsKt.mapOf(new Pair("opened", true)));
                        return;
                    }
                    result.success(MapsKt.mapOf(new Pair[]{new Pair("opened", false), new Pair("alreadyGranted", true)}));
                    return;
                default:
                    break;
            }
        }
        // Reached for a null method name or any unmatched name.
        result.notImplemented();
    }

    /**
     * Dispatches printer-channel calls. Names starting with ipos go to the bound service and names
     * starting with serial write to device files, except getDeviceFingerprint, which replies with
     * the collected map directly. Unknown or null names get notImplemented.
     */
    private static final void configureFlutterEnginePrinterCall(final MainActivity mainActivity, MethodCall call, final MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getDeviceFingerprint":
                    result.success(mainActivity.getDeviceFingerprint());
                    return;
                case "iposBindService":
                    mainActivity.handleIposBindService(result);
                    return;
                case "iposPrinterInit":
                    mainActivity.handleIposPrinterInit(result);
                    return;
                case "iposPrintText":
                    mainActivity.handleIposPrintText(call, result);
                    return;
                case "iposSetAlignment":
                    mainActivity.handleIposSetAlignment(call, result);
                    return;
                case "iposSetFontSize":
                    mainActivity.handleIposSetFontSize(call, result);
                    return;
                case "iposFeedLines":
                    mainActivity.handleIposFeedLines(call, result);
                    return;
                case "iposPrintBlankLines":
                    mainActivity.handleIposPrintBlankLines(call, result);
                    return;
                case "iposPrintQrCode":
                    mainActivity.handleIposPrintQrCode(call, result);
                    return;
                case "iposPerformPrint":
                    mainActivity.handleIposPerformPrint(call, result);
                    return;
                case "iposGetStatus":
                    mainActivity.handleIposGetStatus(result);
                    return;
                case "serialProbe":
                    mainActivity.handleSerialProbe(call, result);
                    return;
                case "serialInit":
                    mainActivity.handleSerialInit(call, result);
                    return;
                case "serialPrintText":
                    mainActivity.handleSerialPrintText(call, result);
                    return;
                case "serialPrintQrCode":
                    mainActivity.handleSerialPrintQrCode(call, result);
                    return;
                case "serialCutPaper":
                    mainActivity.handleSerialCutPaper(call, result);
                    return;
                case "serialFeedLines":
                    mainActivity.handleSerialFeedLines(call, result);
                    return;
                case "serialClose":
                    mainActivity.handleSerialClose(call, result);
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    /**
     * Builds a diagnostic map: build identifiers first, then printer-related package names, then
     * device paths that exist. It needs no printer setup and can be called before any bind or port
     * call.
     */
    private final Map<String, Object> getDeviceFingerprint() {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>(MapsKt.mapCapacity(6));
        // Every value is a String; sdkInt is converted with String.valueOf, so the Dart side sees,
        // for example, "30" rather than 30.
        MapsKt.putAll(data, new Pair[]{
            new Pair("manufacturer", Build.MANUFACTURER),
            new Pair("model", Build.MODEL),
            new Pair("brand", Build.BRAND),
            new Pair("hardware", Build.HARDWARE),
            new Pair("board", Build.BOARD),
            new Pair("sdkInt", String.valueOf(Build.VERSION.SDK_INT))
        });
        // Ordered list of detected packages. Names from the fixed list come first, in list order,
        // followed by matches from the installed-package scan.
        List<String> printerPackages = new ArrayList<>();
        for (String pkg : CollectionsKt.listOf(new String[]{
            "com.iposprinter.iposprinterservice",
            "",
            "com.sunmi.extprinterservice",
            "com.imin.printer",
            "com.imin.printerlib",
            "com.common.apiutil",
            "com.newland.me.printer",
            "com.urovo.printer",
            "android.device.PrinterManager",
            "com.hisense.printer",
            "com.bixolon.printer",
            "com.topwise.printer",
            "",
            "com.blovedream.printer",
            "com.speedata.printer",
            "com.seuic.printer",
            "com.chainway.printer",
            "com.printer.sdk",
            "com.pos.printer"
        })) {
            // getPackageInfo throws NameNotFoundException for a package that is absent or not
            // visible to this app; that case is swallowed, so only found names are added.
            try {
                getPackageManager().getPackageInfo(pkg, 0);
                printerPackages.add(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                // Pacote nao instalado
            }
        }
        // Returns only packages visible to this app under the platform's package visibility rules,
        // so the scan can miss installed packages on newer Android versions.
        List<PackageInfo> installed = getPackageManager().getInstalledPackages(0);
        Intrinsics.checkNotNullExpressionValue(installed, "getInstalledPackages(...)");
        for (PackageInfo info : installed) {
            String pkgName = info.packageName;
            Intrinsics.checkNotNullExpressionValue(pkgName, "packageName");
            // Lowercasing with Locale.ROOT makes the substring checks case-insensitive regardless
            // of device locale; for example, "Com.X.ThermalApp" matches "thermal".
            String lower = pkgName.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
            // The contains check against printerPackages keeps a name already added from the fixed
            // list from appearing twice.
            if ((StringsKt.contains(lower, "print", false)
                || StringsKt.contains(lower, "thermal", false)
                || StringsKt.contains(lower, "escpos", false)
                || StringsKt.contains(lower, "", false)) && !printerPackages.contains(info.packageName)) {
                String pkgName2 = info.packageName;
                Intrinsics.checkNotNullExpressionValue(pkgName2, "packageName");
                printerPackages.add(pkgName2);
            }
        }
        data.put("installedPrinterPackages", printerPackages);
        List<Map<String, Object>> serialDevices = new ArrayList<>();
        // Each listed path that exists on the file system becomes one entry. readable and writable
        // are reported as the strings "true" or "false" from canRead and canWrite, not as
        // booleans.
        for (String dev : CollectionsKt.listOf(new String[]{
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        })) {
            File f = new File(dev);
            if (f.exists()) {
                Map<String, Object> entry = MapsKt.mapOf(new Pair[]{
                    new Pair("path", dev),
                    new Pair("readable", String.valueOf(f.canRead())),
                    new Pair("writable", String.valueOf(f.canWrite()))
                });
                serialDevices.add(entry);
            }
        }
        data.put("serialPorts", serialDevices);
        return data;
    }

    /**
     * Opens a stream for the path on first use and caches it, so later calls reuse it. The stream
     * stays open until closePort or onDestroy. Opening a missing or forbidden path throws, and
     * each caller turns that into its error reply.
     */
    private final FileOutputStream getOrOpenPort(String port) throws FileNotFoundException {
        FileOutputStream stream = openPorts.get(port);
        if (stream == null) {
            // The map entry is stored only after the constructor succeeds, so a failed open leaves
            // no stale entry behind.
            stream = new FileOutputStream(new File(port));
            openPorts.put(port, stream);
        }
        return stream;
    }

    /**
     * Writes one line of text with per-line settings. Alignment, bold and size commands go first,
     * then the UTF-8 text, then a newline, then a flush. Missing arguments default to empty text,
     * bold off, align 0 and fontSize 1.
     */
    private final void handleSerialPrintText(MethodCall call, MethodChannel.Result result) {
        try {
            String port = call.argument("port");
            if (port == null) {
                result.error("INVALID_ARG", "Missing port", null);
                return;
            }
            // A null port is rejected with INVALID_ARG before any stream is opened, so no map
            // entry is created for it.
            String text = call.argument("text");
            if (text == null)
                text = "";
            Boolean boolBold = call.argument("bold");
            boolean bold = (boolBold == null) ? false : boolBold.booleanValue();
            Integer alignArg = call.argument("align");
            int align = (alignArg != null) ? alignArg.intValue() : 0;
            Integer fontSizeArg = call.argument("fontSize");
            if (fontSizeArg == null)
                fontSizeArg = Integer.valueOf(1);
            int fontSize = fontSizeArg.intValue();
            FileOutputStream fos = getOrOpenPort(port);
            // ESC/POS command bytes, where 27 is ESC and 29 is GS. The int arguments are narrowed
            // with a byte cast, so only the low 8 bits reach the printer; for example, align 258
            // is sent as 2.
            fos.write(new byte[]{27, 97, (byte) align});
            fos.write(new byte[]{27, 69, (byte) (bold ? 1 : 0)});
            // Only 2 and 3 select a larger size: fontSize 3 sends 17, 2 sends 16, and every other
            // value, including the default 1, sends 0.
            byte sizeByte = (byte) ((fontSize == 3) ? 17 : ((fontSize == 2) ? 16 : 0));
            fos.write(new byte[]{29, 33, sizeByte});
            // The text is sent as UTF-8, so non-ASCII characters such as accented letters become
            // multi-byte sequences the printer must accept as-is.
            byte[] bytes = text.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            fos.write(bytes);
            byte[] bytes2 = "\n".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
            fos.write(bytes2);
            fos.write(new byte[]{});
            fos.write(new byte[]{});
            // Flushing before replying means success is reported only after the bytes were handed
            // to the device file without an exception.
            fos.flush();
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            // Any failure, from opening the port or from a write, becomes a SERIAL_ERROR carrying
            // only the exception message.
            result.error("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Sends QR code data to a device file using the GS ( k store-data command. data defaults to
     * empty and size to 8.
     */
    private final void handleSerialPrintQrCode(MethodCall call, MethodChannel.Result result) {
        try {
            String port = call.argument("port");
            if (port == null) {
                result.error("INVALID_ARG", "Missing port", null);
                return;
            }
            String data = call.argument("data");
            if (data == null)
                data = "";
            Integer sizeArg = call.argument("size");
            if (sizeArg == null)
                sizeArg = Integer.valueOf(8);
            int modSize = sizeArg.intValue();
            FileOutputStream fos = getOrOpenPort(port);
            byte[] qrBytes = data.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(qrBytes, "getBytes(...)");
            // pL counts the data bytes plus the three fixed bytes that follow the length in the
            // command. For example, "ABC" gives pL = 6, sent as low byte 6 and high byte 0; 300
            // data bytes give 303, sent as 47 and 1.
            int pL = qrBytes.length + 3;
            fos.write(new byte[]{});
            fos.write(new byte[]{});
            fos.write(new byte[]{});
            fos.write(new byte[]{});
            // The two length bytes are little-endian (pL % 256, then pL / 256), so data longer
            // than 65532 bytes overflows the two-byte length.
            fos.write(new byte[]{29, 40, 107, (byte)(pL % 256), (byte)(pL / 256), 49, 80, 48});
            fos.write(qrBytes);
            fos.write(new byte[]{});
            fos.flush();
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Writes to the port and flushes, replying success once the write returns.
     */
    private final void handleSerialCutPaper(MethodCall call, MethodChannel.Result result) {
        try {
            String port = call.argument("port");
            if (port == null) {
                result.error("INVALID_ARG", "Missing port", null);
                return;
            }
            FileOutputStream fos = getOrOpenPort(port);
            fos.write(new byte[]{});
            fos.flush();
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Feeds paper by sending ESC d n, with lines defaulting to 1.
     */
    private final void handleSerialFeedLines(MethodCall call, MethodChannel.Result result) {
        try {
            String port = call.argument("port");
            if (port == null) {
                result.error("INVALID_ARG", "Missing port", null);
                return;
            }
            Integer linesArg = call.argument("lines");
            if (linesArg == null)
                linesArg = Integer.valueOf(1);
            int lines = linesArg.intValue();
            FileOutputStream fos = getOrOpenPort(port);
            // lines is narrowed to one byte, so values above 255 wrap; for example, 300 is sent as
            // 44.
            fos.write(new byte[]{27, 100, (byte) lines});
            fos.flush();
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Releases one cached port. Closing a path that was never opened still replies success,
     * because closePort ignores a missing entry.
     */
    private final void handleSerialClose(MethodCall call, MethodChannel.Result result) {
        try {
            String port = call.argument("port");
            if (port == null) {
                result.error("INVALID_ARG", "Missing port", null);
                return;
            }
            closePort(port);
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Removes the entry before closing, so even if close throws the path is gone from the cache
     * and the next call opens a fresh stream.
     */
    private final void closePort(String port) throws IOException {
        FileOutputStream stream = openPorts.remove(port);
        if (stream != null)
            stream.close();
    }

    /**
     * Opens or reuses the port stream, writes, flushes and replies success. It also works as a way
     * to open the port early.
     */
    private final void handleSerialInit(MethodCall call, MethodChannel.Result result) {
        try {
            String port = call.argument("port");
            if (port == null) {
                result.error("INVALID_ARG", "Missing port", null);
                return;
            }
            FileOutputStream fos = getOrOpenPort(port);
            fos.write(new byte[]{});
            fos.flush();
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Unlike the other serial handlers, every outcome here is delivered through result.success
     * with a success flag and an error string, so the Dart side never receives a PlatformException
     * from a probe.
     */
    private final void handleSerialProbe(MethodCall call, MethodChannel.Result result) {
        try {
            String port = call.argument("port");
            if (port == null) {
                // Missing port, missing file and not-writable file each get their own message,
                // checked in that order before any stream is opened.
                result.success(MapsKt.mapOf(new Pair[]{new Pair("success", false), new Pair("error", "Missing port")}));
                return;
            }
            File f = new File(port);
            if (!f.exists()) {
                result.success(MapsKt.mapOf(new Pair[]{new Pair("success", false), new Pair("error", "Port does not exist")}));
                return;
            }
            // Checking canWrite first avoids caching a stream for a path that is known to be
            // read-only.
            if (!f.canWrite()) {
                result.success(MapsKt.mapOf(new Pair[]{new Pair("success", false), new Pair("error", "Port not writable")}));
                return;
            }
            FileOutputStream fos = getOrOpenPort(port);
            fos.write(new byte[]{});
            fos.flush();
            result.success(MapsKt.mapOf(new Pair[]{new Pair("success", true), new Pair("port", port)}));
        } catch (Exception e) {
            // The exception class name is prefixed to the message, so a null message still yields
            // text such as "IOException: null".
            result.success(MapsKt.mapOf(new Pair[]{new Pair("success", false), new Pair("error", e.getClass().getSimpleName() + ": " + e.getMessage())}));
        }
    }

    /**
     * Binds the vendor print service and answers once the connection reports bound or the wait
     * runs out. A repeat call while already bound answers at once without binding again.
     */
    private final void handleIposBindService(MethodChannel.Result result) {
        try {
            // Both the flag and the service reference must be set; a flag without a service still
            // goes through a fresh bind.
            if (iPosBound && iPosPrinterService != null) {
                result.success(MapsKt.mapOf(new Pair[]{new Pair("success", true), new Pair("bound", true)}));
                return;
            }
            Intent intent = new Intent();
            intent.setPackage("com.iposprinter.iposprinterservice");
            intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
            // BIND_AUTO_CREATE starts the service if needed. A true return only means the bind was
            // accepted, not that the connection has arrived, which is why the reply waits.
            boolean ret = bindService(intent, iPosServiceConnection, Context.BIND_AUTO_CREATE);
            if (ret) {
                // Polls on the main looper, where the binder connection callback is delivered, so
                // the flag can change between polls without blocking that thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    long waited = 0L;

                    @Override
                    public void run() {
                        boolean bound = iPosBound;
                        // The first run happens immediately with waited 0, and each miss reposts
                        // after 100 ms. On the 31st run waited is 3000, so the reply comes after
                        // about 3 seconds with success false if the flag never became true.
                        if (!bound && waited < 3000L) {
                            handler.postDelayed(this, 100L);
                            waited += 100L;
                            return;
                        }
                        // The result is answered exactly once, either here or in one of the other
                        // branches, never from a repost.
                        result.success(MapsKt.mapOf(new Pair[]{new Pair("success", Boolean.valueOf(bound)), new Pair("bound", Boolean.valueOf(iPosBound))}));
                    }
                });
            } else {
                // A false return from bindService means the service could not be found or bound,
                // so the reply comes right away without polling.
                result.success(MapsKt.mapOf(new Pair[]{new Pair("success", false), new Pair("error", "bindService returned false")}));
            }
        } catch (Exception e) {
            result.success(MapsKt.mapOf(new Pair[]{new Pair("success", false), new Pair("error", e.getClass().getSimpleName() + ": " + e.getMessage())}));
        }
    }

    /**
     * Asks the bound service to initialise the printer. Success means the call returned without
     * throwing; the outcome reported through defaultCallback is not waited for.
     */
    private final void handleIposPrinterInit(MethodChannel.Result result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.error("IPOS_ERROR", "Service not bound", null);
                return;
            }
            service.printerInit(defaultCallback);
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("IPOS_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Prints one line of text, appending "\n" to the given text. Defaults are empty text, empty
     * typeface and fontSize 24.
     */
    private final void handleIposPrintText(MethodCall call, MethodChannel.Result result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.error("IPOS_ERROR", "Service not bound", null);
                return;
            }
            String text = call.argument("text");
            if (text == null)
                text = "";
            String typeface = call.argument("typeface");
            if (typeface == null)
                typeface = "";
            Integer fontSizeArg = call.argument("fontSize");
            if (fontSizeArg == null)
                fontSizeArg = Integer.valueOf(24);
            int fontSize = fontSizeArg.intValue();
            Integer alignment = call.argument("alignment");
            // The presence of an alignment argument selects the method. With alignment,
            // printSpecFormatText gets the value; without it, printSpecifiedTypeText is used and
            // the service's current alignment applies.
            if (alignment != null) {
                service.printSpecFormatText(text + "\n", typeface, fontSize, alignment.intValue(), defaultCallback);
            } else {
                service.printSpecifiedTypeText(text + "\n", typeface, fontSize, defaultCallback);
            }
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("IPOS_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Sets the service's alignment for later prints; alignment defaults to 0 when absent.
     */
    private final void handleIposSetAlignment(MethodCall call, MethodChannel.Result result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.error("IPOS_ERROR", "Service not bound", null);
                return;
            }
            Integer align = call.argument("alignment");
            if (align == null)
                align = Integer.valueOf(0);
            service.setPrinterPrintAlignment(align.intValue(), defaultCallback);
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("IPOS_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Sets the service's font size for later prints; fontSize defaults to 24, matching the default
     * in handleIposPrintText.
     */
    private final void handleIposSetFontSize(MethodCall call, MethodChannel.Result result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.error("IPOS_ERROR", "Service not bound", null);
                return;
            }
            Integer size = call.argument("fontSize");
            if (size == null)
                size = Integer.valueOf(24);
            service.setPrinterPrintFontSize(size.intValue(), defaultCallback);
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("IPOS_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Feeds paper on the service; lines defaults to 1.
     */
    private final void handleIposFeedLines(MethodCall call, MethodChannel.Result result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.error("IPOS_ERROR", "Service not bound", null);
                return;
            }
            Integer lines = call.argument("lines");
            service.printerFeedLines(lines != null ? lines.intValue() : 1, defaultCallback);
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("IPOS_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Prints blank lines of a given height, defaulting to 1 line of height 24.
     */
    private final void handleIposPrintBlankLines(MethodCall call, MethodChannel.Result result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.error("IPOS_ERROR", "Service not bound", null);
                return;
            }
            Integer lines = call.argument("lines");
            int l = (lines != null) ? lines.intValue() : 1;
            Integer height = call.argument("height");
            int h = (height != null) ? height.intValue() : 24;
            service.printBlankLines(l, h, defaultCallback);
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("IPOS_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Prints a QR code with moduleSize defaulting to 8 and errorLevel to 1.
     */
    private final void handleIposPrintQrCode(MethodCall call, MethodChannel.Result result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.error("IPOS_ERROR", "Service not bound", null);
                return;
            }
            String data = call.argument("data");
            if (data == null)
                data = "";
            Integer moduleSize = call.argument("moduleSize");
            int moduleSizeInt = (moduleSize != null) ? moduleSize.intValue() : 8;
            Integer errorLevel = call.argument("errorLevel");
            int errorLevelInt = (errorLevel != null) ? errorLevel.intValue() : 1;
            // Alignment is set to 1 through the same call iposSetAlignment uses, before every QR
            // code, whatever alignment was set earlier.
            service.setPrinterPrintAlignment(1, defaultCallback);
            service.printQRCode(data, moduleSizeInt, errorLevelInt, defaultCallback);
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("IPOS_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Triggers the service to print what has been queued, then feed feedLines lines, defaulting to
     * 0.
     */
    private final void handleIposPerformPrint(MethodCall call, MethodChannel.Result result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.error("IPOS_ERROR", "Service not bound", null);
                return;
            }
            Integer feedLines = call.argument("feedLines");
            service.printerPerformPrint(feedLines != null ? feedLines.intValue() : 0, defaultCallback);
            result.success(MapsKt.mapOf(new Pair("success", true)));
        } catch (Exception e) {
            result.error("IPOS_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Reports status through result.success in every case, like serialProbe, so a missing service
     * or a thrown exception arrives as success false with an error string.
     */
    private final void handleIposGetStatus(MethodChannel.Result result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.success(MapsKt.mapOf(new Pair[]{
                    new Pair("success", false),
                    new Pair("error", "Service not bound")
                }));
                return;
            }
            // The raw integer from getPrinterStatus is passed through unchanged; the Dart side
            // interprets it.
            int status = service.getPrinterStatus();
            result.success(MapsKt.mapOf(new Pair[]{
                new Pair("success", true),
                new Pair("status", status)
            }));
        } catch (Exception e) {
            result.success(MapsKt.mapOf(new Pair[]{
                new Pair("success", false),
                new Pair("error", e.getClass().getSimpleName() + ": " + e.getMessage())
            }));
        }
    }

    /**
     * Validates a downloaded APK and launches the system installer for it. The checks run in
     * order: argument present, file exists, size at least 1000 bytes, signature compatible,
     * install permission granted. Each failure stops the chain with its own reply. success true
     * only means an installer activity was started.
     */
    private final void handleInstallApk(MethodCall call, MethodChannel.Result result) {
        try {
            String filePath = call.argument("filePath");
            if (filePath == null) {
                result.error("INVALID_ARG", "Missing filePath", null);
                return;
            }

            File apkFile = new File(filePath);

            if (!apkFile.exists()) {
                result.error("FILE_NOT_FOUND", "APK não encontrado: " + filePath, null);
                return;
            }

            // Verificar tamanho mínimo (menos de 1KB = provavelmente corrompido)
            if (apkFile.length() < 1000) {
                // Files under 1000 bytes are rejected; for example, a 999-byte file gets
                // FILE_INVALID with "(999 bytes)" in the message.
                result.error("FILE_INVALID", "APK muito pequeno (" + apkFile.length() + " bytes), download pode ter falhado", null);
                return;
            }

            // Verificar se a assinatura do APK corresponde à do app instalado
            if (!isSignatureCompatible(apkFile)) {
                // Checked before the permission step, so the user is not sent to settings for an
                // APK that could not replace the installed app. The reply uses success false with
                // needsUninstall rather than an error.
                android.util.Log.w(installTag, "Assinatura incompatível com a versão instalada");
                result.success(MapsKt.mapOf(new Pair[]{
                    new Pair("success", false),
                    new Pair("needsUninstall", true),
                    new Pair("errorCode", "SIGNATURE_MISMATCH"),
                    new Pair("message", "Assinatura do APK incompativel com a versao instalada. E necessario desinstalar o app e instalar esta versao manualmente.")
                }));
                return;
            }

            // Verificar se a permissão para instalar de origens desconhecidas está concedida
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only from Android O on does the app need its own unknown-sources permission.
                // Below O this block is skipped and installation proceeds.
                boolean canInstall = getPackageManager().canRequestPackageInstalls();

                if (!canInstall) {
                    // Redirecionar para a tela de configurações
                    String pkgName = getApplicationContext().getPackageName();
                    // Opens this app's own unknown-sources settings page. The reply asks the user
                    // to retry, so the install is not resumed automatically after the permission
                    // is granted.
                    Intent settingsIntent = new Intent(
                        "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + pkgName)
                    );
                    // FLAG_ACTIVITY_NEW_TASK is set here and on the installer intents below.
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);
                    result.success(MapsKt.mapOf(new Pair[]{
                        new Pair("success", false),
                        new Pair("needsPermission", true),
                        new Pair("message", "Habilite a permissão e tente novamente")
                    }));
                    return;
                }
            }

            // Usar FileProvider para gerar content:// URI
            Uri apkUri = FileProvider.getUriForFile(
                this,
                getApplicationContext().getPackageName() + ".fileProvider",
                apkFile
            );
            // getUriForFile throws IllegalArgumentException when no FileProvider with the
            // authority "<package>.fileProvider" covers the file's directory. The outer catch
            // reports that as INSTALL_ERROR.
            Intrinsics.checkNotNullExpressionValue(apkUri, "getUriForFile(...)");

            // The content URI with the package-archive MIME type is the standard way to hand an
            // APK to the package installer.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            // Adicionar FLAG_GRANT_READ_URI_PERMISSION para o instalador ler o APK via URI
            viewIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            );

            // Checks whether any activity handles the view intent before starting it, so a device
            // with no matching handler uses the fallback instead of failing at startActivity.
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(viewIntent, 0);
            Intrinsics.checkNotNullExpressionValue(resolveInfos, "queryIntentActivities(...)");

            // The fallback still uses the content URI and the read grant. If nothing handles it
            // either, startActivity throws ActivityNotFoundException, which becomes INSTALL_ERROR.
            if (resolveInfos.isEmpty()) {
                // Fallback: tentar INSTALL_PACKAGE direto
                Intent installIntent = new Intent("android.intent.action.INSTALL_PACKAGE");
                installIntent.setData(apkUri);
                installIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
                installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                installIntent.putExtra("android.intent.extra.RETURN_RESULT", true);
                startActivity(installIntent);
            } else {
                startActivity(viewIntent);
            }

            // Sent right after launching, before the user confirms; the outcome of the
            // installation itself is not reported on this channel.
            result.success(MapsKt.mapOf(new Pair[]{
                new Pair("success", true),
                new Pair("uri", apkUri.toString())
            }));

        } catch (Exception e) {
            // The full exception is logged with its stack trace, while the Dart side receives only
            // the class name and message.
            android.util.Log.e(installTag, "Erro ao instalar APK", e);
            result.error("INSTALL_ERROR", e.getClass().getSimpleName() + ": " + e.getMessage(), null);
        }
    }

    /**
     * Returns true when at least one certificate of the installed app also appears among the APK's
     * certificates. An unreadable archive, missing signing info, empty lists or any unexpected
     * exception yields false.
     */
    private final boolean isSignatureCompatible(File apkFile) {
        String installedPkgName = getApplicationContext().getPackageName();
        try {
            PackageInfo installedPkg;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                installedPkg = getPackageManager().getPackageInfo(installedPkgName, PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                installedPkg = getPackageManager().getPackageInfo(installedPkgName, PackageManager.GET_SIGNATURES);
            }

            // getPackageArchiveInfo returns null rather than throwing for a file it cannot parse,
            // which the next line maps to false.
            PackageInfo apkPkg = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                apkPkg = getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                apkPkg = getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            }
            if (apkPkg == null) return false;

            List<Signature> installedSigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = installedPkg.signingInfo;
                if (signingInfo == null) return false;
                // For multiple signers the current signer set is compared. Otherwise the full
                // certificate history is used, so an APK signed with a rotated key whose history
                // includes the installed certificate still matches.
                if (signingInfo.hasMultipleSigners()) {
                    Signature[] sigs = signingInfo.getApkContentsSigners();
                    installedSigs = sigs != null ? ArraysKt.toList(sigs) : CollectionsKt.emptyList();
                } else {
                    Signature[] sigs = signingInfo.getSigningCertificateHistory();
                    installedSigs = sigs != null ? ArraysKt.toList(sigs) : CollectionsKt.emptyList();
                }
            } else {
                Signature[] sigs = installedPkg.signatures;
                installedSigs = sigs != null ? ArraysKt.toList(sigs) : CollectionsKt.emptyList();
            }

            // The APK side follows the same API-level and signer rules as the installed side, so
            // both lists are built the same way.
            List<Signature> apkSigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = apkPkg.signingInfo;
                if (signingInfo == null) return false;
                if (signingInfo.hasMultipleSigners()) {
                    Signature[] sigs = signingInfo.getApkContentsSigners();
                    apkSigs = sigs != null ? ArraysKt.toList(sigs) : CollectionsKt.emptyList();
                } else {
                    Signature[] sigs = signingInfo.getSigningCertificateHistory();
                    apkSigs = sigs != null ? ArraysKt.toList(sigs) : CollectionsKt.emptyList();
                }
            } else {
                Signature[] sigs = apkPkg.signatures;
                apkSigs = sigs != null ? ArraysKt.toList(sigs) : CollectionsKt.emptyList();
            }

            // Signature.equals compares the encoded certificate bytes. One shared certificate is
            // enough; for example, an installed list [A] and an APK history [A, B] return true.
            for (Signature installedSig : installedSigs) {
                if (apkSigs.contains(installedSig)) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            // Only the lookup of this app's own package throws NameNotFoundException, and that
            // case is treated as compatible.
            return true;
        } catch (Exception e) {
            // Any other failure is treated as incompatible, which routes the install to the
            // needsUninstall reply.
            android.util.Log.w(installTag, "Erro ao comparar assinaturas", e);
            return false; // Em dúvida, não permitir
        }
    }

    /**
     * Copies an existing APK into the public Downloads collection and replies with a URI for the
     * copy. From Android Q on it inserts a MediaStore.Downloads row and streams into it; below Q
     * it copies into the Downloads directory as a plain file.
     */
    private final void handleSaveApkToDownloads(MethodCall call, MethodChannel.Result result) {
        try {
            String sourcePath = call.argument("sourcePath");
            if (sourcePath == null) {
                result.error("INVALID_ARG", "Missing sourcePath", null);
                return;
            }
            String displayName = call.argument("displayName");
            // A default name is used when displayName is missing.
            if (displayName == null) {
                displayName = "navbus_update.apk";
            }

            File sourceFile = new File(sourcePath);
            if (!sourceFile.exists()) {
                result.error("FILE_NOT_FOUND", "APK fonte nao encontrado: " + sourcePath, null);
                return;
            }

            ContentResolver resolver = getContentResolver();

            // From Android Q on, the MediaStore row with RELATIVE_PATH Downloads places the file
            // there without direct file-system access to shared storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ - usar MediaStore
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
                contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
                contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                // insert returns null when the provider refuses the row, which is reported as
                // MEDIASTORE_ERROR before any bytes are written.
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uri == null) {
                    result.error("MEDIASTORE_ERROR", "Falha ao criar entrada no MediaStore", null);
                    return;
                }

                // openOutputStream may return null; the copy block runs only for a non-null
                // stream.
                OutputStream out = resolver.openOutputStream(uri);
                if (out != null) {
                    try {
                        // The input stream is nested inside the output stream's block, so the
                        // input closes before the output on both the normal and the failure path.
                        FileInputStream fis = new FileInputStream(sourceFile);
                        try {
                            ByteStreamsKt.copyTo(fis, out, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        } catch (Throwable t) {
                            // closeFinally closes the stream and adds any close failure as a
                            // suppressed exception on t, so the original copy error is the one
                            // rethrown.
                            CloseableKt.closeFinally(fis, t);
                            throw t;
                        }
                        // On the normal path each stream is closed explicitly after the copy
                        // completes.
                        fis.close();
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(out, t);
                        throw t;
                    }
                    out.close();
                }

                // The returned URI is the MediaStore content URI, not a file path.
                result.success(MapsKt.mapOf(new Pair[]{
                    new Pair("success", true),
                    new Pair("uri", uri.toString())
                }));
            } else {
                // Android < 10 - usar diretamente Downloads/
                File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                );
                // mkdirs is called only when the directory is missing, and its boolean result is
                // not checked; a failure shows up later as an exception from the copy.
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }

                File destFile = new File(downloadsDir, displayName);
                // Copying with overwrite false throws FileAlreadyExistsException if the target
                // name already exists in Downloads, which becomes a SAVE_ERROR reply.
                FilesKt.copyTo(sourceFile, destFile, false, ConstantsKt.DEFAULT_BUFFER_SIZE);

                result.success(MapsKt.mapOf(new Pair[]{
                    new Pair("success", true),
                    new Pair("uri", Uri.fromFile(destFile).toString())
                }));
            }
        } catch (Exception e) {
            android.util.Log.e(installTag, "Erro ao salvar em Downloads", e);
            result.error("SAVE_ERROR", e.getClass().getSimpleName() + ": " + e.getMessage(), null);
        }
    }

    /**
     * Marks the window secure right after the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE makes the platform block screenshots and screen recording of this window and
        // hide its content on non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Releases everything this activity holds: every cached port stream, then the print service
     * binding, before calling the superclass.
     */
    @Override
    public void onDestroy() {
        // Close failures are ignored one by one, so one bad port does not stop the others from
        // being closed.
        for (Map.Entry<String, FileOutputStream> entry : openPorts.entrySet()) {
            FileOutputStream stream = entry.getValue();
            try {
                stream.close();
            } catch (Exception e) {
                // Ignore
            }
        }
        // Clearing afterwards, instead of removing inside the loop, avoids changing the map while
        // iterating over it.
        openPorts.clear();
        // unbindService throws if the connection is not bound, so it runs only while the flag says
        // bound, and any exception is ignored. Resetting the flag lets a later bind start fresh.
        if (iPosBound) {
            try {
                unbindService(iPosServiceConnection);
            } catch (Exception e) {
                // Ignore
            }
            this.iPosBound = false;
        }
        // The superclass is called last, after ports and the binding are released.
        super.onDestroy();
    }
}
