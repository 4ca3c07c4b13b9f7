/*
 * Plays the part of the gallery, camera and crop activities the app starts for a result. Each
 * answer method takes the next intent started for a result, writes a one-colour 200×160 JPEG where
 * that activity would put its picture, and delivers RESULT_OK back to the activity. mediaStore
 * registers a minimal media provider whose call turns a path into a file Uri, for flows that hand
 * a file to the camera. writeJpeg draws the pictures with java.awt and saves them with ImageIO on
 * the test JVM.
 */
package com.taxiecaudor.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.soundcloud.android.crop.Crop;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Answers the picture activities the app starts: gallery, camera and the square crop. */
public final class Photos {

    private Photos() {
    }

    /**
     * The device's media store, as far as the camera intent needs it: Android files a picture's
     * file uri under the media store before handing it to the camera app.
     */
    public static void mediaStore() {
        // Only call does work: it wraps the path given as arg in a file Uri under EXTRA_STREAM,
        // and every other operation returns null, 0 or true.
        ContentProvider media = new ContentProvider() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle out = new Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
                return out;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Attached with the media store authority and registered with the shadow resolver, so
        // lookups for that authority reach this provider.
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    static void writeJpeg(File file, Color color) throws Exception {
        // One solid colour per call, so pictures written by different answers can be told apart by
        // colour.
        BufferedImage image = new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 200, 160);
        g.dispose();
        // Parent folders are made first, since the output path named by the app may not exist yet.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
    }

    private static ShadowActivity.IntentForResult nextRequest(Activity activity, String action) {
        // Takes the next activity started for a result and fails the test if its action is not the
        // one expected.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        return request;
    }

    /** The gallery answers the pick with a picture it holds. */
    public static void answerGallery(Activity activity, File dir, Color color) throws Exception {
        ShadowActivity.IntentForResult request = nextRequest(activity, Intent.ACTION_PICK);
        // nanoTime in the name keeps each picked file distinct within one run.
        File picked = new File(dir, "gallery" + System.nanoTime() + ".jpg");
        writeJpeg(picked, color);
        // The result carries the file Uri as its data, the way a gallery pick returns its choice.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** The camera takes a picture into the file the app named. */
    public static void answerCamera(Activity activity, Color color) throws Exception {
        ShadowActivity.IntentForResult request = nextRequest(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()), color);
        // The camera result has no data; the picture is only in the EXTRA_OUTPUT file the app
        // named.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /** The crop screen writes its square to the output the app asked for. */
    public static void answerCrop(Activity activity, Color color) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The crop request is matched by its request code rather than by its action.
        assertEquals(Crop.REQUEST_CROP, request.requestCode);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()), color);
        // The result repeats the output Uri under EXTRA_OUTPUT alongside the file written there.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }
}
