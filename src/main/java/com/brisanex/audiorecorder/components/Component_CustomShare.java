/*
 * Builds a two-stage share overlay with a half-open state and a full-open state. The half-open
 * state shows horizontal lists of users and of apps that accept plain-text ACTION_SEND. The
 * full-open state shows a vertical user list under a token-style recipient field. Selected users
 * are kept in mSelectedUsers and mirrored both ways: clicks in either user list add or remove
 * tokens in the field, and the field's token callbacks push the selected flag back into the
 * adapters. Tapping the fader calls hide, focusing the field calls showFullOpen, and the close
 * button returns to showHalfOpen.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.adapters.CustomShare_AppsAdapter;
import com.brisanex.audiorecorder.adapters.CustomShare_HorizontalUsersAdapter;
import com.brisanex.audiorecorder.adapters.CustomShare_VerticalUsersAdapter;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.brisanex.audiorecorder.models.dummy.App_Model;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Component_CustomShare extends RelativeLayout
        implements TokenCompleteTextView.TokenListener<Brisanex_User_Model> {
    /**
     * The constructor's context, used for the theme lookup in init and for the input method
     * service in showHalfOpen.
     */
    private Context mContext;
    private Component_ContactsCompletionView mEditText;
    /**
     * Action bar height in pixels, resolved from the theme in init; it stays 0 if the theme has no
     * actionBarSize, so the header starts untranslated and full-open slides the sheet to 0.
     */
    private int mActionBarHeight;
    private View mFader;
    private RelativeLayout mHeader;
    private RelativeLayout mSmallLayout;
    private RelativeLayout mSmallLayoutLists;
    private RelativeLayout mFullLayoutList;

    /**
     * Public state flags set by showHalfOpen, showFullOpen and hide; at most one is true, and both
     * are false before the first show and after hide.
     */
    public boolean isHalfOpen = false;
    public boolean isFullOpen = false;

    /**
     * One list reused for the lifetime of the view; the apps adapter receives this same list and
     * it is cleared and refilled on each half-open.
     */
    private ArrayList<App_Model> mAppModels = new ArrayList<>();

    /**
     * A set, so a user added from a list click and again from the token callback is held once, by
     * the model's equals and hashCode.
     */
    private HashSet<Brisanex_User_Model> mSelectedUsers = new HashSet<>();

    private CustomShare_HorizontalUsersAdapter mHorizontalUsersAdapter;
    /**
     * Null until the first showFullOpen, which is why the token callbacks check it before use.
     */
    private CustomShare_VerticalUsersAdapter mAllUsersAdapter;

    /**
     * The only constructor takes an AttributeSet, as used when the view is inflated from layout
     * XML.
     */
    public Component_CustomShare(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    private void init() {

        TypedValue tv = new TypedValue();
        // Only when the attribute resolves is the height converted, e.g. 56dp at a density of 3
        // gives 168 pixels.
        if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        inflate(getContext(), R.layout.component_custom_share, this);


        mHeader = (RelativeLayout) findViewById(R.id.header);
        // Starts the header one action bar height above its place, so it is off screen until
        // showFullOpen moves it to 0.
        mHeader.setTranslationY(-mActionBarHeight);


        mFader = findViewById(R.id.fader);
        mFader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        mSmallLayout = (RelativeLayout) findViewById(R.id.small_layout);
        // Pushes the sheet far below the view; hide uses the same 1800 to send it back.
        mSmallLayout.setTranslationY(1800);

        mEditText = (Component_ContactsCompletionView) findViewById(R.id.edittext);
        mEditText.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.SelectDeselect);
        mEditText.setTokenListener(this);
        // Gaining focus moves to full-open; showHalfOpen clears focus first, so returning to
        // half-open does not bounce straight back.
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showFullOpen();
                }
            }
        });

        mSmallLayoutLists = (RelativeLayout) findViewById(R.id.small_layout_lists);
        mFullLayoutList = (RelativeLayout) findViewById(R.id.full_layout_list);

        ImageButton close_btn = (ImageButton) findViewById(R.id.close);
        close_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHalfOpen();
            }
        });
    }

    /**
     * Runs on every half-open, so both horizontal lists are rebuilt with new adapters and a fresh
     * snapshot of users and apps.
     */
    private void populateLists() {
        getInstalledAppsToSendText();

        RecyclerView horizontal_recyclerView = (RecyclerView) findViewById(R.id.users_recycler_view);
        horizontal_recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mHorizontalUsersAdapter = new CustomShare_HorizontalUsersAdapter(
                getContext(),
                getBrisanexUserModels(),
                "",
                new CustomShare_HorizontalUsersAdapter.OnItemClickListener() {
                    @Override
                    public void onUserClicked(Brisanex_User_Model user, boolean selected) {
                        // Mirrors the list selection into the token field; the set absorbs any
                        // repeat add from the token callbacks.
                        if (selected) {
                            mSelectedUsers.add(user);
                            mEditText.addObjectAsync(user);
                        } else {
                            mSelectedUsers.remove(user);
                            mEditText.removeObjectAsync(user);
                        }
                    }
                });
        horizontal_recyclerView.setAdapter(mHorizontalUsersAdapter);

        RecyclerView apps_recyclerView = (RecyclerView) findViewById(R.id.apps_recycler_view);
        apps_recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        apps_recyclerView.setAdapter(new CustomShare_AppsAdapter(getContext(), mAppModels));
    }

    /**
     * Asks the package manager for every activity that handles ACTION_SEND with text/plain and
     * turns each into an App_Model of package, activity class name, label and icon.
     */
    private void getInstalledAppsToSendText() {
        // the list is rebuilt on every half-open, so start from an empty one
        mAppModels.clear();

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
        // Copies the shared handler's user values into a new list, so later changes to that map
        // show only after the lists are rebuilt.
        return new ArrayList<>(ShareHandler.getInstance().availableUsers.values());
    }

    /**
     * Relies on showHalfOpen having already created mHorizontalUsersAdapter, which is used here
     * without a null check.
     */
    @Override
    public void onTokenAdded(Brisanex_User_Model token) {
        Log.d("DEBUG", "ON TOKEN ADDED " + token.name);
        mSelectedUsers.add(token);

        mHorizontalUsersAdapter.updateUserModel(token, true);
        if (mAllUsersAdapter != null) {
            mAllUsersAdapter.updateUserModel(token, true);
        }
    }

    @Override
    public void onTokenRemoved(Brisanex_User_Model token) {
        Log.d("DEBUG", "ON TOKEN REMOVED " + token.name);
        mSelectedUsers.remove(token);

        mHorizontalUsersAdapter.updateUserModel(token, false);
        if (mAllUsersAdapter != null) {
            mAllUsersAdapter.updateUserModel(token, false);
        }
    }

    /**
     * Ignored tokens change no state; they are only logged.
     */
    @Override
    public void onTokenIgnored(Brisanex_User_Model token) {
        Log.d("DEBUG", "ON TOKEN IGNORED " + token.name);
    }

    /**
     * Switches to the list layout, drops focus and the keyboard, rebuilds the lists, then animates
     * the header away, the fader in and the sheet up.
     */
    public void showHalfOpen() {

        mSmallLayoutLists.setVisibility(VISIBLE);
        mFullLayoutList.setVisibility(GONE);
        mEditText.clearFocus();
        // Failures while hiding the keyboard, such as a missing input method service, are
        // swallowed so the panel still opens.
        try {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        } catch (Exception e) {
        }

        populateLists();

        isHalfOpen = true;
        isFullOpen = false;
        Log.d("DEBUG", "--- SHOW");
        mFader.setVisibility(VISIBLE);
        // Header goes to -400 to leave the top, while the sheet settles at 900 pixels down, after
        // a 100 ms delay so it rises once the header and fader have started.
        mHeader.animate().translationY(-400).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        mFader.animate().alpha(1).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        mSmallLayout.animate().translationY(900).setDuration(250).setStartDelay(100).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    public void showFullOpen() {

        mSmallLayoutLists.setVisibility(GONE);
        mFullLayoutList.setVisibility(VISIBLE);

        isHalfOpen = false;
        isFullOpen = true;
        mHeader.animate().translationY(0).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        // The header returns to 0 and the sheet rises to sit just below it, at one action bar
        // height.
        mSmallLayout.animate().translationY(mActionBarHeight).setDuration(100).setInterpolator(new AccelerateDecelerateInterpolator()).start();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.all_users_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // A new vertical adapter is built on each full-open from a fresh user snapshot, replacing
        // any earlier one.
        mAllUsersAdapter = new CustomShare_VerticalUsersAdapter(
                getContext(),
                getBrisanexUserModels(),
                "",
                new CustomShare_VerticalUsersAdapter.OnItemClickListener() {
                    @Override
                    public void onUserClicked(Brisanex_User_Model user, boolean selected) {
                        if (selected) {
                            mSelectedUsers.add(user);
                            mEditText.addObjectAsync(user);
                        } else {
                            mSelectedUsers.remove(user);
                            mEditText.removeObjectAsync(user);
                        }
                    }
                }
        );
        recyclerView.setAdapter(mAllUsersAdapter);
    }

    /**
     * Clears both flags and slides the sheet back to 1800; the header keeps its last position and
     * mSelectedUsers is not cleared.
     */
    public void hide() {
        isHalfOpen = false;
        isFullOpen = false;
        Log.d("DEBUG", "--- HIDE");
        // The fader is set GONE only when the fade ends, so it stops catching taps once invisible.
        mFader.animate().alpha(0).setDuration(250).setStartDelay(100).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(new Runnable() {
            @Override
            public void run() {
                mFader.setVisibility(GONE);
            }
        }).start();
        mSmallLayout.animate().translationY(1800).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }
}
