/*
 * Drives the plugin registered as "Maj" from a Robolectric-built MainActivity by posting JSON
 * messages to the WebView's "androidBridge" interface, as the page would. Each test then idles the
 * loopers and parses the bridge's last evaluated JavaScript to read the answer. The fields set in
 * demarrer are shared by the helpers: the WebView, the shadowed DownloadManager that only records
 * requests, and the APK target file. Event tests call ecouter first so the event's answer is
 * recognisable, and terminer stands in for the system finishing a download.
 */
package app.synenix.coran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Le plugin « Maj » appelé comme la page l'appelle, par l'interface JavaScript du pont. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MajPluginTest.ServiceWorkerHote.class)
public class MajPluginTest {

    /** The host's part: Robolectric has no WebView provider to give a ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkerHote {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new stub on each call: it returns null settings and discards any client given to
            // it.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Options for "installer"; the download manager is shadowed, so the URL is only recorded in
     * the request, never fetched.
     */
    private static final String URL = "{\"url\":\"https://maj.synenix.test/coran.apk\"}";

    private ActivityController<MainActivity> controleur;
    private MainActivity activite;
    private WebView webView;
    private ShadowDownloadManager telechargements;
    private File cible;
    /**
     * Makes each call's callbackId unique, so answers from successive calls can be told apart.
     */
    private int numero;

    @Before
    public void demarrer() {
        // Gives the shadowed WebView a current provider package before the activity builds its
        // bridge.
        PackageInfo webViewInstalle = new PackageInfo();
        webViewInstalle.packageName = "com.google.android.webview";
        webViewInstalle.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewInstalle);
        // setup() carries the activity through create, start and resume, so the bridge and its
        // plugins exist before any test posts.
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        activite = controleur.get();
        webView = activite.getBridge().getWebView();
        telechargements = shadowOf((DownloadManager) activite.getSystemService(Context.DOWNLOAD_SERVICE));
        cible = new File(activite.getExternalFilesDir(null), "synenix-maj.apk");
    }

    /**
     * The id is the method name plus the incremented counter, e.g. "autorise1" then "autorise2";
     * the result is whatever the bridge answered last.
     */
    private JSONObject appeler(String methode, String options) throws Exception {
        poster(methode + (++numero), methode, options);
        return reponse();
    }

    /** An event comes back as the answer to its addListener call, whose callbackId is its name. */
    private void ecouter(String evenement) throws Exception {
        poster(evenement, "addListener", "{\"eventName\":\"" + evenement + "\"}");
    }

    /** Posts the message as the page's JavaScript does. */
    private void poster(String id, String methode, String options) throws Exception {
        // The message carries the callbackId, plugin id, method name and options object, in the
        // JSON shape the bridge's postMessage parses.
        MessageHandler pont = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        pont.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Maj\",\"methodName\":\""
            + methode + "\",\"options\":" + options + "}");
    }

    /** The bridge's last answer to the WebView. */
    private JSONObject reponse() throws Exception {
        // The plugin runs on Capacitor's own thread, then the answer is posted to the main one.
        for (int i = 0; i < 2; i++) {
            // Whatever order the loopers come in, the second pass runs work the first pass posted
            // to a looper it had already idled.
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The answer is passed as the argument of a JavaScript call, so the text between the first
        // '(' and the last ')' is the JSON; lastIndexOf keeps any ')' inside the JSON's strings.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void demarrageEnregistreMaj() throws Exception {
        // The bridge must have registered the plugin under "Maj" and built a MajPlugin for it.
        assertTrue(activite.getBridge().getPlugin("Maj").getInstance() instanceof MajPlugin);
        JSONObject r = appeler("autorise", "{}");
        assertEquals("Maj", r.getString("pluginId"));
        assertTrue(r.getBoolean("success"));
    }

    @Test
    public void autoriseSuitLeGestionnaireDePaquets() throws Exception {
        // A fresh shadow package manager cannot request package installs, so the first answer is
        // false until the permission is set.
        assertFalse(appeler("autorise", "{}").getJSONObject("data").getBoolean("autorise"));
        shadowOf(activite.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(appeler("autorise", "{}").getJSONObject("data").getBoolean("autorise"));
    }

    @Test
    public void ouvrirReglageOuvreLEcranDeLApp() throws Exception {
        assertTrue(appeler("ouvrirReglage", "{}").getBoolean("success"));
        Intent i = shadowOf(activite).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:app.synenix.coran", i.getDataString());
        // assertEquals on the whole flag set means NEW_TASK must be the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
    }

    private SigningInfo signataire(String certificat) {
        SigningInfo s = new SigningInfo();
        // Signature(String) reads the string as hex-encoded bytes, so each certificate here is one
        // small byte array.
        shadowOf(s).setSignatures(new Signature[] {new Signature(certificat)});
        return s;
    }

    /** Plays the system: the download writes the file, signed so, and says it is complete. */
    private JSONObject terminer(long id, byte[] contenu, String certificat) throws Exception {
        // Written before the broadcast so the plugin finds the finished file when it handles the
        // completion.
        Files.write(cible.toPath(), contenu);
        PackageInfo archive = new PackageInfo();
        archive.packageName = activite.getPackageName();
        archive.signingInfo = signataire(certificat);
        // The archive at the target path reports the app's package name with the given
        // certificate; the installed app is always "0a0b", so only that certificate matches.
        shadowOf(activite.getPackageManager()).setPackageArchiveInfo(cible.getPath(), archive);
        shadowOf(activite.getPackageManager()).getInternalMutablePackageInfo(activite.getPackageName())
            .signingInfo = signataire("0a0b");
        // The id must be the one the shadow gave the request: the tests pass 0 for the first
        // download and 1 for the second.
        activite.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return reponse();
    }

    @Test
    public void installerRejetteSansUrlOuSansPlace() throws Exception {
        assertEquals("URL manquante", appeler("installer", "{}").getJSONObject("error").getString("message"));
        assertEquals("URL manquante", appeler("installer", "{\"url\":\"\"}").getJSONObject("error").getString("message"));
        // A leftover that cannot be deleted: a folder that is not empty.
        assertTrue(new File(cible, "reste").mkdirs());
        assertEquals("Impossible de remplacer le téléchargement précédent",
            appeler("installer", URL).getJSONObject("error").getString("message"));
        // None of the three rejected calls reached the download manager.
        assertEquals(0, telechargements.getRequestCount());
    }

    @Test
    public void installerSuitUnSeulTelechargementJusquALaFermeture() throws Exception {
        ecouter("progres");
        assertTrue(appeler("installer", URL).getBoolean("success"));
        assertTrue(appeler("installer", URL).getBoolean("success"));
        // The second call while a download is running enqueues nothing new.
        assertEquals(1, telechargements.getRequestCount());
        DownloadManager.Request requete = telechargements.getRequest(0);
        assertEquals(Uri.fromFile(cible), shadowOf(requete).getDestination());

        shadowOf(requete).setTotalSize(20_000_000);
        shadowOf(requete).setBytesSoFar(5_000_000);
        // Advancing the main clock 400 ms lets the plugin's scheduled progress poll run; 5,000,000
        // of 20,000,000 bytes gives pct 25.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        JSONObject r = reponse();
        assertEquals("progres", r.getString("callbackId"));
        assertEquals(25, r.getJSONObject("data").getInt("pct"));

        // Destroying the activity must unregister the completion receiver and cancel the polling.
        controleur.pause().stop().destroy();
        assertFalse(shadowOf(activite.getApplication())
            .hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        ShadowLooper.idleMainLooper();
        // Polling has stopped: nothing is left to run on the main thread.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void installerSignaleUnFichierVideOuEtranger() throws Exception {
        ecouter("echec");
        appeler("installer", URL);
        assertEquals("Le fichier téléchargé est vide",
            terminer(0, new byte[0], "0a0b").getJSONObject("data").getString("message"));
        // After the first failure a new installer call is accepted and enqueues a second request,
        // whose id is 1.
        appeler("installer", URL);
        assertEquals("Le fichier téléchargé n'est pas signé comme l'application",
            terminer(1, new byte[] {1}, "0c0d").getJSONObject("data").getString("message"));
    }

    @Test
    public void installerOuvreLInstallateurSurLApkDeLApp() throws Exception {
        ecouter("pret");
        appeler("installer", URL);
        // The "pret" event answers only when the file is non-empty and signed like the installed
        // app.
        assertEquals("pret", terminer(0, new byte[] {1}, "0a0b").getString("callbackId"));
        Intent i = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The APK is handed over through the app's FileProvider authority rather than as a file
        // URI.
        assertEquals("app.synenix.coran.fileprovider", i.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        appeler("installer", URL);
        // A finished install frees the plugin to start another download, so a second request is
        // recorded.
        assertEquals(2, telechargements.getRequestCount());
    }
}
