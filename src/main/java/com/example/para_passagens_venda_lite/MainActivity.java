package com.example.para_passagens_venda_lite;

import C.f_2;

import C4.a_2;
import C4.k_2;

import I1.k8;
import I1.l8;

import N3.p_2;

import O3.n_2;
import O3.q_2;

import Z0.b_2;
import Z0.c_2;
import Z0.d;

import android.content.ContentResolver;
import android.content.ContentValues;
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

import androidx.core.content.FileProvider;

import com.iposprinter.iposprinterservice.IPosPrinterService;

import io.flutter.embedding.android.i_2;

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

import l4.h_2;
import l4.t_2;

import w4.g;

public final class MainActivity extends i_2 {

    private static final String CHANNEL = "com.parapassagens/printer";
    private static final String UPDATER_CHANNEL = "com.parapassagens/updater";
    public static final b_2 Companion = new b_2();
    public IPosPrinterService iPosPrinterService;
    public boolean iPosBound = false;
    private final Map<String, FileOutputStream> openPorts = new LinkedHashMap<>();
    private final d iPosServiceConnection = new d(this);
    private final c_2 defaultCallback = new c_2();

    private final String installTag = "APKInstaller";

    @Override
    public void configureFlutterEngine(E3.c_2 flutterEngine) {
        g.e(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);

        new f_2(flutterEngine.c.U, UPDATER_CHANNEL)
            .W(new Z0.a_2(this, 0));
        new f_2(flutterEngine.c.U, CHANNEL)
            .W(new Z0.a_2(this, 1));
    }

    // Entry points used by the method call handlers registered above
    public static void c(MainActivity mainActivity, n_2 call, p_2 result) {
        configureFlutterEngine$lambda$1(mainActivity, call, result);
    }

    public static void d(MainActivity mainActivity, n_2 call, p_2 result) {
        configureFlutterEngine$lambda$0(mainActivity, call, result);
    }

    private static final void configureFlutterEngine$lambda$0(MainActivity mainActivity, n_2 call, q_2 result) {
        configureFlutterEngineUpdaterCall(mainActivity, call, result);
    }

    private static final void configureFlutterEngine$lambda$1(MainActivity mainActivity, n_2 call, q_2 result) {
        configureFlutterEnginePrinterCall(mainActivity, call, result);
    }

    private static final void configureFlutterEngineUpdaterCall(final MainActivity mainActivity, n_2 call, final q_2 result) {
        g.e(call, "call");
        g.e(result, "result");
        String method = call.a;
        if (method != null) {
            switch (method) {
                case "installApk":
                    mainActivity.handleInstallApk(call, result);
                    return;
                case "saveApkToDownloads":
                    mainActivity.handleSaveApkToDownloads(call, result);
                    return;
                case "checkInstallPermission":
                    boolean granted = true;
                    if (Build.VERSION.SDK_INT >= 26)
                        granted = mainActivity.getPackageManager().canRequestPackageInstalls();
                    result.c(t_2.c(new k4.c_2("granted", Boolean.valueOf(granted))));
                    return;
                case "requestInstallPermission":
                    if (Build.VERSION.SDK_INT >= 26 && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
                        String pkgName = mainActivity.getApplicationContext().getPackageName();
                        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + pkgName));
                        mainActivity.startActivity(intent);
                        result.c(t_2.c(new k4.c_2("opened", true)));
                        return;
                    }
                    result.c(t_2.d(new k4.c_2[]{new k4.c_2("opened", false), new k4.c_2("alreadyGranted", true)}));
                    return;
                default:
                    break;
            }
        }
        result.a();
    }

    private static final void configureFlutterEnginePrinterCall(final MainActivity mainActivity, n_2 call, final q_2 result) {
        g.e(call, "call");
        g.e(result, "result");
        String method = call.a;
        if (method != null) {
            switch (method) {
                case "getDeviceFingerprint":
                    result.c(mainActivity.getDeviceFingerprint());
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
        result.a();
    }

    private final Map<String, Object> getDeviceFingerprint() {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>(t_2.b(6));
        t_2.e(data, new k4.c_2[]{
            new k4.c_2("manufacturer", Build.MANUFACTURER),
            new k4.c_2("model", Build.MODEL),
            new k4.c_2("brand", Build.BRAND),
            new k4.c_2("hardware", Build.HARDWARE),
            new k4.c_2("board", Build.BOARD),
            new k4.c_2("sdkInt", String.valueOf(Build.VERSION.SDK_INT))
        });
        List<String> printerPackages = new ArrayList<>();
        for (String pkg : (List<String>) h_2.b(new String[]{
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
            try {
                getPackageManager().getPackageInfo(pkg, 0);
                printerPackages.add(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                // Pacote nao instalado
            }
        }
        List<PackageInfo> installed = getPackageManager().getInstalledPackages(0);
        g.d(installed, "getInstalledPackages(...)");
        for (PackageInfo info : installed) {
            String pkgName = info.packageName;
            g.d(pkgName, "packageName");
            String lower = pkgName.toLowerCase(Locale.ROOT);
            g.d(lower, "toLowerCase(...)");
            if ((k_2.b(lower, "print")
                || k_2.b(lower, "thermal")
                || k_2.b(lower, "escpos")
                || k_2.b(lower, "")) && !printerPackages.contains(info.packageName)) {
                String pkgName2 = info.packageName;
                g.d(pkgName2, "packageName");
                printerPackages.add(pkgName2);
            }
        }
        data.put("installedPrinterPackages", printerPackages);
        List<Map<String, Object>> serialDevices = new ArrayList<>();
        for (String dev : (List<String>) h_2.b(new String[]{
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
                Map<String, Object> entry = t_2.d(new k4.c_2[]{
                    new k4.c_2("path", dev),
                    new k4.c_2("readable", String.valueOf(f.canRead())),
                    new k4.c_2("writable", String.valueOf(f.canWrite()))
                });
                serialDevices.add(entry);
            }
        }
        data.put("serialPorts", serialDevices);
        return data;
    }

    private final FileOutputStream getOrOpenPort(String port) throws FileNotFoundException {
        FileOutputStream stream = (FileOutputStream) openPorts.get(port);
        if (stream == null) {
            stream = new FileOutputStream(new File(port));
            openPorts.put(port, stream);
        }
        return stream;
    }

    private final void handleSerialPrintText(n_2 call, q_2 result) {
        try {
            String port = (String) call.a("port");
            if (port == null) {
                result.b("INVALID_ARG", "Missing port", null);
                return;
            }
            String text = (String) call.a("text");
            if (text == null)
                text = "";
            Boolean boolBold = (Boolean) call.a("bold");
            boolean bold = (boolBold == null) ? false : boolBold.booleanValue();
            Integer alignArg = (Integer) call.a("align");
            int align = (alignArg != null) ? alignArg.intValue() : 0;
            Integer ifNull = (Integer) call.a("fontSize");
            if (ifNull == null)
                ifNull = Integer.valueOf(1);
            int fontSize = ifNull.intValue();
            FileOutputStream fos = getOrOpenPort(port);
            fos.write(new byte[]{27, 97, (byte) align});
            fos.write(new byte[]{27, 69, (byte) (bold ? 1 : 0)});
            byte sizeByte = (byte) ((fontSize == 3) ? 17 : ((fontSize == 2) ? 16 : 0));
            fos.write(new byte[]{29, 33, sizeByte});
            byte[] bytes = text.getBytes(a_2.a);
            g.d(bytes, "getBytes(...)");
            fos.write(bytes);
            byte[] bytes2 = "\n".getBytes(a_2.a);
            g.d(bytes2, "getBytes(...)");
            fos.write(bytes2);
            fos.write(new byte[]{});
            fos.write(new byte[]{});
            fos.flush();
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    private final void handleSerialPrintQrCode(n_2 call, q_2 result) {
        try {
            String port = (String) call.a("port");
            if (port == null) {
                result.b("INVALID_ARG", "Missing port", null);
                return;
            }
            String data = (String) call.a("data");
            if (data == null)
                data = "";
            Integer ifNull = (Integer) call.a("size");
            if (ifNull == null)
                ifNull = Integer.valueOf(8);
            int modSize = ifNull.intValue();
            FileOutputStream fos = getOrOpenPort(port);
            byte[] qrBytes = data.getBytes(a_2.a);
            g.d(qrBytes, "getBytes(...)");
            int pL = qrBytes.length + 3;
            fos.write(new byte[]{});
            fos.write(new byte[]{});
            fos.write(new byte[]{});
            fos.write(new byte[]{});
            fos.write(new byte[]{29, 40, 107, (byte)(pL % 256), (byte)(pL / 256), 49, 80, 48});
            fos.write(qrBytes);
            fos.write(new byte[]{});
            fos.flush();
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    private final void handleSerialCutPaper(n_2 call, q_2 result) {
        try {
            String port = (String) call.a("port");
            if (port == null) {
                result.b("INVALID_ARG", "Missing port", null);
                return;
            }
            FileOutputStream fos = getOrOpenPort(port);
            fos.write(new byte[]{});
            fos.flush();
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    private final void handleSerialFeedLines(n_2 call, q_2 result) {
        try {
            String port = (String) call.a("port");
            if (port == null) {
                result.b("INVALID_ARG", "Missing port", null);
                return;
            }
            Integer ifNull = (Integer) call.a("lines");
            if (ifNull == null)
                ifNull = Integer.valueOf(1);
            int lines = ifNull.intValue();
            FileOutputStream fos = getOrOpenPort(port);
            fos.write(new byte[]{27, 100, (byte) lines});
            fos.flush();
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    private final void handleSerialClose(n_2 call, q_2 result) {
        try {
            String port = (String) call.a("port");
            if (port == null) {
                result.b("INVALID_ARG", "Missing port", null);
                return;
            }
            closePort(port);
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    private final void closePort(String port) throws IOException {
        FileOutputStream stream = (FileOutputStream) openPorts.remove(port);
        if (stream != null)
            stream.close();
    }

    private final void handleSerialInit(n_2 call, q_2 result) {
        try {
            String port = (String) call.a("port");
            if (port == null) {
                result.b("INVALID_ARG", "Missing port", null);
                return;
            }
            FileOutputStream fos = getOrOpenPort(port);
            fos.write(new byte[]{});
            fos.flush();
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("SERIAL_ERROR", e.getMessage(), null);
        }
    }

    private final void handleSerialProbe(n_2 call, q_2 result) {
        try {
            String port = (String) call.a("port");
            if (port == null) {
                result.c(t_2.d(new k4.c_2[]{new k4.c_2("success", false), new k4.c_2("error", "Missing port")}));
                return;
            }
            File f = new File(port);
            if (!f.exists()) {
                result.c(t_2.d(new k4.c_2[]{new k4.c_2("success", false), new k4.c_2("error", "Port does not exist")}));
                return;
            }
            if (!f.canWrite()) {
                result.c(t_2.d(new k4.c_2[]{new k4.c_2("success", false), new k4.c_2("error", "Port not writable")}));
                return;
            }
            FileOutputStream fos = getOrOpenPort(port);
            fos.write(new byte[]{});
            fos.flush();
            result.c(t_2.d(new k4.c_2[]{new k4.c_2("success", true), new k4.c_2("port", port)}));
        } catch (Exception e) {
            result.c(t_2.d(new k4.c_2[]{new k4.c_2("success", false), new k4.c_2("error", e.getClass().getSimpleName() + ": " + e.getMessage())}));
        }
    }

    private final void handleIposBindService(q_2 result) {
        try {
            if (iPosBound && iPosPrinterService != null) {
                result.c(t_2.d(new k4.c_2[]{new k4.c_2("success", true), new k4.c_2("bound", true)}));
                return;
            }
            Intent intent = new Intent();
            intent.setPackage("com.iposprinter.iposprinterservice");
            intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
            boolean ret = bindService(intent, iPosServiceConnection, 1);
            if (ret) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    long waited = 0L;

                    @Override
                    public void run() {
                        boolean bound = iPosBound;
                        if (!bound && waited < 3000L) {
                            handler.postDelayed(this, 100L);
                            waited += 100L;
                            return;
                        }
                        result.c(t_2.d(new k4.c_2[]{new k4.c_2("success", Boolean.valueOf(bound)), new k4.c_2("bound", Boolean.valueOf(iPosBound))}));
                    }
                });
            } else {
                result.c(t_2.d(new k4.c_2[]{new k4.c_2("success", false), new k4.c_2("error", "bindService returned false")}));
            }
        } catch (Exception e) {
            result.c(t_2.d(new k4.c_2[]{new k4.c_2("success", false), new k4.c_2("error", e.getClass().getSimpleName() + ": " + e.getMessage())}));
        }
    }

    private final void handleIposPrinterInit(q_2 result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.b("IPOS_ERROR", "Service not bound", null);
                return;
            }
            service.printerInit(defaultCallback);
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("IPOS_ERROR", e.getMessage(), null);
        }
    }

    private final void handleIposPrintText(n_2 call, q_2 result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.b("IPOS_ERROR", "Service not bound", null);
                return;
            }
            String text = (String) call.a("text");
            if (text == null)
                text = "";
            String typeface = (String) call.a("typeface");
            if (typeface == null)
                typeface = "";
            Integer ifNull = (Integer) call.a("fontSize");
            if (ifNull == null)
                ifNull = Integer.valueOf(24);
            int fontSize = ifNull.intValue();
            Integer alignment = (Integer) call.a("alignment");
            if (alignment != null) {
                service.printSpecFormatText(text + "\n", typeface, fontSize, alignment.intValue(), defaultCallback);
            } else {
                service.printSpecifiedTypeText(text + "\n", typeface, fontSize, defaultCallback);
            }
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("IPOS_ERROR", e.getMessage(), null);
        }
    }

    private final void handleIposSetAlignment(n_2 call, q_2 result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.b("IPOS_ERROR", "Service not bound", null);
                return;
            }
            Integer align = (Integer) call.a("alignment");
            if (align == null)
                align = Integer.valueOf(0);
            service.setPrinterPrintAlignment(align.intValue(), defaultCallback);
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("IPOS_ERROR", e.getMessage(), null);
        }
    }

    private final void handleIposSetFontSize(n_2 call, q_2 result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.b("IPOS_ERROR", "Service not bound", null);
                return;
            }
            Integer size = (Integer) call.a("fontSize");
            if (size == null)
                size = Integer.valueOf(24);
            service.setPrinterPrintFontSize(size.intValue(), defaultCallback);
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("IPOS_ERROR", e.getMessage(), null);
        }
    }

    private final void handleIposFeedLines(n_2 call, q_2 result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.b("IPOS_ERROR", "Service not bound", null);
                return;
            }
            Integer lines = (Integer) call.a("lines");
            service.printerFeedLines(lines != null ? lines.intValue() : 1, defaultCallback);
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("IPOS_ERROR", e.getMessage(), null);
        }
    }

    private final void handleIposPrintBlankLines(n_2 call, q_2 result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.b("IPOS_ERROR", "Service not bound", null);
                return;
            }
            Integer lines = (Integer) call.a("lines");
            int l = (lines != null) ? lines.intValue() : 1;
            Integer height = (Integer) call.a("height");
            int h = (height != null) ? height.intValue() : 24;
            service.printBlankLines(l, h, defaultCallback);
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("IPOS_ERROR", e.getMessage(), null);
        }
    }

    private final void handleIposPrintQrCode(n_2 call, q_2 result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.b("IPOS_ERROR", "Service not bound", null);
                return;
            }
            String data = (String) call.a("data");
            if (data == null)
                data = "";
            Integer moduleSize = (Integer) call.a("moduleSize");
            int moduleSizeInt = (moduleSize != null) ? moduleSize.intValue() : 8;
            Integer errorLevel = (Integer) call.a("errorLevel");
            int errorLevelInt = (errorLevel != null) ? errorLevel.intValue() : 1;
            service.setPrinterPrintAlignment(1, defaultCallback);
            service.printQRCode(data, moduleSizeInt, errorLevelInt, defaultCallback);
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("IPOS_ERROR", e.getMessage(), null);
        }
    }

    private final void handleIposPerformPrint(n_2 call, q_2 result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.b("IPOS_ERROR", "Service not bound", null);
                return;
            }
            Integer feedLines = (Integer) call.a("feedLines");
            service.printerPerformPrint(feedLines != null ? feedLines.intValue() : 0, defaultCallback);
            result.c(t_2.c(new k4.c_2("success", true)));
        } catch (Exception e) {
            result.b("IPOS_ERROR", e.getMessage(), null);
        }
    }

    private final void handleIposGetStatus(q_2 result) {
        try {
            IPosPrinterService service = iPosPrinterService;
            if (service == null) {
                result.c(t_2.d(new k4.c_2[]{
                    new k4.c_2("success", false),
                    new k4.c_2("error", "Service not bound")
                }));
                return;
            }
            int status = service.getPrinterStatus();
            result.c(t_2.d(new k4.c_2[]{
                new k4.c_2("success", true),
                new k4.c_2("status", status)
            }));
        } catch (Exception e) {
            result.c(t_2.d(new k4.c_2[]{
                new k4.c_2("success", false),
                new k4.c_2("error", e.getClass().getSimpleName() + ": " + e.getMessage())
            }));
        }
    }

    private final void handleInstallApk(n_2 call, q_2 result) {
        try {
            String filePath = (String) call.a("filePath");
            if (filePath == null) {
                result.b("INVALID_ARG", "Missing filePath", null);
                return;
            }

            File apkFile = new File(filePath);

            if (!apkFile.exists()) {
                result.b("FILE_NOT_FOUND", "APK não encontrado: " + filePath, null);
                return;
            }

            // Verificar tamanho mínimo (menos de 1KB = provavelmente corrompido)
            if (apkFile.length() < 1000) {
                result.b("FILE_INVALID", "APK muito pequeno (" + apkFile.length() + " bytes), download pode ter falhado", null);
                return;
            }

            // Verificar se a assinatura do APK corresponde à do app instalado
            if (!isSignatureCompatible(apkFile)) {
                android.util.Log.w(installTag, "Assinatura incompatível com a versão instalada");
                result.c(t_2.d(new k4.c_2[]{
                    new k4.c_2("success", false),
                    new k4.c_2("needsUninstall", true),
                    new k4.c_2("errorCode", "SIGNATURE_MISMATCH"),
                    new k4.c_2("message", "Assinatura do APK incompativel com a versao instalada. E necessario desinstalar o app e instalar esta versao manualmente.")
                }));
                return;
            }

            // Verificar se a permissão para instalar de origens desconhecidas está concedida
            if (Build.VERSION.SDK_INT >= 26) {
                boolean canInstall = getPackageManager().canRequestPackageInstalls();

                if (!canInstall) {
                    // Redirecionar para a tela de configurações
                    String pkgName = getApplicationContext().getPackageName();
                    Intent settingsIntent = new Intent(
                        "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + pkgName)
                    );
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);
                    result.c(t_2.d(new k4.c_2[]{
                        new k4.c_2("success", false),
                        new k4.c_2("needsPermission", true),
                        new k4.c_2("message", "Habilite a permissão e tente novamente")
                    }));
                    return;
                }
            }

            // Usar FileProvider para gerar content:// URI
            Uri apkUri = FileProvider.d(
                this,
                getApplicationContext().getPackageName() + ".fileProvider",
                apkFile
            );
            g.d(apkUri, "getUriForFile(...)");

            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            // Adicionar FLAG_GRANT_READ_URI_PERMISSION para o instalador ler o APK via URI
            viewIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            );

            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(viewIntent, 0);
            g.d(resolveInfos, "queryIntentActivities(...)");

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

            result.c(t_2.d(new k4.c_2[]{
                new k4.c_2("success", true),
                new k4.c_2("uri", apkUri.toString())
            }));

        } catch (Exception e) {
            android.util.Log.e(installTag, "Erro ao instalar APK", e);
            result.b("INSTALL_ERROR", e.getClass().getSimpleName() + ": " + e.getMessage(), null);
        }
    }

    private final boolean isSignatureCompatible(File apkFile) {
        String installedPkgName = getApplicationContext().getPackageName();
        try {
            PackageInfo installedPkg;
            if (Build.VERSION.SDK_INT >= 28) {
                installedPkg = getPackageManager().getPackageInfo(installedPkgName, PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                installedPkg = getPackageManager().getPackageInfo(installedPkgName, PackageManager.GET_SIGNATURES);
            }

            PackageInfo apkPkg = null;
            if (Build.VERSION.SDK_INT >= 28) {
                apkPkg = getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                apkPkg = getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            }
            if (apkPkg == null) return false;

            List<Signature> installedSigs;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = installedPkg.signingInfo;
                if (signingInfo == null) return false;
                if (signingInfo.hasMultipleSigners()) {
                    Signature[] sigs = signingInfo.getApkContentsSigners();
                    installedSigs = sigs != null ? h_2.l(sigs) : l4.q_2.Q;
                } else {
                    Signature[] sigs = signingInfo.getSigningCertificateHistory();
                    installedSigs = sigs != null ? h_2.l(sigs) : l4.q_2.Q;
                }
            } else {
                Signature[] sigs = installedPkg.signatures;
                installedSigs = sigs != null ? h_2.l(sigs) : l4.q_2.Q;
            }

            List<Signature> apkSigs;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = apkPkg.signingInfo;
                if (signingInfo == null) return false;
                if (signingInfo.hasMultipleSigners()) {
                    Signature[] sigs = signingInfo.getApkContentsSigners();
                    apkSigs = sigs != null ? h_2.l(sigs) : l4.q_2.Q;
                } else {
                    Signature[] sigs = signingInfo.getSigningCertificateHistory();
                    apkSigs = sigs != null ? h_2.l(sigs) : l4.q_2.Q;
                }
            } else {
                Signature[] sigs = apkPkg.signatures;
                apkSigs = sigs != null ? h_2.l(sigs) : l4.q_2.Q;
            }

            for (Signature installedSig : installedSigs) {
                if (apkSigs.contains(installedSig)) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        } catch (Exception e) {
            android.util.Log.w(installTag, "Erro ao comparar assinaturas", e);
            return false; // Em dúvida, não permitir
        }
    }

    private final void handleSaveApkToDownloads(n_2 call, q_2 result) {
        try {
            String sourcePath = (String) call.a("sourcePath");
            if (sourcePath == null) {
                result.b("INVALID_ARG", "Missing sourcePath", null);
                return;
            }
            String displayName = (String) call.a("displayName");
            if (displayName == null) {
                displayName = "navbus_update.apk";
            }

            File sourceFile = new File(sourcePath);
            if (!sourceFile.exists()) {
                result.b("FILE_NOT_FOUND", "APK fonte nao encontrado: " + sourcePath, null);
                return;
            }

            ContentResolver resolver = getContentResolver();

            if (Build.VERSION.SDK_INT >= 29) {
                // Android 10+ - usar MediaStore
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
                contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
                contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uri == null) {
                    result.b("MEDIASTORE_ERROR", "Falha ao criar entrada no MediaStore", null);
                    return;
                }

                OutputStream out = resolver.openOutputStream(uri);
                if (out != null) {
                    try {
                        FileInputStream fis = new FileInputStream(sourceFile);
                        try {
                            k8.a(fis, out);
                        } catch (Throwable t) {
                            l8.a(fis, t);
                            throw t;
                        }
                        fis.close();
                    } catch (Throwable t) {
                        l8.a(out, t);
                        throw t;
                    }
                    out.close();
                }

                result.c(t_2.d(new k4.c_2[]{
                    new k4.c_2("success", true),
                    new k4.c_2("uri", uri.toString())
                }));
            } else {
                // Android < 10 - usar diretamente Downloads/
                File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                );
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }

                File destFile = new File(downloadsDir, displayName);
                t4.b_2.a(sourceFile, destFile);

                result.c(t_2.d(new k4.c_2[]{
                    new k4.c_2("success", true),
                    new k4.c_2("uri", Uri.fromFile(destFile).toString())
                }));
            }
        } catch (Exception e) {
            android.util.Log.e(installTag, "Erro ao salvar em Downloads", e);
            result.b("SAVE_ERROR", e.getClass().getSimpleName() + ": " + e.getMessage(), null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(8192, 8192);
    }

    @Override
    public void onDestroy() {
        for (Map.Entry<String, FileOutputStream> entry : openPorts.entrySet()) {
            FileOutputStream stream = entry.getValue();
            try {
                stream.close();
            } catch (Exception e) {
                // Ignore
            }
        }
        openPorts.clear();
        if (iPosBound) {
            try {
                unbindService(iPosServiceConnection);
            } catch (Exception e) {
                // Ignore
            }
            this.iPosBound = false;
        }
        super.onDestroy();
    }
}
