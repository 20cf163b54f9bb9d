/*
 * Shows the picture with a bottom row of Cancel and Send buttons. Send finishes with RESULT_OK and
 * an empty Intent, so the caller learns only that the user confirmed. Cancel finishes without
 * setting a result, which Android reports to the caller as RESULT_CANCELED.
 */
package com.bradatix.showup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ChatroomPreviewTouchImageViewActivity extends
        AbstractTouchImageViewActivity implements
        MediaScannerConnection.MediaScannerConnectionClient {


    @Override
    View getBottomView() {
        // Both buttons use width 0 with weight 1, so they split the row's width equally whatever
        // their text length.
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        Button bCancel = new Button(this);
        // 15 dp of padding above and below the text gives each button a taller touch area;
        // fromDPtoPX turns this into pixels for the screen.
        bCancel.setPadding(0, (int) fromDPtoPX(15), 0, (int) fromDPtoPX(15));
        bCancel.setBackgroundResource(R.drawable.selector_save_image_background);
        bCancel.setTextColor(Color.parseColor("#ffffff"));
        bCancel.setText(getResources().getString(R.string.cancel));
        bCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bCancel.setTypeface(null, Typeface.BOLD);
        bCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        LinearLayout.LayoutParams lllp1 = new LinearLayout.LayoutParams(0,
                                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                        1);
        bCancel.setLayoutParams(lllp1);

        Button bSend = new Button(this);
        bSend.setPadding(0, (int) fromDPtoPX(15), 0, (int) fromDPtoPX(15));
        bSend.setBackgroundResource(R.drawable.selector_save_image_background);
        bSend.setTextColor(Color.parseColor("#ffffff"));
        bSend.setText(getResources().getString(R.string.send));
        bSend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bSend.setTypeface(null, Typeface.BOLD);
        bSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }
        });
        LinearLayout.LayoutParams llpb1 = new LinearLayout.LayoutParams(0,
                                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                        1);
        // A 1 dp left margin on Send leaves a thin gap between the two buttons.
        llpb1.setMargins((int) fromDPtoPX(1), 0, 0, 0);
        bSend.setLayoutParams(llpb1);

        ll.addView(bCancel);
        ll.addView(bSend);

        return ll;
    }


}
