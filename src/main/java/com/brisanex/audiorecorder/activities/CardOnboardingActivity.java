package com.brisanex.audiorecorder.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brisanex.audiorecorder.Constants;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.OnboardingHandler;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Step-by-step help for one onboarding card. Extras: "onboardingCard" (a
 * Constants.ONBOARDING_CARD_* key) and "initiating_place" ("more_tab" or "onboarding_card"). The
 * pages come from OnboardingHandler.setCurrentOnboardingPage; leaving the screen logs how many of
 * them were seen and for how long.
 */
public class CardOnboardingActivity extends AppCompatActivity {

    private static final String STATE_CURRENT_PAGE = "currentPage";
    private static final String STATE_CHECKED_PAGES = "checkedPages";
    private static final String STATE_START_TIME = "startTime";

    private String mOnboardingCard;
    private String mInitiatingPlace;

    private List<String> mPageTitles;
    private List<String> mPageImageUrls;

    private int mCurrentPage = 0;
    private int mCheckedPages = 0;
    private long mStartTime;
    private boolean mExitLogged = false;

    private ImageView mPageImage;
    private TextView mPageText;
    private TextView mPageDescription;
    private TextView mPageIndicator;
    private Button mPreviousButton;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_onboarding);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mOnboardingCard = getIntent().getStringExtra("onboardingCard");
        mInitiatingPlace = getIntent().getStringExtra("initiating_place");
        if (mOnboardingCard == null) {
            mOnboardingCard = "";
        }
        if (mInitiatingPlace == null) {
            mInitiatingPlace = "";
        }

        // The holiday page set reads holidayCardTip, which only exists while the remote tip does.
        OnboardingHandler onboardingHandler = OnboardingHandler.getInstance();
        boolean isHolidayCard = Constants.ONBOARDING_CARD_HOLIDAY_CARD_TIP.equals(mOnboardingCard);
        if (isHolidayCard && onboardingHandler.holidayCardTip == null) {
            mExitLogged = true;
            finish();
            return;
        }

        // Cards without a page set leave the handler's lists as they were, so they are emptied
        // first to tell "no pages" from the previous card's pages.
        onboardingHandler.pageTitles = new ArrayList<>();
        onboardingHandler.pageImageUrls = new ArrayList<>();
        onboardingHandler.setCurrentOnboardingPage(mOnboardingCard, this);
        mPageTitles = onboardingHandler.pageTitles;
        mPageImageUrls = onboardingHandler.pageImageUrls;

        if (mPageTitles.isEmpty()) {
            mExitLogged = true;
            finish();
            return;
        }

        TextView pageTitle = findViewById(R.id.page_title);
        pageTitle.setText(getCardTitle());

        mPageImage = findViewById(R.id.page_image);
        mPageText = findViewById(R.id.page_text);
        mPageDescription = findViewById(R.id.page_description);
        mPageIndicator = findViewById(R.id.page_indicator);
        mPreviousButton = findViewById(R.id.previous_button);
        mNextButton = findViewById(R.id.next_button);

        if (isHolidayCard && !TextUtils.isEmpty(onboardingHandler.holidayCardTip.detailSubtitle)) {
            mPageDescription.setText(onboardingHandler.holidayCardTip.detailSubtitle);
            mPageDescription.setVisibility(View.VISIBLE);
        } else {
            mPageDescription.setVisibility(View.GONE);
        }

        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentPage > 0) {
                    showPage(mCurrentPage - 1);
                }
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentPage < mPageTitles.size() - 1) {
                    showPage(mCurrentPage + 1);
                } else {
                    finish();
                }
            }
        });

        if (savedInstanceState != null) {
            mCheckedPages = savedInstanceState.getInt(STATE_CHECKED_PAGES, 0);
            mStartTime = savedInstanceState.getLong(STATE_START_TIME, SystemClock.elapsedRealtime());
            showPage(Math.min(savedInstanceState.getInt(STATE_CURRENT_PAGE, 0), mPageTitles.size() - 1));
        } else {
            mStartTime = SystemClock.elapsedRealtime();
            showPage(0);
        }

        if (DataHandler.IS_DARK_MODE) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);

            RelativeLayout layout = findViewById(R.id.layout);
            AppBarLayout appBarLayout = findViewById(R.id.appbar);

            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                getWindow().setStatusBarColor(Color.parseColor("#16191e"));
                layout.setBackgroundColor(Color.parseColor("#16191e"));
                appBarLayout.setBackgroundColor(Color.parseColor("#16191e"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                getWindow().setStatusBarColor(Color.parseColor("#0a0018"));
                layout.setBackgroundColor(Color.parseColor("#0a0018"));
                appBarLayout.setBackgroundColor(Color.parseColor("#0a0018"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                getWindow().setStatusBarColor(Color.parseColor("#000000"));
                layout.setBackgroundColor(Color.parseColor("#000000"));
                appBarLayout.setBackgroundColor(Color.parseColor("#000000"));
            }

            pageTitle.setTextColor(Color.parseColor("#ffffff"));
            toolbar.getNavigationIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

            mPageText.setTextColor(Color.parseColor("#ffffff"));
            mPageDescription.setTextColor(Color.parseColor("#7f838b"));
            mPageIndicator.setTextColor(Color.parseColor("#7f838b"));
            mPreviousButton.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * The card's heading. The holiday tip brings its own; the tutorial cards use the same titles
     * as their cards in the recordings list.
     */
    private String getCardTitle() {
        switch (mOnboardingCard) {
            case Constants.ONBOARDING_CARD_FIRST_RECORDING:
                return getString(R.string.card_onboarding_title_first_recording);
            case Constants.ONBOARDING_CARD_EDIT_RECORDING:
                return getString(R.string.card_onboarding_title_edit_recording);
            case Constants.ONBOARDING_CARD_KEY_MOMENTS:
                return getString(R.string.card_onboarding_title_key_moments);
            case Constants.ONBOARDING_CARD_RECORDING_WIDGETS:
                return getString(R.string.card_onboarding_title_recording_widgets);
            case Constants.ONBOARDING_CARD_SIGN_IN:
                return getString(R.string.card_onboarding_title_sign_in);
            case Constants.ONBOARDING_CARD_HOLIDAY_CARD_TIP:
                return OnboardingHandler.getInstance().holidayCardTip.title;
            default:
                return "";
        }
    }

    private void showPage(int page) {
        mCurrentPage = page;
        mCheckedPages = Math.max(mCheckedPages, page + 1);

        mPageText.setText(mPageTitles.get(page));

        mPageImage.setImageDrawable(null);
        String imageUrl = page < mPageImageUrls.size() ? mPageImageUrls.get(page) : null;
        // Picasso throws on an empty url; such a page shows its text only.
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(this)
                    .load(imageUrl)
                    .into(mPageImage);
        }

        mPageIndicator.setText(getString(R.string.card_onboarding_page_indicator, page + 1, mPageTitles.size()));
        mPreviousButton.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
        if (page == mPageTitles.size() - 1) {
            mNextButton.setText(R.string.card_onboarding_done);
        } else {
            mNextButton.setText(R.string.card_onboarding_next);
        }
    }

    /**
     * Every way out (done, up arrow, back) ends here, so the exit is logged once.
     */
    @Override
    public void finish() {
        if (!mExitLogged) {
            mExitLogged = true;
            int totalTimeSeconds = (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
            AnalyticsHandler.getInstance().logOnboardingExit(mOnboardingCard, mInitiatingPlace,
                    mCheckedPages, mPageTitles.size(), totalTimeSeconds);
        }
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_PAGE, mCurrentPage);
        outState.putInt(STATE_CHECKED_PAGES, mCheckedPages);
        outState.putLong(STATE_START_TIME, mStartTime);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }
}
