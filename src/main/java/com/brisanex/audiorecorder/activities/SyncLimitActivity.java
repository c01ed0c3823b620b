/*
 * Shows the screen reached when recording sync hits its limit, with two tappable options: one
 * opens a subscription screen and the other opens the referral screen. All setup happens once in
 * onCreate. It wires the toolbar as the action bar, attaches both click handlers and, only when
 * the global dark-mode flag is set, recolours the status bar, backgrounds and text. The toolbar's
 * up arrow is routed back through onOptionsItemSelected to the normal back behaviour.
 */
package com.brisanex.audiorecorder.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.google.android.material.appbar.AppBarLayout;

public class SyncLimitActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_limit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must become the support action bar before the up arrow can be enabled on it;
        // that arrow later arrives as android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RelativeLayout subscribeLayout = findViewById(R.id.subscribe_layout);
        subscribeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // UserInfoHandler decides which of two subscription screens to open; the offer
                // screen takes priority whenever it reports true.
                if (UserInfoHandler.getInstance().shouldShowSubscriptionOfferActivity()) {
                    intent = new Intent(SyncLimitActivity.this, SubscriptionOfferActivity.class);
                } else {
                    intent = new Intent(SyncLimitActivity.this, SubscriptionActivity.class);
                }
                startActivity(intent);
            }
        });

        RelativeLayout referLayout = findViewById(R.id.refer_layout);
        referLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SyncLimitActivity.this, ReferralActivity.class);
                startActivity(intent);
            }
        });

        if(DataHandler.IS_DARK_MODE){
            // XOR flips the light-status-bar flag rather than clearing it, so the result depends
            // on whether the decor view already had the flag set.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() ^ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            RelativeLayout layout = findViewById(R.id.layout);
            AppBarLayout appBarLayout = findViewById(R.id.appbar);
            // Each known variant paints the status bar, root layout and app bar the same colour.
            // An unrecognised variant leaves those backgrounds untouched, but the text below is
            // still turned white.
            if(DataHandler.DARK_MODE_VARIANT.equals("darkGray")){
                getWindow().setStatusBarColor(Color.parseColor("#16191e"));
                layout.setBackgroundColor(Color.parseColor("#16191e"));
                appBarLayout.setBackgroundColor(Color.parseColor("#16191e"));
            } else if(DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")){
                getWindow().setStatusBarColor(Color.parseColor("#0a0018"));
                layout.setBackgroundColor(Color.parseColor("#0a0018"));
                appBarLayout.setBackgroundColor(Color.parseColor("#0a0018"));
            } else if(DataHandler.DARK_MODE_VARIANT.equals("black")){
                getWindow().setStatusBarColor(Color.parseColor("#000000"));
                layout.setBackgroundColor(Color.parseColor("#000000"));
                appBarLayout.setBackgroundColor(Color.parseColor("#000000"));
            }

            ((TextView)findViewById(R.id.page_title)).setTextColor(Color.parseColor("#ffffff"));
            // Tints the up arrow white so it stays visible on the dark app bar; the icon exists
            // because the home-as-up option was enabled above.
            toolbar.getNavigationIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

            ((TextView)findViewById(R.id.title)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView)findViewById(R.id.delete_title)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView)findViewById(R.id.delete_description)).setTextColor(Color.parseColor("#7f838b"));
            ((TextView)findViewById(R.id.subscribe_title)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView)findViewById(R.id.subscribe_description)).setTextColor(Color.parseColor("#7f838b"));
            ((TextView)findViewById(R.id.refer_title)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView)findViewById(R.id.refer_description)).setTextColor(Color.parseColor("#7f838b"));
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Only the home/up item is handled here, and it behaves like the back button; returning
        // false lets any other item fall through to default handling.
        switch( item.getItemId() ) {
            case android.R.id.home:
                onBackPressed();
                return( true );
        }

        return( false );
    }
}
