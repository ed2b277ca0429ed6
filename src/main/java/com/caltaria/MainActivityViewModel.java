/*
 * One screen stores a payload in a plain JSON field and the next screen reads it; nothing here
 * clears those fields. Back handling is a flag that MainActivity reads plus a LiveData it fires,
 * which home-screen observers can follow. The Firebase getters keep nothing and return the
 * libraries' default instances on each call. setSignature writes the signature bitmap through
 * getUri as a cache PNG and publishes that file's Uri on the signature LiveData, and getQRCode
 * turns text into a bitmap with ZXing.
 */
package com.caltaria;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * State shared by the screens of MainActivity: the Firebase services, the template or archive
 * being opened, the home screen's back handling and the last saved signature.
 */
public class MainActivityViewModel extends ViewModel {

    /**
     * Like the two holders below, it lives only in memory and stays null until its setter runs, so
     * readers must handle null.
     */
    private JSONObject formData;
    private JSONObject templateEditHolder;
    private JSONObject archiveDetailHolder;
    /**
     * False until some screen sets it, so MainActivity.onBackPressed behaves normally by default.
     */
    private boolean backstackFlag = false;
    /**
     * Fired by setBackToHome. LiveData notifies active observers on every setValue, even when the
     * value is already true, so each Back press reaches them.
     */
    private final MutableLiveData<Boolean> backToHomeListener = new MutableLiveData<>();
    private final MutableLiveData<JSONObject> signature = new MutableLiveData<>();

    public FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    public FirebaseFirestore getDB() {
        return FirebaseFirestore.getInstance();
    }

    public FirebaseStorage getStorage() {
        return FirebaseStorage.getInstance();
    }

    public JSONObject getFormData() {
        return formData;
    }

    public void setFormData(JSONObject formData) {
        this.formData = formData;
    }

    public JSONObject getTemplateEditHolder() {
        return templateEditHolder;
    }

    public void setTemplateEditHolder(JSONObject templateEditHolder) {
        this.templateEditHolder = templateEditHolder;
    }

    public JSONObject getArchiveDetailHolder() {
        return archiveDetailHolder;
    }

    public void setArchiveDetailHolder(JSONObject archiveDetailHolder) {
        this.archiveDetailHolder = archiveDetailHolder;
    }

    public boolean getBackstackFlag() {
        return backstackFlag;
    }

    public void setBackstackFlag(boolean backstackFlag) {
        this.backstackFlag = backstackFlag;
    }

    public LiveData<Boolean> getBackToHomeListener() {
        return backToHomeListener;
    }

    /**
     * Package-private and called from MainActivity.onBackPressed; setValue must run on the main
     * thread.
     */
    void setBackToHome() {
        backToHomeListener.setValue(true);
    }

    /** A square QR code of the text, half as wide as the screen's shorter side. */
    public Bitmap getQRCode(Context context, DisplayMetrics displayMetrics, String text) throws WriterException {
        // On a 1080x1920 screen the smaller side is 1080, so the code is drawn at 540x540 pixels.
        int size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 2;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Row-major fill: pixel (x, y) goes to index y*size+x. For example, x=3, y=2 at
                // size 540 gives index 1083. BitMatrix.get takes the column first, set modules
                // become black and the rest white.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 keeps the int colours exactly as filled in.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /** Writes the bitmap as a PNG file in the app's cache and returns its Uri. */
    public Uri getUri(Bitmap bitmap, Context context, String name) throws IOException {
        // A cache file that already has this name is overwritten.
        File file = new File(context.getCacheDir(), name + ".png");
        // Try-with-resources closes the stream before the Uri is returned, so anyone reading the
        // file sees the complete PNG.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return Uri.fromFile(file);
    }

    public LiveData<JSONObject> getSignature() {
        return signature;
    }

    /** Saves json's imageBitmapSource as a PNG and emits its Uri with json's signatureName. */
    public void setSignature(JSONObject json, Context context) throws JSONException, IOException {
        // The name gets the current milliseconds appended, so each saved signature is a new file.
        // A value under imageBitmapSource that is not a Bitmap throws ClassCastException, and a
        // missing key throws JSONException.
        Uri uri = getUri((Bitmap) json.get("imageBitmapSource"), context, "signature_" + System.currentTimeMillis());
        JSONObject result = new JSONObject();
        // The Uri object itself is stored, not its string, so consumers must read imageData as an
        // object.
        result.put("imageData", uri);
        result.put("signatureName", json.getString("signatureName"));
        // setValue has to run on the main thread; observers receive the imageData and
        // signatureName keys.
        signature.setValue(result);
    }

    public void resetSignature() {
        // After a reset, observers receive null and must treat it as no signature.
        signature.setValue(null);
    }
}
