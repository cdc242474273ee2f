/*
 * Hosts the photo editor as the whole screen: it decodes the bitmap at the "image" path, gives it
 * to a PhotoEditorView, and in onDone writes the returned bitmap as PNG to the "out" path; done,
 * cancel and error all end the activity.
 */
package com.allario.photoeditor.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.allario.photoeditor.api.PhotoEditorView;

import java.io.FileOutputStream;
import java.io.IOException;

/** A host app's part: opens the image at extra "image" and writes the edited result as PNG to extra "out". */
public class ExampleActivity extends AppCompatActivity {

    public PhotoEditorView editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window is built with the no-action-bar theme.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        super.onCreate(savedInstanceState);
        // Read once here and captured by the listener below, which needs it effectively final.
        String out = getIntent().getStringExtra("out");
        editor = new PhotoEditorView(this);
        editor.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("image")));
        editor.setOnEditorActionListener(new PhotoEditorView.OnEditorActionListener() {
            @Override
            public void onDone(Bitmap image) {
                // The stream is closed by try-with-resources; a write failure is only logged and
                // the activity still finishes.
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (IOException e) {
                    Log.e("Example", "cannot write " + out, e);
                }
                finish();
            }

            @Override
            public void onCancel() {
                Log.i("Example", "cancelled");
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                Log.e("Example", errorMessage);
                finish();
            }
        });
        setContentView(editor);
    }
}
