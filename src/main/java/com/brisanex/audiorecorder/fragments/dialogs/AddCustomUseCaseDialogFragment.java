/*
 * Builds a single-input dialog. newInstance stores the previous text under "currentUseCase", and
 * onCreateView pre-fills it with the cursor at the end. OK and the keyboard's Done action both go
 * through saveUseCase. A TextWatcher keeps OK enabled only while the trimmed text is non-empty,
 * and saveUseCase checks that again because Done bypasses the button. onStart sizes the window to
 * the screen width less 36dp.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.OnboardingActivity;
import com.brisanex.audiorecorder.datalayer.DataHandler;

/**
 * Asks for the user's own use case when "Other" is picked in the onboarding questionnaire. OK
 * writes the trimmed text into OnboardingActivity.mCustomUseCase; cancel leaves it unchanged.
 */
public class AddCustomUseCaseDialogFragment extends DialogFragment {

    private EditText mUseCaseEditText;
    private TextView mOkButton;

    /**
     * The current text travels in the arguments so it survives re-creation of the fragment; a null
     * value reads back as the "" default used in onCreateView.
     */
    public static AddCustomUseCaseDialogFragment newInstance(String currentUseCase) {
        AddCustomUseCaseDialogFragment dialogFragment = new AddCustomUseCaseDialogFragment();

        Bundle args = new Bundle();
        args.putString("currentUseCase", currentUseCase);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_add_custom_use_case, container, false);

        // The transparent window background lets the layout's card draw its own shape, and
        // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open along with the dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        TextView cancelButton = v.findViewById(R.id.button_cancel);
        mOkButton = v.findViewById(R.id.button_ok);
        mUseCaseEditText = v.findViewById(R.id.use_case_input);

        String currentUseCase = getArguments().getString("currentUseCase", "");
        if (!TextUtils.isEmpty(currentUseCase)) {
            mUseCaseEditText.setText(currentUseCase);
            // Puts the cursor at the end of the pre-filled text so the user can keep typing.
            mUseCaseEditText.setSelection(currentUseCase.length());
        }
        mUseCaseEditText.requestFocus();

        // OK is only active while there is some text, so an empty custom use case can't be saved.
        updateOkButton();
        mUseCaseEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. The pre-filled text was set before this watcher existed,
                // which is why the button state is also computed once before the watcher is
                // attached.
                updateOkButton();
            }
        });

        mUseCaseEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the keyboard saves just like OK and returns true to consume the action;
                // other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveUseCase();
                    return true;
                }
                return false;
            }
        });

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveUseCase();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Dark mode recolours the card by variant. darkGray and black share a colour, and any
        // other variant keeps the layout's card colour.
        if (DataHandler.IS_DARK_MODE) {
            CardView cardView = v.findViewById(R.id.card_view);
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1e162d"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            }

            TextView title = v.findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#ffffff"));
            TextView message = v.findViewById(R.id.message);
            message.setTextColor(Color.parseColor("#7f838b"));
            mUseCaseEditText.setTextColor(Color.parseColor("#ffffff"));
            mUseCaseEditText.setHintTextColor(Color.parseColor("#7f838b"));

            cancelButton.setTextColor(Color.parseColor("#ffffff"));
        }

        return v;
    }

    private void updateOkButton() {
        // Whitespace-only text counts as empty: "   " trims to length 0, so OK is disabled and
        // dimmed to 40% alpha.
        boolean hasText = mUseCaseEditText.getText().toString().trim().length() > 0;
        mOkButton.setEnabled(hasText);
        mOkButton.setAlpha(hasText ? 1f : 0.4f);
    }

    private void saveUseCase() {
        String useCase = mUseCaseEditText.getText().toString().trim();
        // Checked again because the Done action reaches here without passing through the button's
        // enabled state.
        if (TextUtils.isEmpty(useCase)) {
            return;
        }

        // Under any other host activity the text is dropped, but the dialog still closes.
        if (getActivity() instanceof OnboardingActivity) {
            ((OnboardingActivity) getActivity()).mCustomUseCase = useCase;
        }
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            // Width is the screen width less 36dp. At density 2.75 on a 1080 px screen the padding
            // is 99 px, so the dialog is 981 px wide; the height follows the content.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
