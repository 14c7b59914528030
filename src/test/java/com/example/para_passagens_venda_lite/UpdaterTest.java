/*
 * Tests the updater channel's install permission, APK install and save-to-Downloads calls against
 * Robolectric's package manager and activity. signedApk makes real JAR-signed files with the JDK's
 * keytool and jarsigner, and AppStart.setAppCertificate gives the app a certificate from the same
 * keystore, so installApk has signers to compare. AppStart.send registers each APK's certificates
 * before installApk runs. call demands a reply without an error code and returns its map, while
 * error returns the code and message as text.
 */
package com.example.para_passagens_venda_lite;

import static com.example.para_passagens_venda_lite.AppStart.UPDATER;
import static com.example.para_passagens_venda_lite.AppStart.packageManager;
import static com.example.para_passagens_venda_lite.AppStart.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.Reply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * The app's package name; the settings page URI and the file provider authority are checked
     * against it.
     */
    private static final String APP = "com.example.para_passagens_venda_lite";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Map<?, ?> call(String method, Map<String, Object> arguments) throws Exception {
        Reply reply = send(activity, UPDATER, method, arguments);
        // assertNull checks reply.code, with the error message as the failure text.
        assertNull(reply.message, reply.code);
        return (Map<?, ?>) reply.value;
    }

    private String error(String method, Map<String, Object> arguments) throws Exception {
        Reply reply = send(activity, UPDATER, method, arguments);
        return reply.code + ": " + reply.message;
    }

    /** A JAR-signed APK of 2000 bytes' content, signed by the key under alias; its certificate is left beside it. */
    private File signedApk(String alias) throws Exception {
        File apk = new File(folder.getRoot(), alias + ".apk");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(apk))) {
            jar.putNextEntry(new ZipEntry("classes.dex"));
            // 2000 zero bytes keep the file above the size the app refuses, as the 999-byte file
            // in installApkChecksItsArgumentAndFile shows.
            jar.write(new byte[2000]);
        }
        // All aliases share one keystore, each alias with its own key pair, so app and other are
        // signed by different keys.
        String keystore = new File(folder.getRoot(), "keys").getPath();
        run("keytool", "-genkeypair", "-keystore", keystore, "-storepass", "secret", "-alias", alias,
            "-keyalg", "RSA", "-dname", "CN=" + alias);
        // keytool exports in binary DER form, the form Signature takes in setAppCertificate.
        run("keytool", "-exportcert", "-keystore", keystore, "-storepass", "secret", "-alias", alias,
            "-file", new File(folder.getRoot(), alias + ".der").getPath());
        // jarsigner signs in place, adding signature files under META-INF, with the key whose
        // certificate was exported above.
        run("jarsigner", "-keystore", keystore, "-storepass", "secret", apk.getPath(), alias);
        return apk;
    }

    private void run(String tool, String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        // The tools come from the running JDK's bin folder, so a runtime without them fails here.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", tool).toString();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        // Merging stderr and reading everything before waitFor keeps a chatty tool from blocking
        // on a full pipe; a nonzero exit fails with the tool's output as the message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    private byte[] certificate(String alias) throws Exception {
        return Files.readAllBytes(new File(folder.getRoot(), alias + ".der").toPath());
    }

    @Test
    public void installPermissionIsCheckedAndItsSettingOpened() throws Exception {
        shadowOf(packageManager()).setCanRequestPackageInstalls(false);
        assertEquals(Map.of("granted", false), call("checkInstallPermission", null));
        // With installs denied, the request opens the app's own unknown-sources setting.
        assertEquals(Map.of("opened", true), call("requestInstallPermission", null));
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", setting.getAction());
        assertEquals(Uri.parse("package:" + APP), setting.getData());

        shadowOf(packageManager()).setCanRequestPackageInstalls(true);
        assertEquals(Map.of("granted", true), call("checkInstallPermission", null));
        // When already granted, no page is opened and nothing is started.
        assertEquals(Map.of("opened", false, "alreadyGranted", true), call("requestInstallPermission", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installApkChecksItsArgumentAndFile() throws Exception {
        File small = folder.newFile("small.apk");
        // 999 bytes is below the app's minimum, and the message quotes the exact size.
        Files.write(small.toPath(), new byte[999]);

        assertEquals("INVALID_ARG: Missing filePath", error("installApk", Map.of()));
        assertEquals("FILE_NOT_FOUND: APK não encontrado: /no/such.apk", error("installApk", Map.of("filePath", "/no/such.apk")));
        assertEquals("FILE_INVALID: APK muito pequeno (999 bytes), download pode ter falhado",
            error("installApk", Map.of("filePath", small.getPath())));
    }

    @Test
    public void installApkRefusesAnApkSignedByAnotherKey() throws Exception {
        File apk = signedApk("other");
        // Signed only so its certificate can become the app's; the APK being installed is signed
        // by other.
        signedApk("app");
        AppStart.setAppCertificate(certificate("app"));
        // Installs are allowed, so only the signature mismatch stops the install.
        shadowOf(packageManager()).setCanRequestPackageInstalls(true);

        Map<?, ?> reply = call("installApk", Map.of("filePath", apk.getPath()));

        assertEquals(false, reply.get("success"));
        assertEquals(true, reply.get("needsUninstall"));
        assertEquals("SIGNATURE_MISMATCH", reply.get("errorCode"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installApkAsksForThePermissionWhenInstallsAreNotAllowed() throws Exception {
        File apk = signedApk("app");
        AppStart.setAppCertificate(certificate("app"));
        // The signer matches but installs are denied, so the reply asks for permission instead of
        // installing.
        shadowOf(packageManager()).setCanRequestPackageInstalls(false);

        Map<?, ?> reply = call("installApk", Map.of("filePath", apk.getPath()));

        assertEquals(false, reply.get("success"));
        assertEquals(true, reply.get("needsPermission"));
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", setting.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, setting.getFlags());
    }

    @Test
    public void installApkStartsTheInstallerWithAFileProviderUri() throws Exception {
        File apk = signedApk("app");
        AppStart.setAppCertificate(certificate("app"));
        shadowOf(packageManager()).setCanRequestPackageInstalls(true);

        Map<?, ?> reply = call("installApk", Map.of("filePath", apk.getPath()));

        Uri uri = Uri.parse((String) reply.get("uri"));
        assertEquals(true, reply.get("success"));
        assertEquals("content", uri.getScheme());
        // In the stub FileProvider the URI path is the file's absolute path; only the scheme and
        // authority are checked here.
        assertEquals(APP + ".fileProvider", uri.getAuthority());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", installer.getAction());
        assertEquals(uri, installer.getData());
        // The installer gets read access to the content URI, and no other flag is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
    }

    @Test
    public void saveApkToDownloadsCopiesTheApkIntoTheMediaStore() throws Exception {
        File apk = folder.newFile("update.apk");
        byte[] bytes = new byte[3000];
        // The cast wraps i to a byte, so the content repeats 0 to 127 and -128 to -1, and a copy
        // that drops or shifts bytes fails.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        Files.write(apk.toPath(), bytes);

        Map<?, ?> reply = call("saveApkToDownloads", Map.of("sourcePath", apk.getPath()));

        assertEquals(true, reply.get("success"));
        // Reads back through the content resolver from the URI the reply gives.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse((String) reply.get("uri")))) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals("INVALID_ARG: Missing sourcePath", error("saveApkToDownloads", Map.of()));
        assertEquals("FILE_NOT_FOUND: APK fonte nao encontrado: /no/such.apk",
            error("saveApkToDownloads", Map.of("sourcePath", "/no/such.apk")));
    }
}
