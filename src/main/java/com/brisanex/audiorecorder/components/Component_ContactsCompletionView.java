/*
 * A token-entry text field whose tokens are Brisanex_User_Model users, built on
 * TokenCompleteTextView. The library calls getViewForObject to draw each chosen user as a chip
 * labelled with the user's name, and calls defaultObject to turn free-typed text into a token.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.tokenautocomplete.TokenCompleteTextView;

public class Component_ContactsCompletionView extends TokenCompleteTextView<Brisanex_User_Model> {

    public Component_ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Brisanex_User_Model user) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent gives the chip proper layout params without attaching it;
        // the layout's root must be a TokenTextView or the cast fails.
        TokenTextView view = (TokenTextView) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        view.setText(user.name);

        return view;
    }

    /**
     * Whatever text was typed, this returns a new, empty user model.
     */
    @Override
    protected Brisanex_User_Model defaultObject(String completionText) {

        completionText.indexOf('@');

        return new Brisanex_User_Model();
    }

}
