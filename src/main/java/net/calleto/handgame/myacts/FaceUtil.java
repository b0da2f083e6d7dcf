/*
 * Opens the system content picker for an image as soon as it is created. When the picker answers,
 * it copies the chosen content into the app's files directory as the username extra plus .jpg,
 * replacing any earlier copy. Whatever happens, it reports a code, the file path and the url extra
 * to the game activity's onFaceDialogResult and then finishes, so it never shows a screen of its
 * own.
 */
package net.calleto.handgame.myacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Lets the player pick a face picture, copies it into the app's files as <username>.jpg and answers the game.
public class FaceUtil extends Activity {
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String url = getIntent().getStringExtra("url");
        // The defaults, RESULT_CANCELED and an empty path, stand unless the whole copy succeeds; a
        // cancelled pick or an IOException reports them.
        int retCode = RESULT_CANCELED;
        String path = "";
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            File face = new File(getFilesDir(), getIntent().getStringExtra("username") + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(face)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                retCode = RESULT_OK;
                path = face.getAbsolutePath();
            } catch (IOException e) {
                Log.e("FaceUtil", "copying the picture failed: " + e);
            }
        }
        ((guagua) guagua.getJavaActivity()).onFaceDialogResult(retCode, path, url);
        finish();
    }
}
