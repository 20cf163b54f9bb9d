/*
 * Adds a Save button as the bottom bar. Tapping it writes what the view shows as a JPEG under a
 * showup folder on external storage, named after msgId. It then hands that path to the media
 * scanner through the inherited filename and startScan.
 */
package com.bradatix.showup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChatroomSaveTouchImageViewActivity extends AbstractTouchImageViewActivity implements MediaScannerConnection.MediaScannerConnectionClient {
	
	@Override
	View getBottomView(){
		Button bSave = new Button(this);
		bSave.setPadding(0, (int)fromDPtoPX(15), 0, (int)fromDPtoPX(15));
		bSave.setBackgroundResource(R.drawable.selector_save_image_background);
		bSave.setTextColor(Color.parseColor("#ffffff"));
		bSave.setText(getResources().getString(R.string.save_image));
		bSave.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		bSave.setTypeface(null,Typeface.BOLD);
		bSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // The drawing cache holds what the view shows now, including zoom and pan, rather
                // than the original file's pixels.
                img.setDrawingCacheEnabled(true);
                Bitmap bitmap=img.getDrawingCache();
                // Saving the same msgId again overwrites the file.
                File file = new File(Environment.getExternalStorageDirectory() + "/showup",msgId+".jpg");
                // Creates the showup folder if it is missing.
                file.getParentFile().mkdirs();
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // Quality 100 is the highest JPEG setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG,100, out);
                    out.close();
                    Toast.makeText(ChatroomSaveTouchImageViewActivity.this, getResources().getString(R.string.save_image_successfully), Toast.LENGTH_LONG).show();
                    // filename must name the written file, because startScan checks that the file
                    // exists before scanning.
                    filename = Environment.getExternalStorageDirectory() + "/showup/"+msgId+".jpg";
                    startScan();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure filename keeps its earlier value and no scan starts.
                    Toast.makeText(ChatroomSaveTouchImageViewActivity.this, getResources().getString(R.string.save_image_failed), Toast.LENGTH_LONG).show();
                }
			}
		});
		return bSave;
	}
	
}
