/*
 * Capacitor plugin that lets the web page download an update package through the system
 * DownloadManager and hand it to the package installer. installer queues the download, registers a
 * completion receiver and starts a main-thread poll that emits "progres" percentages. When the
 * receiver sees its download finish, it stops the poll and checks that the file is non-empty and
 * signed like the running app. It then emits "pret" and starts the install, or emits "echec" with
 * a message. autorise and ouvrirReglage let the page check for, and ask for, the unknown-sources
 * permission first. idTelechargement, recepteur, suivi and tic are shared between these steps, and
 * handleOnDestroy releases them.
 */
package app.synenix.coran;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Mise à jour in-app : télécharge l'APK via DownloadManager (notification système),
 * puis lance l'installation via FileProvider.
 */
@CapacitorPlugin(name = "Maj")
public class MajPlugin extends Plugin {

    /**
     * Fixed name in the app-specific external files directory, used both as the download
     * destination and as the file checked and installed afterwards.
     */
    private static final String FICHIER = "synenix-maj.apk";

    /**
     * Holds -1 while no download is tracked, otherwise the DownloadManager id. The receiver and
     * the poll compare against it, and installer uses it to refuse a second download.
     */
    private long idTelechargement = -1;
    /**
     * Kept so it can be unregistered either on completion or in handleOnDestroy, whichever comes
     * first.
     */
    private BroadcastReceiver recepteur;
    /**
     * Handler and runnable are both kept so arreterSuivi can cancel the pending tick and stop it
     * from rescheduling.
     */
    private Handler suivi;
    private Runnable tic;

    /** L'app a-t-elle la permission d'installer des paquets (hors Play) ? */
    @PluginMethod
    public void autorise(PluginCall call) {
        JSObject res = new JSObject();
        res.put("autorise", peutInstaller());
        call.resolve(res);
    }

    private boolean peutInstaller() {
        // Before Android O there is no per-app install permission, so installation is always
        // treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return getContext().getPackageManager().canRequestPackageInstalls();
    }

    /** Ouvre l'écran système « Installer des applis inconnues » pour qu'on active l'autorisation. */
    @PluginMethod
    public void ouvrirReglage(PluginCall call) {
        // The unknown-sources screen exists only from Android O, so older versions simply resolve.
        // The "package:" URI opens this app's own entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    /**
     * Lance le téléchargement puis (à la fin) l'installation. La notification
     * de téléchargement est gérée par le système.
     */
    @PluginMethod
    public void installer(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("URL manquante"); return; }
        // A call made while a download is running resolves without queuing another, so only one
        // download id, receiver and poll exist at a time.
        if (idTelechargement != -1) { call.resolve(); return; } // déjà en cours

        // Si le fichier précédent est encore là et ne peut pas être effacé,
        // on rejette l'appel plutôt que de lancer le téléchargement.
        File cible = new File(getContext().getExternalFilesDir(null), FICHIER);
        // The completion check reads this exact path, so a leftover file from an earlier run must
        // be removed or it would be checked in place of the new download.
        if (cible.exists() && !cible.delete()) {
            call.reject("Impossible de remplacer le téléchargement précédent");
            return;
        }

        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
            .setTitle("Synenix")
            .setDescription("Téléchargement de la mise à jour")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(getContext(), null, FICHIER)
            .setMimeType("application/vnd.android.package-archive");

        try {
            // The id is only set if enqueue succeeds, so a refused request leaves idTelechargement
            // at -1 and no receiver or poll is started.
            idTelechargement = dm.enqueue(req);
        } catch (Exception e) {
            call.reject("Téléchargement refusé par le système : " + e.getMessage());
            return;
        }
        // Both listeners are set up after the id exists, because the receiver and the tick both
        // compare against it.
        ecouterFin(dm, cible);
        suivreProgression(dm);
        // Resolves as soon as the download is queued. The outcome reaches the page later through
        // the "progres", "pret" and "echec" events.
        call.resolve();
    }

    private void ecouterFin(DownloadManager dm, File cible) {
        recepteur = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Ignores completion broadcasts for any other download id.
                if (id != idTelechargement) return;
                // Stopping the poll first ensures no "progres" event follows the final result.
                arreterSuivi();
                idTelechargement = -1;
                // Unregistering can throw if the receiver is already gone, for example after
                // handleOnDestroy, so that case is ignored.
                try { ctx.unregisterReceiver(this); } catch (IllegalArgumentException ignore) {}
                recepteur = null;
                // Ne déclencher l'installation que si le fichier existe,
                // contient quelque chose et vient du même signataire que l'app ;
                // sinon, signaler l'échec.
                if (cible.exists() && cible.length() != 0) {
                    if (memeSignataire(cible)) {
                        // "pret" is sent before the installer is started, so lancerInstallation
                        // may still follow it with "echec".
                        notifyListeners("pret", new JSObject());
                        lancerInstallation(cible);
                    } else {
                        notifyListeners("echec", messageErreur("Le fichier téléchargé n'est pas signé comme l'application"));
                    }
                } else {
                    notifyListeners("echec", messageErreur("Le fichier téléchargé est vide"));
                }
            }
        };
        IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13, a receiver registered at runtime must declare whether it is exported.
        // The completion broadcast is sent by the system, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(recepteur, f, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(recepteur, f);
        }
    }

    /** Sonde l'avancement tant que le téléchargement s'exécute, et l'envoie à la page. */
    private void suivreProgression(DownloadManager dm) {
        // Runs on the main looper. Each tick reposts itself after 400 ms until suivi is nulled or
        // the id returns to -1.
        suivi = new Handler(Looper.getMainLooper());
        tic = new Runnable() {
            @Override public void run() {
                if (idTelechargement == -1) return;
                DownloadManager.Query q = new DownloadManager.Query().setFilterById(idTelechargement);
                try (Cursor c = dm.query(q)) {
                    if (c != null && c.moveToFirst()) {
                        // getColumnIndex returns -1 for a missing column, and the value then falls
                        // back to 0.
                        int recu = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int total = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        long r = recu >= 0 ? c.getLong(recu) : 0;
                        long t = total >= 0 ? c.getLong(total) : 0;
                        // Taille totale pas encore connue : pas de pourcentage à envoyer.
                        if (t > 0) {
                            JSObject d = new JSObject();
                            // The multiplication is done in long to avoid overflow. Example: r =
                            // 2,500,000 and t = 10,000,000 give 250,000,000 / 10,000,000 = 25.
                            d.put("pct", (int) (r * 100 / t));
                            notifyListeners("progres", d);
                        }
                    }
                } catch (Exception ignore) {}
                // Query errors are swallowed, so one failed tick does not stop polling.
                if (suivi != null) suivi.postDelayed(this, 400);
            }
        };
        suivi.post(tic);
    }

    /** Vérifie que l'APK porte le même nom de paquet et le même certificat que l'app installée. */
    private boolean memeSignataire(File apk) {
        PackageManager pm = getContext().getPackageManager();
        String nom = getContext().getPackageName();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installe = pm.getPackageInfo(nom, PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || !nom.equals(archive.packageName)
                    || archive.signingInfo == null || installe.signingInfo == null) return false;
                // With a single signer, the archive's certificate history is used, which includes
                // earlier rotated certificates. An APK signed with a newer, rotated key still
                // matches when the installed certificate is part of its lineage.
                Signature[] connus = archive.signingInfo.hasMultipleSigners()
                    ? archive.signingInfo.getApkContentsSigners()
                    : archive.signingInfo.getSigningCertificateHistory();
                Signature[] attendus = installe.signingInfo.getApkContentsSigners();
                if (connus == null || attendus == null || attendus.length == 0) return false;
                Set<Signature> ensemble = new HashSet<>(Arrays.asList(connus));
                // Every current signer of the installed app must appear among the archive's
                // certificates. Extra certificates in the archive are accepted.
                return ensemble.containsAll(Arrays.asList(attendus));
            }
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installe = pm.getPackageInfo(nom, PackageManager.GET_SIGNATURES);
            if (archive == null || !nom.equals(archive.packageName)
                || archive.signatures == null || installe.signatures == null
                || installe.signatures.length == 0) return false;
            // Before Android P, the two certificate sets must be exactly equal.
            return new HashSet<>(Arrays.asList(archive.signatures))
                .equals(new HashSet<>(Arrays.asList(installe.signatures)));
        } catch (Exception e) {
            // Any lookup failure counts as a mismatch, so the install is not started.
            return false;
        }
    }

    private void arreterSuivi() {
        // Removing the callback cancels a pending tick, and nulling suivi stops a running tick
        // from reposting.
        if (suivi != null && tic != null) suivi.removeCallbacks(tic);
        suivi = null; tic = null;
    }

    private void lancerInstallation(File cible) {
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        Uri apk = FileProvider.getUriForFile(getContext(),
            getContext().getPackageName() + ".fileprovider", cible);
        Intent i = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(apk, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { getContext().startActivity(i); }
        catch (Exception e) {
            // "pret" est déjà parti : signaler explicitement l'échec à la page.
            notifyListeners("echec", messageErreur("Aucune application ne sait installer ce fichier"));
        }
    }

    /**
     * Builds the payload shared by every "echec" event, which holds a single "message" field.
     */
    private JSObject messageErreur(String message) {
        JSObject d = new JSObject();
        d.put("message", message);
        return d;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleans up whatever the completion receiver has not already released, so nothing fires
        // after the plugin is gone.
        arreterSuivi();
        if (recepteur != null) {
            try { getContext().unregisterReceiver(recepteur); } catch (IllegalArgumentException ignore) {}
            recepteur = null;
        }
        super.handleOnDestroy();
    }
}
