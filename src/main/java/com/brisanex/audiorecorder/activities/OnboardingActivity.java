/*
 * Runs the first-launch onboarding flow: a five-page ViewPager of welcome slides, a use-case
 * questionnaire and a final Google sign-in page. The page-change listener shows and hides the
 * bottom controls for each page, and the adapter wires the questionnaire buttons when page 3 is
 * inflated. The questionnaire choice is held in the use-case fields, saved to preferences and
 * logged to analytics. Sign-in goes from signIn through onActivityResult to
 * firebaseAuthWithGoogle, which stores mUser. onSignInSuccessful then reads mUser and the use-case
 * fields, logs the login and opens MainActivity.
 */
package com.brisanex.audiorecorder.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.AuthHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.events.Event_SignInSuccessful;
import com.brisanex.audiorecorder.fragments.dialogs.AddCustomUseCaseDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.SignInInProgressDialogFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OnboardingActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private Button mNextBtn;
    private CardView mGoogleBtn;

    private View mDivider;
    private TextView mTerms;
    private Button mQuestionnaireNextBtn;
    // 5 slides
    private int[] layouts;
    /**
     * Request code passed to startActivityForResult in signIn; onActivityResult handles a result
     * only when its code equals this one.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseUser mUser;
    /**
     * Free-text use case entered after choosing the Other button. It is public, and this class
     * only ever clears it or passes it on.
     */
    public String mCustomUseCase = "";
    /**
     * Kept as a field so the completion listener in firebaseAuthWithGoogle can dismiss the dialog
     * when sign-in fails.
     */
    private SignInInProgressDialogFragment mSignInInProgressDialogFragment;
    /**
     * Adjusts the bottom controls for the selected page. Pages 0 and 1 have no case here, so they
     * keep whatever visibility the views already have.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                // Third slide: show Next and hide the sign-in controls, which may still be visible
                // if the user swiped back from the last page.
                case 2:
                    mNextBtn.setVisibility(View.VISIBLE);
                    mGoogleBtn.setVisibility(View.INVISIBLE);
                    mDivider.setVisibility(View.INVISIBLE);
                    mTerms.setVisibility(View.INVISIBLE);
                    break;
                // Questionnaire page: Next is hidden because the page has its own Skip and Next
                // buttons. Those buttons move to page 4 with setCurrentItem.
                case 3:
                    // block swiping once the questionnaire page is reached
                    viewPager.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View arg0, MotionEvent arg1) {
                            // Returning true consumes every touch, so the pager cannot be swiped
                            // after this. The listener stays installed for the rest of the
                            // activity's life.
                            return true;
                        }
                    });
                    mNextBtn.setVisibility(View.INVISIBLE);
                    break;
                // Sign-in page: the Google button fades from alpha 0 to 1 over 200 ms after a 150
                // ms delay. Because of fillAfter it stays fully opaque when the animation ends.
                case 4:
                    mNextBtn.setVisibility(View.INVISIBLE);
                    mGoogleBtn.setVisibility(View.VISIBLE);
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(200);
                    animation.setStartOffset(150);
                    animation.setFillAfter(true);
                    mGoogleBtn.startAnimation(animation);
                    mDivider.setVisibility(View.VISIBLE);
                    mTerms.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * The eight persona labels in shuffled order. Button i on the questionnaire shows entry i, so
     * an index into this list means a screen position, not a fixed persona.
     */
    List<String> mUseCases;
    /**
     * Holds the displayed label of the picked persona until the questionnaire Next button replaces
     * it with a key such as "p_travel". It is empty when Other is chosen or the step is skipped.
     */
    private String mPredefinedUseCase = "";
    /**
     * Sent to analytics as a flag: 0 normally, set to 1 by the questionnaire Skip button.
     */
    private int mSkippedUseCase = 0;
    /**
     * Screen slot (0–7) of the last button tapped, or -1 if none has been tapped.
     */
    private int mSelectedUseCasePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        viewPager = findViewById(R.id.view_pager);
        // Lets a caller open onboarding at a later page. Without the extra it starts at page 0.
        int startPage = getIntent().getIntExtra("startPage", 0);

        mNextBtn = (Button) findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances one page with a smooth scroll. The button is hidden on pages 3 and 4,
                // so this normally runs from the welcome slides.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });

        mGoogleBtn = (CardView) findViewById(R.id.google_btn);
        mGoogleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        mDivider = findViewById(R.id.divider);
        mTerms = (TextView) findViewById(R.id.terms);
        mTerms.setText(Html.fromHtml("By continuing you agree to our " + "<a href=\"https://recorder.example/terms-of-services\">Terms and Conditions</a>" + " and " + "<a href=\"https://recorder.example/privacy\">Privacy Policy</a>"));
        // LinkMovementMethod makes the anchor tags produced by Html.fromHtml clickable; without it
        // the links render but do nothing when tapped.
        mTerms.setMovementMethod(LinkMovementMethod.getInstance());

        layouts = new int[]{
                R.layout.welcome_slide1,
                R.layout.welcome_slide2,
                R.layout.welcome_slide3,
                R.layout.onboarding_questionnaire,
                R.layout.welcome_slide4
        };

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.just_white));

        MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        // Runs after the adapter is set, because setCurrentItem needs an adapter to know the page
        // count.
        viewPager.setCurrentItem(startPage);

        // Arrays.asList returns a fixed-size list backed by an array. It supports the element
        // swaps that Collections.shuffle performs, but not adding or removing items.
        mUseCases = Arrays.asList(
                getResources()
                        .getString(R.string.onboarding_persona_meetings),
                getString(R.string.onboarding_persona_travel),
                getString(R.string.onboarding_persona_nature),
                getString(R.string.onboarding_persona_family),
                getString(R.string.onboarding_persona_music),
                getString(R.string.onboarding_persona_personal),
                getString(R.string.onboarding_persona_study),
                getString(R.string.onboarding_persona_other));

        // Randomises the order in which personas are shown on each creation of the activity. For
        // example, "travel" may land on button_5, and a tap there records position 5.
        Collections.shuffle(mUseCases);

        initAuthentication();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is limited to the started state, so Event_SignInSuccessful is delivered to
        // onSignInSuccessful only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Builds the Google sign-in client used by signIn. requestIdToken with the web client id asks
     * Google to return an ID token in the account, and requestEmail adds the email address to the
     * requested scopes.
     */
    private void initAuthentication() {

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        FirebaseApp.initializeApp(this);

    }

    /**
     * finish() removes onboarding from the back stack, so Back from MainActivity does not return
     * here.
     */
    private void launchHomeScreen() {
        startActivity(new Intent(OnboardingActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    firebaseAuthWithGoogle(account);
                }
            } catch (ApiException e) {
                // Google Sign In failed
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                Log.w("DEBUG", "Google sign in failed", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then signs in through AuthHandler with the Google
     * account. Passing the activity to addOnCompleteListener scopes the listener to this
     * activity's lifecycle.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d("DEBUG", "firebaseAuthWithGoogle:" + acct.getId());
        mSignInInProgressDialogFragment = new SignInInProgressDialogFragment();
        mSignInInProgressDialogFragment.show(getFragmentManager(), "dialog");
        mSignInInProgressDialogFragment.setCancelable(false);
        AuthHandler.getInstance(getApplicationContext()).signIn(acct).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // On success the dialog is left showing, and mUser plus the onboarding-displayed
                // preference are set. Only the two failure paths below dismiss the dialog.
                if (task.isSuccessful()) {
                    try {
                        mUser = task.getResult().getUser();
                        PreferenceHandler.getInstance().setIsOnboardingDisplayed(OnboardingActivity.this, true);
                    } catch (Exception e) {
                        mSignInInProgressDialogFragment.dismiss();
                        Toast.makeText(OnboardingActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    mSignInInProgressDialogFragment.dismiss();
                    Toast.makeText(OnboardingActivity.this,
                            R.string.generic_authentication_failed, Toast.LENGTH_LONG).show();
                }
            }
        });


    }

    /**
     * Event handler for the EventBus. It reads mUser, which is assigned only in the success branch
     * of firebaseAuthWithGoogle's listener.
     */
    @Subscribe
    public void onSignInSuccessful(Event_SignInSuccessful signInSuccessful) {
        AnalyticsHandler.getInstance().logLogin(
                mUser.getUid(),
                mUser.getProviderData().get(mUser.getProviderData().size() - 1).getProviderId(),
                mPredefinedUseCase, mCustomUseCase,
                mSkippedUseCase, mSelectedUseCasePosition,
                UserInfoHandler.getInstance().activeSubscriptionTierId);
        launchHomeScreen();
    }

    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Each page object is the inflated View itself, which is why isViewFromObject compares by
     * identity and destroyItem removes that same view.
     */
    private class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);

            // Only the questionnaire page needs wiring. If the pager destroys and re-creates this
            // page, this block runs again: the eight buttons are looked up anew and the Next
            // button is disabled again.
            if (position == 3) {
                setupUseCaseButtons(view);
                // Skip clears both use-case strings and logs the skip with whatever
                // mSelectedUseCasePosition holds, which is -1 if nothing was tapped. It then jumps
                // to the sign-in page.
                view.findViewById(R.id.skip_next).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCustomUseCase = "";
                        mPredefinedUseCase = "";
                        mSkippedUseCase = 1;
                        AnalyticsHandler.getInstance().logUseCasePicked(mPredefinedUseCase, mCustomUseCase, mSkippedUseCase, mSelectedUseCasePosition);
                        viewPager.setCurrentItem(4);
                    }
                });

                mQuestionnaireNextBtn = (Button) view.findViewById(R.id.button_next);
                // Next stays disabled and at 40% opacity until useCasePicked enables it, so it
                // cannot be pressed before any persona is tapped.
                mQuestionnaireNextBtn.setEnabled(false);
                mQuestionnaireNextBtn.setAlpha(0.4f);
                mQuestionnaireNextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A non-empty predefined value means a persona other than Other was
                        // picked. The label is then turned into a fixed key, so the stored value
                        // and analytics do not depend on the displayed text. For example, the
                        // travel label becomes "p_travel".
                        if (!TextUtils.isEmpty(mPredefinedUseCase)) {
                            if (mPredefinedUseCase.equals(getString(R.string.onboarding_persona_meetings))) {
                                mPredefinedUseCase = "p_meetings";
                            } else if (mPredefinedUseCase.equals(getString(R.string.onboarding_persona_travel))) {
                                mPredefinedUseCase = "p_travel";
                            } else if (mPredefinedUseCase.equals(getString(R.string.onboarding_persona_nature))) {
                                mPredefinedUseCase = "p_nature";
                            } else if (mPredefinedUseCase.equals(getString(R.string.onboarding_persona_family))) {
                                mPredefinedUseCase = "p_family";
                            } else if (mPredefinedUseCase.equals(getString(R.string.onboarding_persona_music))) {
                                mPredefinedUseCase = "p_music";
                            } else if (mPredefinedUseCase.equals(getString(R.string.onboarding_persona_personal))) {
                                mPredefinedUseCase = "p_personal_notes";
                            } else if (mPredefinedUseCase.equals(getString(R.string.onboarding_persona_study))) {
                                mPredefinedUseCase = "p_study";
                            }
                            PreferenceHandler.getInstance().setPredefinedUseCase(OnboardingActivity.this, mPredefinedUseCase);
                        } else {
                            PreferenceHandler.getInstance().setCustomUseCase(OnboardingActivity.this, mCustomUseCase);
                        }

                        // The skip flag is passed as 0 here rather than mSkippedUseCase, so this
                        // log entry reports a choice even if Skip was pressed earlier.
                        AnalyticsHandler.getInstance().logUseCasePicked(mPredefinedUseCase, mCustomUseCase, 0, mSelectedUseCasePosition);
                        viewPager.setCurrentItem(4);
                    }
                });
            }
            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    /**
     * Binds the eight buttons in page 3's view to the shuffled labels. Each button passes its own
     * slot index to useCasePicked. The list must hold at least eight entries.
     */
    private void setupUseCaseButtons(View v) {
        mButton_0 = (Button) v.findViewById(R.id.button_0);
        mButton_1 = (Button) v.findViewById(R.id.button_1);
        mButton_2 = (Button) v.findViewById(R.id.button_2);
        mButton_3 = (Button) v.findViewById(R.id.button_3);
        mButton_4 = (Button) v.findViewById(R.id.button_4);
        mButton_5 = (Button) v.findViewById(R.id.button_5);
        mButton_6 = (Button) v.findViewById(R.id.button_6);
        mButton_7 = (Button) v.findViewById(R.id.button_7);

        mButton_0.setText(mUseCases.get(0));
        // The content description matches the shown label, so accessibility services read the
        // persona as it appears on screen.
        mButton_0.setContentDescription(mUseCases.get(0));
        mButton_1.setText(mUseCases.get(1));
        mButton_1.setContentDescription(mUseCases.get(1));
        mButton_2.setText(mUseCases.get(2));
        mButton_2.setContentDescription(mUseCases.get(2));
        mButton_3.setText(mUseCases.get(3));
        mButton_3.setContentDescription(mUseCases.get(3));
        mButton_4.setText(mUseCases.get(4));
        mButton_4.setContentDescription(mUseCases.get(4));
        mButton_5.setText(mUseCases.get(5));
        mButton_5.setContentDescription(mUseCases.get(5));
        mButton_6.setText(mUseCases.get(6));
        mButton_6.setContentDescription(mUseCases.get(6));
        mButton_7.setText(mUseCases.get(7));
        mButton_7.setContentDescription(mUseCases.get(7));

        mButton_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCasePicked(mButton_0, 0);
            }
        });

        mButton_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCasePicked(mButton_1, 1);
            }
        });

        mButton_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCasePicked(mButton_2, 2);
            }
        });

        mButton_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCasePicked(mButton_3, 3);
            }
        });

        mButton_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCasePicked(mButton_4, 4);
            }
        });

        mButton_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCasePicked(mButton_5, 5);
            }
        });

        mButton_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCasePicked(mButton_6, 6);
            }
        });

        mButton_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCasePicked(mButton_7, 7);
            }
        });
    }

    /**
     * Button references set in setupUseCaseButtons; useCasePicked reads all eight, so it needs
     * page 3 to have been inflated first.
     */
    private Button mButton_0, mButton_1, mButton_2, mButton_3, mButton_4, mButton_5, mButton_6, mButton_7;

    /**
     * Makes the tapped button the only highlighted one: all eight are reset to a white background
     * with black text, then the tapped one gets the accent tint and white text. Resetting first
     * ensures an earlier pick does not stay highlighted.
     */
    private void useCasePicked(Button button, int position) {
        mQuestionnaireNextBtn.setEnabled(true);
        mQuestionnaireNextBtn.setAlpha(1f);
        DrawableCompat.setTint(mButton_0.getBackground(), Color.parseColor("#ffffff"));
        DrawableCompat.setTint(mButton_1.getBackground(), Color.parseColor("#ffffff"));
        DrawableCompat.setTint(mButton_2.getBackground(), Color.parseColor("#ffffff"));
        DrawableCompat.setTint(mButton_3.getBackground(), Color.parseColor("#ffffff"));
        DrawableCompat.setTint(mButton_4.getBackground(), Color.parseColor("#ffffff"));
        DrawableCompat.setTint(mButton_5.getBackground(), Color.parseColor("#ffffff"));
        DrawableCompat.setTint(mButton_6.getBackground(), Color.parseColor("#ffffff"));
        DrawableCompat.setTint(mButton_7.getBackground(), Color.parseColor("#ffffff"));

        mButton_0.setTextColor(Color.parseColor("#000000"));
        mButton_1.setTextColor(Color.parseColor("#000000"));
        mButton_2.setTextColor(Color.parseColor("#000000"));
        mButton_3.setTextColor(Color.parseColor("#000000"));
        mButton_4.setTextColor(Color.parseColor("#000000"));
        mButton_5.setTextColor(Color.parseColor("#000000"));
        mButton_6.setTextColor(Color.parseColor("#000000"));
        mButton_7.setTextColor(Color.parseColor("#000000"));

        DrawableCompat.setTint(button.getBackground(), Color.parseColor("#98a0ca"));
        button.setTextColor(Color.parseColor("#ffffff"));

        // Compared by label rather than slot, because shuffling moves Other to a different button.
        // Picking Other clears the predefined value and opens the custom dialog, prefilled with
        // any earlier custom text.
        if (mUseCases.get(position).equals(getString(R.string.onboarding_persona_other))) {
            mPredefinedUseCase = "";
            AddCustomUseCaseDialogFragment.newInstance(mCustomUseCase).show(getSupportFragmentManager(), "dialog");
        } else {
            // Picking a named persona clears any custom text, so only one of the two strings is
            // non-empty when Next is pressed.
            mCustomUseCase = "";
            mPredefinedUseCase = mUseCases.get(position);
        }
        mSelectedUseCasePosition = position;
    }

}
