package app.synenix.coran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private MainActivity activite;
    private WebView webView;
    private int numero;

    @Before
    public void demarrer() {
        PackageInfo webViewInstalle = new PackageInfo();
        webViewInstalle.packageName = "com.google.android.webview";
        webViewInstalle.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewInstalle);
        activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activite.getBridge().getWebView();
    }

    /** Posts the page's message and returns the bridge's last answer to the WebView. */
    private JSONObject appeler(String methode, String options) throws Exception {
        MessageHandler pont = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        pont.postMessage("{\"callbackId\":\"" + (++numero) + "\",\"pluginId\":\"Maj\",\"methodName\":\""
            + methode + "\",\"options\":" + options + "}");
        return reponse();
    }

    private JSONObject reponse() throws Exception {
        // The plugin runs on Capacitor's own thread, then the answer is posted to the main one.
        for (int i = 0; i < 2; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void demarrageEnregistreMaj() throws Exception {
        assertTrue(activite.getBridge().getPlugin("Maj").getInstance() instanceof MajPlugin);
        JSONObject r = appeler("autorise", "{}");
        assertEquals("Maj", r.getString("pluginId"));
        assertTrue(r.getBoolean("success"));
    }

    @Test
    public void autoriseSuitLeGestionnaireDePaquets() throws Exception {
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
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
    }
}
