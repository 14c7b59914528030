/*
 * Drives MainActivity under Robolectric from a script of channel calls and holds host-side helpers
 * the other tests reuse. start sets up the activity, registers the fake iPos service and applies
 * device settings before any call. send answers archive info first for installApk and idles the
 * main looper after each call. Afterwards start lists the started activities and the printer
 * record, then destroys the activity so onDestroy runs.
 */
package com.example.para_passagens_venda_lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.iposprinter.iposprinterservice.IPosPrintService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.Reply;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Android (Robolectric) creates MainActivity, and this class plays the Dart UI. It sends each call of the
 * file named by -Dcalls on its channel, one a line as "channel method {json arguments}", and prints the replies.
 * Device settings: -DinstallAllowed=true lets this app install packages; -DappCert=FILE is the installed app's
 * signing certificate (DER). Its static methods are the host's part, which the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static final String UPDATER = "com.parapassagens/updater";
    static final String PRINTER = "com.parapassagens/printer";
    static final String IPOS_PACKAGE = "com.iposprinter.iposprinterservice";

    @Test
    public void start() throws Exception {
        // setup runs create through resume and visible, so configureFlutterEngine has registered
        // the handlers before any call is sent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Registered after setup, so a script must call iposBindService before printing, or the
        // printing calls answer that the service is not bound.
        IPosPrintService printer = installIposService();
        // Boolean.getBoolean is true only when the property equals true, case ignored, so leaving
        // -DinstallAllowed out denies installs.
        shadowOf(packageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("installAllowed"));
        String appCert = System.getProperty("appCert", "");
        if (!appCert.isEmpty())
            setAppCertificate(Files.readAllBytes(Paths.get(appCert)));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // A limit of 3 keeps the JSON in one part, spaces and all: com.parapassagens/printer
            // iposFeedLines {"lines": 2} splits into channel, method and the JSON text.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2)
                continue;
            Map<String, Object> arguments = parts.length == 3 ? toMap(new JSONObject(parts[2])) : null;
            System.out.println(line + "\n  -> " + send(activity, parts[0], parts[1], arguments));
        }
        // getNextStartedActivity removes each intent it returns, so this lists every activity the
        // calls started, in order, until it gives null.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("started activity: " + intent.getAction() + " " + intent.getData()
                + " flags 0x" + Integer.toHexString(intent.getFlags()));
        System.out.println("iPos printed:\n" + printer.printed());
        controller.destroy();
    }

    /**
     * Copies only the top level; a nested object or array stays a JSONObject or JSONArray.
     */
    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : (Iterable<String>) json::keys)
            map.put(key, json.get(key));
        return map;
    }

    static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /** Sends a call as the Dart UI does, then lets the main looper run as Android does between messages. */
    static Reply send(MainActivity activity, String channel, String method, Map<String, Object> arguments) {
        // Runs before the call so the APK's certificates are registered by the time installApk
        // asks the package manager for them.
        if (method.equals("installApk") && arguments != null)
            answerArchiveInfo(arguments.get("filePath"));
        Reply reply = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, arguments));
        // Runs whatever the call posted to the paused main looper, such as a service-connection
        // callback, before the next line is sent.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The device's iPos printer: its package installed and its service bound for the app's intent. */
    static IPosPrintService installIposService() {
        PackageInfo info = new PackageInfo();
        info.packageName = IPOS_PACKAGE;
        shadowOf(packageManager()).installPackage(info);
        IPosPrintService service = new IPosPrintService();
        Intent intent = new Intent().setPackage(IPOS_PACKAGE).setAction(IPOS_PACKAGE + ".IPosPrintService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, new ComponentName(IPOS_PACKAGE, IPOS_PACKAGE + ".IPosPrintService"), service);
        return service;
    }

    static void setAppCertificate(byte[] der) {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // Edits the app's own package info in place, so later signature queries for the app see
        // only this certificate.
        shadowOf(packageManager()).getInternalMutablePackageInfo(app).signingInfo = signingInfo(List.of(new Signature(der)));
    }

    private static SigningInfo signingInfo(List<Signature> signatures) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signatures.toArray(new Signature[0]));
        return info;
    }

    /**
     * The device's part of reading an APK, which Robolectric cannot do: the certificates that the APK carries
     * (JAR-signed), as getPackageArchiveInfo answers them. A file that is no APK is left unanswered.
     */
    static void answerArchiveInfo(Object path) {
        List<Signature> signatures = new ArrayList<>();
        // Passing true verifies signatures, so entries report the certificates that signed them.
        try (JarFile apk = new JarFile((String) path, true)) {
            for (JarEntry entry : Collections.list(apk.entries())) {
                // JarFile knows an entry's signers only after its bytes are read to the end, so
                // each entry is drained before getCertificates.
                try (InputStream in = apk.getInputStream(entry)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
                Certificate[] certificates = entry.getCertificates();
                for (Certificate certificate : certificates == null ? new Certificate[0] : certificates) {
                    Signature signature = new Signature(certificate.getEncoded());
                    if (!signatures.contains(signature))
                        signatures.add(signature);
                }
            }
        } catch (Exception notAnApk) {
            return;
        }
        PackageInfo info = new PackageInfo();
        info.signingInfo = signingInfo(signatures);
        shadowOf(packageManager()).setPackageArchiveInfo((String) path, info);
    }
}
