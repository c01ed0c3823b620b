/*
 * Shows a bottom-sheet share view with a recipient text field and two horizontal lists: users, and
 * apps that accept plain-text ACTION_SEND. No constructor inflates anything; the caller must call
 * init with a uuid, which builds the layout, wires the field and fills both lists. User clicks in
 * the list have no effect here, and the text watcher only logs. The nested clickable span sends
 * its text to test when tapped, and test logs it.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.adapters.CustomShare_AppsAdapter;
import com.brisanex.audiorecorder.adapters.CustomShare_HorizontalUsersAdapter;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.brisanex.audiorecorder.models.dummy.App_Model;

import java.util.ArrayList;
import java.util.List;

public class Component_CustomShare_BottomSheetView extends RelativeLayout {
    private Context mContext;

    /**
     * Filled only by getInstalledAppsToSendText, which appends without clearing; the apps adapter
     * receives this same list.
     */
    private ArrayList<App_Model> mAppModels = new ArrayList<>();
    private ArrayList<String> mSelectedUsers = new ArrayList<>();

    private int mSpannedLength = 0;

    private EditText mRecipentList_et;

    public Component_CustomShare_BottomSheetView(Context context) {
        super(context);
        this.mContext = context;
    }

    public Component_CustomShare_BottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }


    public Component_CustomShare_BottomSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    /**
     * Must run once after construction before the view shows content; the uuid is handed to the
     * horizontal users adapter.
     */
    public void init(String uuid) {
        inflate(getContext(), R.layout.component_custom_share_bottom_sheet, this);

        TextView share_to = (TextView) findViewById(R.id.share_to);

        mRecipentList_et = (EditText) findViewById(R.id.edittext);
        mRecipentList_et.setHighlightColor(Color.TRANSPARENT); // prevent TextView change background when highlighted
        // LinkMovementMethod lets taps reach ClickableSpans placed in the field's text.
        mRecipentList_et.setMovementMethod(LinkMovementMethod.getInstance());

        // Every callback only logs, so typing changes no recipient state.
        mRecipentList_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("DEBUG", "BEFORE TEXT CHANGED");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("DEBUG", "ON TEXT CHANGED");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("DEBUG", "AFTER TEXT CHANGED");
            }
        });

        getInstalledAppsToSendText();

        RecyclerView horizontal_recyclerView = (RecyclerView) findViewById(R.id.users_recycler_view);
        horizontal_recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The listener body is empty, so selecting users in this view is not tracked.
        horizontal_recyclerView.setAdapter(new CustomShare_HorizontalUsersAdapter(
                getContext(),
                getBrisanexUserModels(),
                uuid,
                new CustomShare_HorizontalUsersAdapter.OnItemClickListener() {
                    @Override
                    public void onUserClicked(Brisanex_User_Model user, boolean selected) {
                    }
                }));

        RecyclerView apps_recyclerView = (RecyclerView) findViewById(R.id.apps_recycler_view);
        apps_recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        apps_recyclerView.setAdapter(new CustomShare_AppsAdapter(getContext(), mAppModels));
    }


    /**
     * Same query as the overlay view: each activity handling ACTION_SEND with text/plain becomes
     * an App_Model of package, activity class name, label and icon.
     */
    private void getInstalledAppsToSendText() {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        PackageManager PM = getContext().getPackageManager();

        List<ResolveInfo> activities = PM.queryIntentActivities(sendIntent,
                0);
        if (!activities.isEmpty()) {
            for (ResolveInfo app : activities) {
                Log.d("DEBUG", "+++ " + app.activityInfo.name + " - " + app.activityInfo.packageName + " - " + app.activityInfo.loadLabel(getContext().getPackageManager()));
                mAppModels.add(new App_Model(
                        app.activityInfo.packageName,
                        app.activityInfo.name,
                        app.activityInfo.loadLabel(getContext().getPackageManager()).toString(),
                        app.activityInfo.loadIcon(getContext().getPackageManager())));
            }
        }
    }

    private ArrayList<Brisanex_User_Model> getBrisanexUserModels() {
        // Returns a copy of the shared handler's users at the moment init runs.
        return new ArrayList<>(ShareHandler.getInstance().availableUsers.values());
    }

    /**
     * Span that remembers its own text and passes it to test when tapped.
     */
    private class MyClickableSpan extends ClickableSpan {

        private final String mText;

        private MyClickableSpan(String text) {
            mText = text;
        }

        @Override
        public void onClick(View widget) {
            test(mText);
        }

    }

    /**
     * Receives the text of a tapped MyClickableSpan and only logs it.
     */
    public void test(String text) {
        Log.d("DEBUG", "------- " + text);
    }
}
