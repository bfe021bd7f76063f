/*
 * Shows a text-only dialog whose title, description and one or two buttons come from intent
 * extras. The "hasTwo" flag chooses the layout. With it set, buttons 1 and 2 open "btn_link1" and
 * "btn_link2". Without it, only button 3 is shown, with the first button's text and link. Each
 * button hands its link to DevTools.OpenURL, and the close icon ends the activity.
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

import com.fentevo.mobileapp.R;

import ir.obvito.utility.DevTools;

public class DialogText extends Activity {

    TextView lblTitle, lblDesc, lblBtn, lblBtn_1, lblBtn_2, lblBtn_3;
    ImageView imgClose;
    /**
     * link holds "btn_link1" and serves both button 1 and button 3; link2 is assigned only in the
     * two-button case.
     */
    String link = "", link2="";
    RelativeLayout relAction;
    boolean isTwo = false;

    private void initView()
    {
        link = getIntent().getStringExtra("btn_link1");
        // Defaults to false when the extra is absent, giving the one-button form.
        isTwo = getIntent().getBooleanExtra("hasTwo", false);

        lblTitle = findViewById(R.id.lblTitle); lblTitle.setText(getIntent().getStringExtra("title"));
        lblDesc = findViewById(R.id.lblDesc); lblDesc.setText(getIntent().getStringExtra("text"));
        lblBtn_1 = findViewById(R.id.lblBtn_1); lblBtn_1.setText(getIntent().getStringExtra("btn_text1"));
        lblBtn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DevTools.OpenURL(DialogText.this, link);
            }
        });

        lblBtn_2 = findViewById(R.id.lblBtn_2);
        // The listener reads link2 when tapped, so it sees the value assigned further down in
        // initView.
        lblBtn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DevTools.OpenURL(DialogText.this, link2);
            }
        });

        lblBtn_3 = findViewById(R.id.lblBtn_3);
        lblBtn_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DevTools.OpenURL(DialogText.this, link);
            }
        });


        // Example: hasTwo=false hides buttons 1 and 2 and shows only button 3, labelled with
        // "btn_text1" and opening link; hasTwo=true hides button 3 and shows buttons 1 and 2 with
        // their two labels and links.
        if (isTwo)
        {
            lblBtn_3.setVisibility(View.GONE);

            link2 = getIntent().getStringExtra("btn_link2");
            lblBtn_2.setText(getIntent().getStringExtra("btn_text2"));

        }
        else
        {
            lblBtn_1.setVisibility(View.GONE);
            lblBtn_2.setVisibility(View.GONE);
            lblBtn_3.setVisibility(View.VISIBLE);

            lblBtn_3.setText(getIntent().getStringExtra("btn_text1"));
        }

        imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because Android rejects feature requests once content is
        // added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_text);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
