/*
 * Reads the collection id from the arguments and looks the album up in DataHandler's album map. It
 * copies the joined users that have a uuid into a new list, sorts that list, and hands it with the
 * owner id to CollectionMembersListAdapter. The list is built once in onCreateView, so later
 * changes to the album are not reflected while the dialog is open. OK only closes the dialog;
 * onStart fixes the window width.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.adapters.CollectionMembersListAdapter;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the users who joined a shared collection, the owner first and the others by name. It
 * extends the platform android.app.DialogFragment, not the AndroidX one.
 */
public class CollectionMembersDialogFragment extends DialogFragment {

    public static CollectionMembersDialogFragment newInstance(String collectionId) {
        CollectionMembersDialogFragment dialogFragment = new CollectionMembersDialogFragment();

        Bundle args = new Bundle();
        args.putString("collectionId", collectionId);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_collection_members, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = v.findViewById(R.id.title);
        TextView okButton = v.findViewById(R.id.button_ok);
        RecyclerView recyclerView = v.findViewById(R.id.members_list);

        String collectionId = getArguments().getString("collectionId");
        // An unknown id yields null, which leaves members empty and ownerId null, so the dialog
        // shows an empty list.
        Album_Model albumModel = DataHandler.getInstance().getAlbumModels().get(collectionId);

        ArrayList<Brisanex_User_Model> members = new ArrayList<>();
        String ownerId = null;
        if (albumModel != null) {
            ownerId = albumModel.ownerId;
            // The adapter compares each member's uuid with the owner id, so entries without one
            // are left out.
            for (Brisanex_User_Model user : albumModel.joinedUsers.values()) {
                if (user != null && user.uuid != null) {
                    members.add(user);
                }
            }
        }

        // Copied to a final local so the anonymous comparator can read it.
        final String owner = ownerId;
        // uuid is non-null for every entry because of the filter above, so equals cannot throw.
        // Example: with owner "u2" and members u1 "bob", u2 "zoe", u3 "Ann", the order is zoe,
        // Ann, bob. With a null owner id no uuid matches, so the order is purely alphabetical.
        Collections.sort(members, new Comparator<Brisanex_User_Model>() {
            @Override
            public int compare(Brisanex_User_Model one, Brisanex_User_Model other) {
                boolean oneIsOwner = one.uuid.equals(owner);
                boolean otherIsOwner = other.uuid.equals(owner);
                if (oneIsOwner != otherIsOwner) {
                    return oneIsOwner ? -1 : 1;
                }
                String oneName = one.name == null ? "" : one.name;
                String otherName = other.name == null ? "" : other.name;
                return oneName.compareToIgnoreCase(otherName);
            }
        });

        // The same ownerId drives both the sort above and the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new CollectionMembersListAdapter(getActivity(), members, ownerId));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Only the card and the title are recolored here. darkGray and black share a card color,
        // and other variants keep the layout's card background.
        if (DataHandler.IS_DARK_MODE) {
            CardView cardView = v.findViewById(R.id.card_view);
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1e162d"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            }

            title.setTextColor(Color.parseColor("#ffffff"));
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            // At density 3.0 the margin is 108 px, so a 1440 px wide screen gives a 1332 px
            // dialog; height wraps the content.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
