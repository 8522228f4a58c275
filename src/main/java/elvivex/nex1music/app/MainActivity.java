/*
 * Hosts the app's native side: it registers three named method channels, runs one MediaPlayer with
 * a MediaSession and a media notification, copies exported files into the public Downloads folder,
 * and keeps an access and refresh token pair encrypted under an Android Keystore AES-GCM key in
 * private preferences. Each play call first tears down the previous player and session through
 * releasePlayer and then builds fresh ones. The notification's buttons return through
 * PlaybackControlReceiver and the static PlaybackBridge.handler to onAction. The player, session,
 * track text, artwork and artwork generation are shared fields that play, releasePlayer,
 * updateMetadata and showPlaybackNotification read or reset. saveSession writes an IV-prefixed
 * ciphertext that readSession splits apart again.
 */
package elvivex.nex1music.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ArgumentChecks;
import unnamed.ArtworkLoader;
import unnamed.BaseActivity;
import unnamed.DirectoryCreationException;
import unnamed.FileCopyException;
import unnamed.KeyValue;
import unnamed.MapUtils;
import unnamed.NativeCallHandler;
import unnamed.ObjectUtils;
import unnamed.PlaybackActionHandler;
import unnamed.PlaybackBridge;
import unnamed.PlayerCompletionListener;
import unnamed.PlayerErrorListener;
import unnamed.PlayerPreparedListener;
import unnamed.StateChecks;
import unnamed.Streams;
import unnamed.StringHelpers;

public final class MainActivity extends BaseActivity implements PlaybackActionHandler {
    public MediaPlayer player;
    /**
     * Read by currentPosition before it asks the player for a position; play and releasePlayer
     * both set it back to false.
     */
    public boolean isPrepared;
    public String lastError;
    public boolean completed;
    public MediaSession mediaSession;
    public String title;
    public String artist;
    public Bitmap artwork;
    /**
     * Raised by releasePlayer and by play before each artwork download, so a download started for
     * an earlier track carries a smaller number than the field.
     */
    public int artworkGeneration;

    public MainActivity() {
        super();
        // Defaults shown in the notification before any track is played; play restores the title
        // default when it is given a null or blank title.
        this.title = "Nex1Music";
        this.artist = "";
    }

    /** Registers the three channels the UI calls and takes the notification's buttons. */
    @Override
    protected void configureChannels() {
        setMethodCallHandler("nex1music.secure_session", new NativeCallHandler(this, (byte) 0));
        setMethodCallHandler("nex1music.audio_player", new NativeCallHandler(this, (byte) 1));
        setMethodCallHandler("nex1music.downloads", new NativeCallHandler(this, (byte) 2));
        // Static link that lets PlaybackControlReceiver reach this activity; onDestroy clears it
        // again.
        PlaybackBridge.handler = this;
    }

    /**
     * PLAY and PAUSE act through the audio channel's own resume and pause; NEXT and PREVIOUS go to
     * the UI's side, which holds the playlist.
     */
    @Override
    public final void onAction(String action) {
        // CLOSE never arrives here, because the receiver handles it itself; every other forwarded
        // action goes to the UI side through invokeMethod.
        if (action.equals("nex1music.action.PLAY") || action.equals("nex1music.action.PAUSE")) {
            callChannel("nex1music.audio_player", action.equals("nex1music.action.PLAY") ? "resume" : "pause", null);
        } else {
            invokeMethod("nex1music.audio_player", "action", action);
        }
    }

    /** Sets the session's playback state and reposts the notification; without a session, nothing. */
    public final void updatePlaying(boolean playing) {
        MediaSession session = this.mediaSession;
        if (session == null) {
            return;
        }
        // Playback speed is reported as 1 and the position comes from currentPosition, so an
        // unprepared player is reported at position 0.
        session.setPlaybackState(new PlaybackState.Builder()
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, currentPosition(), 1f).build());
        showPlaybackNotification(playing);
    }

    /** The player's position, or 0 when it isn't prepared or throws IllegalStateException. */
    public final int currentPosition() {
        MediaPlayer player = this.player;
        int position;
        if (this.isPrepared && player != null) {
            try {
                position = player.getCurrentPosition();
            } catch (IllegalStateException e) {
                position = 0;
            }
        } else {
            position = 0;
        }
        return position;
    }

    public final String copyToPublicDownloads(String sourcePath, String fileName) throws IOException {
        // Canonical paths resolve "..", so a path like files/../../secret cannot pass the prefix
        // check below by its spelling.
        File source = (new File(sourcePath)).getCanonicalFile();
        File appDirectory = getExternalFilesDir(null);
        if (appDirectory == null) {
            StateChecks.fail("External app storage is unavailable");
            return null;
        } else {
            File appRoot = appDirectory.getCanonicalFile();
            if (appRoot == null) {
                StateChecks.fail("External app storage is unavailable");
                return null;
            } else {
                // Only regular files inside the app's own external storage may be exported
                if (source.getPath().startsWith(appRoot.getPath() + File.separator) && source.isFile()) {
                    // Replaces characters that file systems reject in names, for example
                    // "a:b?.mp3" becomes "a_b_.mp3"; the result is then limited with take(180,
                    // ...) and rejected if blank.
                    String safeName = Pattern.compile("[\\\\/:*?\"<>|]").matcher(fileName).replaceAll("_");
                    String downloadName = StringHelpers.take(180, safeName);
                    if (StringHelpers.isBlank(downloadName)) {
                        ArgumentChecks.fail("Invalid download name");
                        return null;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        values.put("_display_name", downloadName);
                        values.put("mime_type", "application/octet-stream");
                        values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/Nex1Music");
                        // While is_pending is 1 the entry stays hidden from other apps; it is
                        // cleared only after the copy succeeds.
                        values.put("is_pending", 1);
                        ContentResolver resolver = getContentResolver();
                        Uri downloadUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        if (downloadUri == null) {
                            StateChecks.fail("Could not create public download");
                            return null;
                        } else {
                            try {
                                try (FileInputStream in = new FileInputStream(source);
                                     OutputStream out = resolver.openOutputStream(downloadUri)) {
                                    // openOutputStream may return null, and the exception keeps
                                    // that case on the same cleanup path that deletes the entry.
                                    if (out == null) {
                                        throw new IllegalStateException("Could not open public download");
                                    }
                                    Streams.copy(in, out);
                                }
                                // Reuses the same ContentValues with only is_pending so the update
                                // touches nothing else.
                                values.clear();
                                values.put("is_pending", 0);
                                resolver.update(downloadUri, values, null, null);
                                return downloadUri.toString();
                            } catch (Exception e) {
                                // Drop the half-written entry before passing the failure on
                                resolver.delete(downloadUri, null, null);
                                throw e;
                            }
                        }
                    } else {
                        File directory = new File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Nex1Music");
                        if (!directory.exists() && !directory.mkdirs()) {
                            StateChecks.fail("Could not create public download directory");
                            return null;
                        } else {
                            File target = new File(directory, downloadName);
                            if (!source.exists()) {
                                throw new FileCopyException(source, null, "The source file doesn't exist.");
                            }
                            // An existing file of the same name is replaced rather than renamed,
                            // and a failed delete aborts the copy.
                            if (target.exists() && !target.delete()) {
                                throw new FileCopyException(source, target,
                                        "Tried to overwrite the destination, but failed to delete it.");
                            }
                            if (!source.isDirectory()) {
                                File parent = target.getParentFile();
                                if (parent != null) {
                                    parent.mkdirs();
                                }
                                try (FileInputStream in = new FileInputStream(source);
                                     FileOutputStream out = new FileOutputStream(target)) {
                                    Streams.copy(in, out);
                                }
                                return Uri.fromFile(target).toString();
                            }
                            if (!target.mkdirs()) {
                                throw new DirectoryCreationException(source, target, "Failed to create target directory.");
                            }
                            return Uri.fromFile(target).toString();
                        }
                    }
                } else {
                    ArgumentChecks.fail("Invalid local download path");
                    return null;
                }
            }
        }
    }

    public final Map readSession() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        SharedPreferences preferences = this.getSharedPreferences("nex1music.secure_session", MODE_PRIVATE);
        // No stored value, or a decrypted object missing either token, makes the method return
        // null.
        String stored = preferences.getString("session", null);
        if (stored != null) {
            byte[] payload = Base64.decode(stored, Base64.NO_WRAP);
            // The payload must hold the 12 IV bytes and at least one more; for example a 40-byte
            // payload gives a 12-byte IV and 28 bytes that include the 16-byte tag, leaving 12
            // bytes of JSON.
            if (payload.length <= 12) {
                ArgumentChecks.fail("Invalid encrypted session");
                return null;
            }
            // The stored value is the 12-byte GCM IV followed by the ciphertext
            byte[] iv = Arrays.copyOfRange(payload, 0, 12);
            byte[] encryptedData = Arrays.copyOfRange(payload, 12, payload.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match what the encrypting cipher used, otherwise doFinal
            // fails with an authentication error instead of returning altered data.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSessionKey(), new GCMParameterSpec(128, iv));
            byte[] plainBytes = cipher.doFinal(encryptedData);
            String plainText = new String(plainBytes, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(plainText);
            // optString yields an empty string for a missing key, which the blank checks then
            // reject.
            String accessToken = json.optString("accessToken");
            String refreshToken = json.optString("refreshToken");
            if (!StringHelpers.isBlank(accessToken) && !StringHelpers.isBlank(refreshToken)) {
                return MapUtils.mapOf(new KeyValue("accessToken", accessToken), new KeyValue("refreshToken", refreshToken));
            }
        }
        return null;
    }

    /**
     * Also runs at the start of every play call and from onDestroy, so it tolerates a null player
     * and a null session.
     */
    public final void releasePlayer() {
        MediaPlayer currentPlayer = this.player;
        if (currentPlayer != null) {
            // Reset before release so a player still preparing or playing is stopped first.
            currentPlayer.reset();
            currentPlayer.release();
        }

        this.player = null;
        this.isPrepared = false;
        this.completed = false;
        MediaSession session = this.mediaSession;
        if (session != null) {
            session.release();
        }

        this.mediaSession = null;
        // Invalidates any artwork download that is still running
        ++this.artworkGeneration;
        this.artwork = null;
        // 4102 is the one notification id this code uses; showPlaybackNotification posts under it
        // and the receiver's CLOSE cancels it.
        NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(4102);
    }

    public static SecretKey getOrCreateSessionKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore instance must be loaded before use; the Android Keystore takes a null
        // parameter here.
        keyStore.load(null);
        Key storedKey = keyStore.getKey("nex1music.session.aes_gcm", null);
        // A missing entry, or one under the alias that is not a secret key, leads to a new key
        // being generated under the same alias.
        SecretKey existingKey = storedKey instanceof SecretKey ? (SecretKey) storedKey : null;
        if (existingKey != null) {
            return existingKey;
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Randomized encryption being required means the Keystore picks the IV on each
            // encryption, which is why saveSession reads the IV back from the cipher.
            KeyGenParameterSpec spec = (new KeyGenParameterSpec.Builder("nex1music.session.aes_gcm",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT))
                    .setBlockModes("GCM").setEncryptionPaddings("NoPadding")
                    .setRandomizedEncryptionRequired(true).build();
            generator.init(spec);
            return generator.generateKey();
        }
    }

    public final void showPlaybackNotification(boolean playing) {
        NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not duplicate it, so calling this on
            // every update is harmless.
            manager.createNotificationChannel(
                    new NotificationChannel("nex1music.playback", "پخش موسیقی", NotificationManager.IMPORTANCE_LOW));
        }

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "nex1music.playback") :
                new Notification.Builder(this);
        // Action indexes are 0 previous, 1 play or pause, 2 next, 3 close; the ongoing flag is set
        // only while playing, so a paused notification can be swiped away.
        builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(this.title).setContentText(this.artist)
                .setLargeIcon(this.artwork).setOnlyAlertOnce(true).setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, "قبلی",
                        controlIntent(this, "nex1music.action.PREVIOUS", 0))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "توقف" : "پخش",
                        controlIntent(this, playing ? "nex1music.action.PAUSE" : "nex1music.action.PLAY", 1))
                .addAction(android.R.drawable.ic_media_next, "بعدی",
                        controlIntent(this, "nex1music.action.NEXT", 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "بستن",
                        controlIntent(this, "nex1music.action.CLOSE", 4));
        Notification.MediaStyle style = new Notification.MediaStyle();
        MediaSession session = this.mediaSession;
        // The compact view shows indexes 0, 1 and 2, which leaves close out; with no session the
        // style gets a null token.
        builder.setStyle(style.setMediaSession(session != null ? session.getSessionToken() : null)
                .setShowActionsInCompactView(0, 1, 2));
        manager.notify(4102, builder.build());
    }

    public static final PendingIntent controlIntent(MainActivity activity, String action, int requestCode) {
        // The explicit intent targets PlaybackControlReceiver, and the action string is what the
        // receiver switches on.
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(activity, PlaybackControlReceiver.class)
                .setAction(action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final void play(String source, String trackTitle, String trackArtist, String artworkUrl) throws IOException {
        // releasePlayer raises the artwork generation and clears the artwork, so a download from
        // the last track cannot match the number given out below.
        this.releasePlayer();
        this.isPrepared = false;
        this.lastError = null;
        this.completed = false;
        // A null or blank title falls back to "Nex1Music"; the artist is trimmed and a null artist
        // becomes an empty string.
        this.title = trackTitle == null ? "Nex1Music" : (StringHelpers.isBlank(trackTitle) ? "Nex1Music" : trackTitle);
        this.artist = trackArtist == null ? "" : StringHelpers.trim(trackArtist).toString();
        this.mediaSession = new MediaSession(this, "Nex1MusicPlayback");
        // Metadata is set at once with title and artist only, because the artwork was cleared by
        // releasePlayer.
        this.updateMetadata();
        String imageUrl;
        if (artworkUrl == null) {
            imageUrl = null;
        } else {
            imageUrl = StringHelpers.trim(artworkUrl).toString();
        }

        if (imageUrl == null) {
            imageUrl = "";
        }

        // A blank string parses to a Uri with no scheme, so blank input and schemes other than
        // http and https start no download.
        Uri imageUri = Uri.parse(imageUrl);
        if (!StringHelpers.isBlank(imageUrl)
                && (ObjectUtils.equal(imageUri.getScheme(), "https") || ObjectUtils.equal(imageUri.getScheme(), "http"))) {
            // For example, if the field was 5, releasePlayer made it 6 and this makes it 7; the
            // loader is handed 7.
            int currentGeneration = ++this.artworkGeneration;
            this.artwork = null;
            (new Thread(new ArtworkLoader(this, imageUrl, currentGeneration))).start();
        }

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());

        try {
            if (source.startsWith("file://")) {
                mediaPlayer.setDataSource(this, Uri.parse(source));
            } else {
                mediaPlayer.setDataSource(source);
            }
        } catch (IOException e) {
            // The player never reaches the field, so it is freed here.
            mediaPlayer.release();
            throw e;
        }

        // Listeners are attached before prepareAsync so the prepared callback cannot be missed.
        mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this));
        mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
        mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this));
        mediaPlayer.prepareAsync();
        // Assigned only after prepareAsync returns, so a setDataSource failure leaves the player
        // field null; that player was released above.
        this.player = mediaPlayer;
    }

    public final void updateMetadata() {
        MediaMetadata.Builder builder = (new MediaMetadata.Builder()).putString("android.media.metadata.TITLE", this.title)
                .putString("android.media.metadata.ARTIST", this.artist);
        Bitmap bitmap = this.artwork;
        if (bitmap != null) {
            // Album art is added only once it exists, so the session shows title and artist alone
            // until then.
            builder.putBitmap("android.media.metadata.ALBUM_ART", bitmap);
        }

        MediaMetadata metadata = builder.build();
        MediaSession session = this.mediaSession;
        if (session != null) {
            session.setMetadata(metadata);
        }
    }

    public final void saveSession(String accessToken, String refreshToken) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String json = (new JSONObject()).put("accessToken", accessToken).put("refreshToken", refreshToken).toString();
        SharedPreferences.Editor editor = this.getSharedPreferences("nex1music.secure_session", MODE_PRIVATE).edit();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed; the cipher generates one, and it is read back through getIV below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSessionKey());
        byte[] plainBytes = json.getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = cipher.doFinal(plainBytes);
        // Store the IV in front of the ciphertext
        byte[] buffer = new byte[cipher.getIV().length + encrypted.length];
        System.arraycopy(cipher.getIV(), 0, buffer, 0, cipher.getIV().length);
        System.arraycopy(encrypted, 0, buffer, cipher.getIV().length, encrypted.length);
        String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
        // commit writes synchronously and returns whether the write succeeded, which the check
        // below relies on.
        boolean written = editor.putString("session", encoded).commit();
        if (!written) {
            StateChecks.fail("Session write failed");
        }
    }

    @Override
    public final void onDestroy() {
        // Cleared before the player is released so notification buttons pressed afterwards are
        // dropped by the receiver instead of reaching a destroyed activity.
        PlaybackBridge.handler = null;
        this.releasePlayer();
        super.onDestroy();
    }
}
