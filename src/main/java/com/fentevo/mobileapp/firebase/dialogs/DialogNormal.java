/*
 * Shows a promotional dialog from intent extras: banner, logo and button icon images loaded with
 * Glide, a title, a description and a button label. Tapping the action area passes the "link"
 * extra to DevTools.OpenURL, and the close icon ends the activity. The window is untitled and its
 * background transparent, so the layout appears over whatever is beneath.
 */
package com.fentevo.mobileapp.firebase.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fentevo.mobileapp.R;

import ir.obvito.utility.DevTools;

public class DialogNormal extends Activity {

    /**
     * Replaced in initView by the "link" extra, possibly null; the action listener reads it at tap
     * time, not when it is registered.
     */
    String link = "";
    ImageView imgLogo, imgClose, imgBanner, imgBtn;
    TextView lblTitle, lblDesc, lblBtn;
    RelativeLayout relAction;

    private void initView()
    {
        link = getIntent().getStringExtra("link");
        imgBanner = findViewById(R.id.imgBanner);
        imgBtn = findViewById(R.id.imgBtn);
        imgLogo = findViewById(R.id.imgLogo);

        //sets
        Glide.with(this).load(getIntent().getStringExtra("banner")).asBitmap().into(imgBanner);
        Glide.with(this).load(getIntent().getStringExtra("btn_icon")).asBitmap().into(imgBtn);
        Glide.with(this).load(getIntent().getStringExtra("icon")).asBitmap().into(imgLogo);

        lblTitle = findViewById(R.id.lblTitle); lblTitle.setText(getIntent().getStringExtra("name"));
        lblDesc = findViewById(R.id.lblDesc); lblDesc.setText(getIntent().getStringExtra("text"));
        lblBtn = findViewById(R.id.lblBtn); lblBtn.setText(getIntent().getStringExtra("btn_text"));

        imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so the close icon and the back key share one exit
                // path.
                onBackPressed();
            }
        });

        relAction = findViewById(R.id.relAction);
        relAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DevTools.OpenURL(DialogNormal.this, link);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature must be requested before this call or Android throws.
        setContentView(R.layout.activity_dialog_normal);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Views exist only after setContentView inflates the layout, so binding has to come last.
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
