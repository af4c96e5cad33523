package com.belrodex.reminder.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrodex.anotifier.R;

import java.io.File;

public class ViewPhotoActivity extends Activity {

    /**
     * Returns a bitmap turned by the given degrees, with filtering. For 90, a 4000×3000 source
     * gives 3000×4000.
     */
    public static Bitmap rotateBitmap(Bitmap src, float degrees) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degrees);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_photo);

        String imagePath = getIntent().getStringExtra("imagePath");
        // An empty path closes the screen at once.
        if (!imagePath.isEmpty()) {
            try {
                // If loading fails, the screen stays open with no image and says so.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                        Uri.fromFile(new File(imagePath)));
                // Landscape images are shown rotated to portrait
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    bitmap = rotateBitmap(bitmap, 90);
                }

                ((ImageView) findViewById(R.id.imageview)).setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
            }
        } else {
            finish();
        }
    }
}
