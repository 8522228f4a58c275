/*
 * Handles method-channel calls into MainActivity, with handlerKind choosing one of three method
 * sets: secure session storage (read, clear, write), audio playback (resume, status, play, seek,
 * stop, pause) or downloads (publish, remove). Each branch reads named arguments from the
 * MethodCall, checks them, calls into the activity and answers through MethodResult with success,
 * error or notImplemented. Exceptions raised inside a branch's try block become a branch-specific
 * error code with a generic message, so no exception detail reaches the caller.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.security.KeyStore;
import java.util.Objects;

import elvivex.nex1music.app.MainActivity;

public final class NativeCallHandler implements MethodCallHandler {
    // 0: secure session storage, 1: audio player, otherwise: downloads
    public final byte handlerKind;
    public final MainActivity activity;

    public NativeCallHandler(MainActivity activity, byte handlerKind) {
        this.handlerKind = handlerKind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (this.handlerKind) {
            case 0: {
                // A null call throws NullPointerException here, before the try, so it is not
                // turned into an error result.
                Objects.requireNonNull(call);
                try {
                    String method = call.method;
                    // Unmatched names fall through to notImplemented.
                    MainActivity mainActivity = this.activity;
                    if (method.equals("read")) {
                        result.success(mainActivity.readSession());
                        return;
                    } else if (method.equals("clear")) {
                        // The AndroidKeyStore must be loaded before it can be queried. clear
                        // removes both the key under this alias and the stored "session"
                        // preference entry.
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        if (keyStore.containsAlias("nex1music.session.aes_gcm")) {
                            keyStore.deleteEntry("nex1music.session.aes_gcm");
                        }
                        // commit returns false when the write fails. That failure is only reported
                        // through Diagnostics, and the call still answers success.
                        if (!mainActivity.getSharedPreferences("nex1music.secure_session", Context.MODE_PRIVATE).edit().remove("session").commit()) {
                            Diagnostics.report("Session removal failed");
                        }
                        result.success(null);
                        return;
                    } else if (method.equals("write")) {
                        // A non-String argument makes the cast throw ClassCastException, which
                        // ends in secure_storage_failed.
                        String accessToken = (String) call.argument("accessToken");
                        String refreshToken = (String) call.argument("refreshToken");
                        // Both tokens must be non-null and non-blank. For example, an accessToken
                        // of "  " gives invalid_session, and nothing is saved.
                        if (accessToken != null && !StringHelpers.isBlank(accessToken) && refreshToken != null && !StringHelpers.isBlank(refreshToken)) {
                            mainActivity.saveSession(accessToken, refreshToken);
                            result.success(null);
                            return;
                        }
                        result.error("invalid_session", "Invalid session payload.", null);
                        return;
                    }
                    result.notImplemented();
                    return;
                } catch (Exception unused) {
                    result.error("secure_storage_failed", "Secure session storage failed.", null);
                    return;
                }
            }
            case 1: {
                Objects.requireNonNull(call);
                try {
                    String method = call.method;
                    MainActivity mainActivity = this.activity;
                    switch (method) {
                        case "resume": {
                            MediaPlayer player = mainActivity.player;
                            // Playback starts only with a prepared player, but updatePlaying(true)
                            // runs either way.
                            if (player != null && mainActivity.isPrepared) {
                                player.start();
                            }
                            mainActivity.updatePlaying(true);
                            result.success(null);
                            return;
                        }
                        case "status": {
                            MediaPlayer player = mainActivity.player;
                            // duration and playing keep their defaults of 0 and false unless the
                            // player exists and is prepared. An IllegalStateException from the
                            // player is swallowed, and the default is kept.
                            int position = mainActivity.currentPosition();
                            int duration = 0;
                            if (mainActivity.isPrepared && player != null) {
                                try {
                                    duration = player.getDuration();
                                } catch (IllegalStateException e) {
                                }
                            }
                            boolean playing = false;
                            if (mainActivity.isPrepared && player != null) {
                                try {
                                    playing = player.isPlaying();
                                } catch (IllegalStateException e) {
                                }
                            }
                            // The reply is a map with the keys position, duration, playing,
                            // prepared, completed and error. The last three are read straight from
                            // the activity's fields.
                            result.success(MapUtils.mapOf(new KeyValue("position", position), new KeyValue("duration", duration), new KeyValue("playing", playing), new KeyValue("prepared", mainActivity.isPrepared), new KeyValue("completed", mainActivity.completed), new KeyValue("error", mainActivity.lastError)));
                            return;
                        }
                        case "play": {
                            String url = (String) call.argument("url");
                            String title = (String) call.argument("title");
                            String artist = (String) call.argument("artist");
                            String coverUrl = (String) call.argument("coverUrl");
                            if (url != null && !StringHelpers.isBlank(url) && (url.startsWith("https://") || url.startsWith("http://") || url.startsWith("file://"))) {
                                mainActivity.play(url, title, artist, coverUrl);
                                result.success(null);
                                return;
                            }
                            result.error("invalid_audio_url", "Audio URL is invalid.", null);
                            return;
                        }
                        case "seek": {
                            // A missing position seeks to 0. A non-Integer argument fails the cast
                            // and ends in audio_player_failed.
                            Integer requested = (Integer) call.argument("position");
                            int target = requested != null ? requested : 0;
                            MediaPlayer player = mainActivity.player;
                            if (player != null) {
                                int duration = 0;
                                try {
                                    duration = player.getDuration();
                                } catch (IllegalStateException e) {
                                }
                                // A negative duration becomes a bound of 0. For example, a
                                // duration of -1 passes 0 as the second argument.
                                player.seekTo(Specification.coerceAtMost(target, duration >= 0 ? duration : 0));
                            }
                            // With no player, seek still answers success without doing anything.
                            result.success(null);
                            return;
                        }
                        case "stop": {
                            mainActivity.releasePlayer();
                            result.success(null);
                            return;
                        }
                        case "pause": {
                            MediaPlayer player = mainActivity.player;
                            if (player != null) {
                                // This isPlaying call has no try of its own, unlike in status. An
                                // exception here skips updatePlaying(false) and ends in
                                // audio_player_failed.
                                if (player.isPlaying()) {
                                    player.pause();
                                }
                            }
                            mainActivity.updatePlaying(false);
                            result.success(null);
                            return;
                        }
                    }
                    result.notImplemented();
                    return;
                } catch (Exception unused) {
                    result.error("audio_player_failed", "Audio playback failed.", null);
                    return;
                }
            }
            default: {
                Objects.requireNonNull(call);
                try {
                    String method = call.method;
                    if (method.equals("publish")) {
                        MainActivity mainActivity = this.activity;
                        // Both arguments are cast to String. A value of another type throws and
                        // ends in download_publish_failed.
                        String localPath = (String) call.argument("localPath");
                        String fileName = (String) call.argument("fileName");
                        // Both fields must be non-null and non-blank; the value returned by
                        // copyToPublicDownloads is sent back as the result.
                        if (localPath != null && !StringHelpers.isBlank(localPath) && fileName != null && !StringHelpers.isBlank(fileName)) {
                            result.success(mainActivity.copyToPublicDownloads(localPath, fileName));
                            return;
                        }
                        result.error("invalid_download", "Invalid download payload.", null);
                        return;
                    } else if (method.equals("remove")) {
                        String publicUri = (String) call.argument("publicUri");
                        if (publicUri != null && !StringHelpers.isBlank(publicUri)) {
                            Uri uri = Uri.parse(publicUri);
                            // Only entries in the media content provider may be deleted
                            if (!ObjectUtils.equal(uri.getScheme(), "content") || !ObjectUtils.equal(uri.getAuthority(), "media")) {
                                // This exception is caught below, so a refused URI answers
                                // download_publish_failed rather than invalid_download.
                                throw new IllegalArgumentException("Invalid public download URI");
                            }
                            // The count of deleted rows is ignored, so success is sent even when
                            // nothing was deleted.
                            this.activity.getContentResolver().delete(uri, null, null);
                            result.success(null);
                            return;
                        }
                        result.error("invalid_download", "Invalid public download URI.", null);
                        return;
                    } else {
                        result.notImplemented();
                        return;
                    }
                } catch (Exception unused) {
                    // remove failures share this code and message with publish failures.
                    result.error("download_publish_failed", "Could not publish the download.", null);
                    return;
                }
            }
        }
    }
}
