/*
 * Offers the device's notification sounds as a list preference, with a leading entry for no sound,
 * and previews each choice while the dialog is open. The constructor builds the entries from
 * RingtoneManager's cursor and loads the saved choice. From then on, selectedUri tracks the
 * highlighted item separately from the stored value until onDialogClosed either commits it (OK) or
 * reloads it from Preferences (cancel). The preview Ringtone is kept in a field so stopRingtone
 * can silence it on each new click and when the dialog closes.
 */
package com.mirero.news.presentation.util.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.util.AttributeSet;

import com.mirero.news.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;
import unnamed.Preferences;
import unnamed.StringUtils;

public class RingtoneListPreference extends ListPreference {

    /**
     * Choice highlighted in the dialog; "none" stands for no sound.
     */
    private String selectedUri;
    private Ringtone ringtone;

    public RingtoneListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        RingtoneManager rm = new RingtoneManager(context);
        rm.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = rm.getCursor();
        cursor.moveToFirst();
        // One slot more than the cursor rows, for the leading "none" entry; labels and values
        // share indexes.
        List<CharSequence> listEntries = new ArrayList<>(cursor.getCount() + 1);
        List<CharSequence> listEntryValues = new ArrayList<>(cursor.getCount() + 1);
        listEntries.add(context.getResources().getString(R.string.none));
        listEntryValues.add("none");
        // Reads rows until moveToNext reports the end; an exception while reading a row is logged
        // and ends the loop.
        do {
            try {
                listEntries.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                // Each value is the ringtone collection URI with the row's _ID appended, giving a
                // URI for that one sound, which the click handler later parses and plays.
                listEntryValues.add(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) +
                        "/" + cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));

                if(!cursor.moveToNext()){
                    break;
                }
            } catch (Exception ignored) {
                Logger.error("Enable to get ringtones", ignored);
                break;
            }
        } while (true);
        cursor.close();
        this.setEntryValues(listEntryValues.toArray(new CharSequence[listEntryValues.size()]));
        this.setEntries(listEntries.toArray(new CharSequence[listEntries.size()]));
        // Starts the highlighted choice at the stored value, or "none" if nothing is stored.
        this.selectedUri = readSavedValue();
        this.setValue(this.selectedUri);
    }

    private void stopRingtone() {
        try {
            if (this.ringtone != null) {
                if (this.ringtone.isPlaying()) {
                    this.ringtone.stop();
                }
                this.ringtone = null;
            }
        } catch (Exception ignored) {
            Logger.error(ignored);
        }
    }

    private String readSavedValue() {
        String uri = Preferences.getString(this.getKey(), null);
        if (uri == null) {
            uri = "none";
        }
        return uri;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Any preview is stopped on both OK and cancel, before the choice is committed or
        // reverted.
        this.stopRingtone();
        if (positiveResult) {
            // The "none" choice is passed as null rather than as text; readSavedValue turns a
            // missing value back into "none".
            this.setValue("none".equals(this.selectedUri) ? null : this.selectedUri);
        } else {
            // Cancel drops the previewed choice so the next dialog opens on the stored one.
            this.selectedUri = this.readSavedValue();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if ((this.getEntries() == null) || (this.getEntryValues() == null)) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        // findIndexOfValue gives -1 for a value not in the list, which leaves no item checked.
        // This handler replaces ListPreference's own item handling, so a click only previews the
        // sound and keeps the dialog open; the OK button commits the choice.
        builder.setSingleChoiceItems(this.getEntries(), findIndexOfValue(selectedUri),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String uri = getEntryValues()[which].toString();
                        try {
                            RingtoneListPreference.this.selectedUri = uri;
                            // Stops the previous preview first so only one sound plays at a time.
                            stopRingtone();
                            if (!"none".equals(uri)) {
                                RingtoneListPreference.this.ringtone = RingtoneManager.getRingtone(getContext(),
                                        Uri.parse(uri));
                                RingtoneListPreference.this.ringtone.play();
                            }
                        } catch (Exception ignored) {
                            Logger.error("Failed play ringtone", ignored);
                        }
                    }
                });

        // Passing this routes OK through DialogPreference's click handling, which reports a
        // positive result to onDialogClosed; cancel has no listener and closes as a negative
        // result.
        builder.setPositiveButton(getContext().getResources().getString(R.string.ok), this);
        builder.setNegativeButton(getContext().getResources().getString(R.string.cancel), null);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        try {
            if (!(state instanceof SavedState)) {
                super.onRestoreInstanceState(state);
                return;
            }

            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            // Restores the highlighted item in the open dialog, not the stored value.
            this.selectedUri = myState.value;
        } catch (Throwable ignored) {
            Logger.error("Failed to save ringtone", ignored);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // A blank choice is saved as "none" so that restoring always yields a list value.
        return new SavedState(superState,
                StringUtils.isBlank(this.selectedUri) ? "none"
                        : this.selectedUri);
    }

    static class SavedState extends Preference.BaseSavedState {
        private final String value;

        public SavedState(Parcelable superState, String value) {
            super(superState);
            this.value = value;
        }

        public SavedState(Parcel source) {
            super(source);
            this.value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.value);
        }

        /**
         * Required by Parcelable so the framework can rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
