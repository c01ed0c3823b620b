/*
 * Holds the holiday-share prompt experiment: its on/off flag, its raw JSON content and the model
 * parsed from that content. updateExperiment_HolidaySharePrompt stores and parses the content.
 * isHolidaySharePromptEnabled combines the flag with a stored user preference, and
 * hideHolidaySharePromptCard turns both off and logs the dismissal. init must run first, because
 * both preference calls use the context it stores.
 */
package com.brisanex.audiorecorder.datalayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brisanex.audiorecorder.models.Experiment_HolidayShare_Model;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

public class ExperimentsHandler {

    private static ExperimentsHandler mInstance;

    /**
     * Lazily created singleton with no synchronization, so first use should happen on one thread.
     */
    public static ExperimentsHandler getInstance() {
        if (mInstance == null) {
            mInstance = new ExperimentsHandler();
        }
        return mInstance;
    }


    private Context mContext;
    private boolean mIsHolidaySharePromptEnabled;

    private String mHolidaySharePromptContent;

    private Experiment_HolidayShare_Model mHolidayShareModel;

    public void init(Context context) {
        mContext = context;
    }

    public void setHolidaySharePromptEnabled(boolean isEnabled) {
        mIsHolidaySharePromptEnabled = isEnabled;
    }

    public Experiment_HolidayShare_Model getHolidayShareModel() {
        return mHolidayShareModel;
    }

    public void updateExperiment_HolidaySharePrompt(boolean isEnabled, String content) {
        mIsHolidaySharePromptEnabled = isEnabled;
        mHolidaySharePromptContent = content;

        Gson gson = new Gson();
        try {
            // If parsing throws, the prompt is switched off, but the previous model and the new
            // raw content are kept.
            mHolidayShareModel = gson.fromJson(mHolidaySharePromptContent, Experiment_HolidayShare_Model.class);
            Log.d("DEBUG", "HOLIDAY SHARE CARD PARSED");
        } catch (Exception e) {
            Crashlytics.logException(e);
            mIsHolidaySharePromptEnabled = false;
        }
    }

    public boolean isHolidaySharePromptEnabled() {
        if (!PreferenceHandler.getInstance().shouldShowHolidayExperimentCard(mContext)) {
            return false;
        }

        // True only when the preference allows the card, the flag is on and the content is
        // non-empty; null content gives false even when enabled.
        if (mIsHolidaySharePromptEnabled) {
            if (TextUtils.isEmpty(mHolidaySharePromptContent)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public void hideHolidaySharePromptCard() {
        setHolidaySharePromptEnabled(false);
        PreferenceHandler.getInstance().setShowHolidayExperimentCard(mContext, false);
        // Reads the variant from the parsed model, so content must have been parsed by
        // updateExperiment_HolidaySharePrompt first.
        AnalyticsHandler.getInstance().logCampaignNegativeAction(ExperimentsHandler.getInstance().getHolidayShareModel().variant);
    }
}
