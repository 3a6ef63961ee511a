/*
 * Shows a frameless, undimmed dialog of text-formatting controls whose buttons and spinner write
 * their values straight into Preferences as they are used, with nothing saved on close. The
 * boolean from newInstance picks between two modes. Global mode shows every control and keeps font
 * family, integer font size, line spacing, text color and alignment. Otherwise only the restore
 * button and the float view font size remain, and the family, spacing, color and alignment
 * sections are hidden. onCreateView runs one setup method per section, and onResume places the
 * window at the top end edge.
 */
package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirero.news.R;

import java.util.ArrayList;
import java.util.List;

public class FontSettingsDialog extends DialogFragment {

  public static final String TAG = FontSettingsDialog.class.getSimpleName();

  /**
   * Stores the mode under "boolean_ns" in the fragment arguments, so it is read back in
   * onCreateView after the fragment is recreated.
   */
  public static FontSettingsDialog newInstance(boolean global) {
    final FontSettingsDialog fragment = new FontSettingsDialog();
    final Bundle argument = new Bundle();

    argument.putBoolean("boolean_ns", global);

    fragment.setArguments(argument);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A frameless style with the app's dialog theme, so the layout draws its own background.
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog_Style);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fragment_news_presentation_dialog,
        container, false);

    // Clears dimming so the content behind the dialog stays fully visible while the settings
    // change it.
    getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    // Missing arguments or a missing key both fall back to global mode.
    final boolean isGlobal = getArguments() == null || getArguments().getBoolean("boolean_ns", true);

    setupRestoreSettings(inflater, root, isGlobal);
    setupFontFamily(inflater, root, isGlobal);
    setupFontSize(inflater, root, isGlobal);
    setupLineSpacing(inflater, root, isGlobal);
    setupTextColor(inflater, root, isGlobal);
    setupAlignment(inflater, root, isGlobal);

    return root;
  }

  private void setupRestoreSettings(
      final LayoutInflater inflater,
      final View root,
      final boolean isGlobal) {
    // One listener serves both the restore label and the restore button. In global mode it resets
    // all five global values to their defaults. Otherwise it resets only the view font size, to
    // 16.
    final View.OnClickListener listener =
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (isGlobal) {
              Preferences.putString("com.mirero.news.font",
                  getResources().getString(R.string.default_font_family));
              Preferences.setFontSize(16);
              Preferences.putInt("com.mirero.news.font_line_spacing", 150);
              Preferences.putInt("com.mirero.news.font_color", 100);
              Preferences.putInt("com.mirero.news.font_align", 0);

              // Rebuilds the font spinner so it reads the newly stored default family and shows it
              // as selected.
              setupFontFamily(inflater, root, true);
            } else {
              Preferences.setViewFontSize(16.0f);
            }
          }
        };

    if (isGlobal) {
      // The label is hidden in global mode, so only the restore button responds there.
      root.findViewById(R.id.restoreSettingsLabel).setVisibility(View.GONE);
    } else {
      root.findViewById(R.id.restoreSettingsLabel).setOnClickListener(listener);
    }

    root.findViewById(R.id.restoreSettings).setOnClickListener(listener);
  }

  private void setupFontFamily(
      final LayoutInflater inflater,
      final View root,
      final boolean isGlobal) {
    if (!isGlobal) {
      root.findViewById(R.id.fontSpinner).setVisibility(View.GONE);
      return;
    }

    final String[] fontValues =
        getResources().getStringArray(R.array.news_font_family_values);
    int selectedItem;
    final String defaultFont =
        getResources().getString(R.string.default_font_family);

    // Matches the stored family against the allowed values ignoring case. If the stored value is
    // not in the list, the spinner falls back to the default family's index.
    selectedItem = StringUtils.indexOfIgnoreCase(Preferences.getString("com.mirero.news.font", defaultFont), fontValues);
    if (selectedItem == -1) {
      selectedItem = StringUtils.indexOfIgnoreCase(defaultFont, fontValues);
    }

    final List<String> fontNames =
        new ArrayList<>(fontValues.length);

    // Builds display names from the stored values: "sans-serif-light" loses the prefix and becomes
    // "Light", while a value without the prefix, such as "serif", only gets its first letter
    // capitalised to "Serif".
    for (String fontValue : fontValues) {
      fontValue = fontValue.replaceAll("sans-serif-", "");

      fontNames.add(
          fontValue.substring(0, 1).toUpperCase()
              + fontValue.substring(1, fontValue.length()));
    }

    final Spinner view = root.findViewById(R.id.fontSpinner);
    // Anonymous adapter subclass that forces white text on both the collapsed view and the
    // dropdown rows.
    final FilterableArrayAdapter<String> adapter =
        new FilterableArrayAdapter<String>(getContext(), fontNames) {
          private View tinted(TextView textView) {
            textView.setTextColor(Color.WHITE);
            return textView;
          }

          @Override
          public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return tinted((TextView) super.getDropDownView(position, convertView, parent));
          }

          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            return tinted((TextView) super.getView(position, convertView, parent));
          }
        };
    view.setAdapter(adapter);
    view.setSelection(selectedItem);

    view.setOnItemSelectedListener(
        new NoOpItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Saves the raw value, not the display name. The names list was built in the same
            // order as fontValues, so the position indexes both.
            Preferences.putString("com.mirero.news.font", fontValues[position]);
          }
        });
  }

  private void setupFontSize(
      final LayoutInflater inflater,
      final View root,
      final boolean isGlobal) {
    final View increase = root.findViewById(R.id.addFontSize);
    final View decrease = root.findViewById(R.id.removeFontSize);
    final View.OnClickListener listener;

    // Each mode clamps to its own range: global integer sizes stay in 6..30, and view float sizes
    // stay in 12..36. For example, 30 + 1 = 31 is stored as 30, and 12.0 - 1 = 11.0 is stored as
    // 12.0.
    if (isGlobal) {
      listener =
          new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              // The listener is shared, so it compares the clicked view's id with the increase
              // button's id. Any other click counts as a decrease.
              if (v.getId() == increase.getId()) {
                final int fontSize = Preferences.getFontSize() + 1;
                Preferences.setFontSize(fontSize <= 30 ? fontSize : 30);
              } else {
                final int fontSize = Preferences.getFontSize() - 1;
                Preferences.setFontSize(fontSize < 6 ? 6 : fontSize);
              }
            }
          };
    } else {
      listener =
          new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              if (v.getId() == increase.getId()) {
                final float fontSize = Preferences.getViewFontSize() + 1.0f;
                Preferences.setViewFontSize(fontSize > 36 ? 36 : fontSize);
              } else {
                final float fontSize = Preferences.getViewFontSize() - 1.0f;
                Preferences.setViewFontSize(fontSize < 12 ? 12 : fontSize);
              }
            }
          };
    }

    increase.setOnClickListener(listener);
    decrease.setOnClickListener(listener);
  }

  private void setupLineSpacing(
      final LayoutInflater inflater,
      final View root,
      final boolean isGlobal) {
    if (!isGlobal) {
      root.findViewById(R.id.lineSpacingWrapper).setVisibility(View.GONE);
      return;
    }


    final View increase = root.findViewById(R.id.lineSpacingAdd);
    final View decrease = root.findViewById(R.id.lineSpacingRemove);

    final View.OnClickListener listener =
        new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            // Steps of 20 within 100..300, starting from 150 when unset. From 150, decreasing
            // gives 130, then 110, and then 90 is clamped to 100. From 290, increasing gives 310,
            // which is clamped to 300.
            if (v.getId() == increase.getId()) {
              final int lineSpacing = Preferences.getInt("com.mirero.news.font_line_spacing", 150) + 20;
              Preferences.putInt("com.mirero.news.font_line_spacing", lineSpacing <= 300 ? lineSpacing : 300);
            } else {
              final int lineSpacing = Preferences.getInt("com.mirero.news.font_line_spacing", 150) - 20;
              Preferences.putInt("com.mirero.news.font_line_spacing", lineSpacing < 100 ? 100 : lineSpacing);
            }
          }
        };

    increase.setOnClickListener(listener);
    decrease.setOnClickListener(listener);
  }

  private void setupTextColor(
      final LayoutInflater inflater,
      final View root,
      final boolean isGlobal) {
    if (!isGlobal) {
      root.findViewById(R.id.highlightWrapper).setVisibility(View.GONE);
      return;
    }


    final View increase = root.findViewById(R.id.textColorAdd);
    final View decrease = root.findViewById(R.id.textColorRemove);

    final View.OnClickListener listener =
        new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            // Steps of 10 within 30..100, with 100 as the unset value. Increasing from the unset
            // value stays at 100, and decreasing from 35 gives 25, which is stored as 30.
            if (v.getId() == increase.getId()) {
              final int textColor = Preferences.getInt("com.mirero.news.font_color", 100) + 10;
              Preferences.putInt("com.mirero.news.font_color", textColor <= 100 ? textColor : 100);
            } else {
              final int textColor = Preferences.getInt("com.mirero.news.font_color", 100) - 10;
              Preferences.putInt("com.mirero.news.font_color", textColor < 30 ? 30 : textColor);
            }
          }
        };

    increase.setOnClickListener(listener);
    decrease.setOnClickListener(listener);
  }

  private void setupAlignment(
      final LayoutInflater inflater,
      final View root,
      final boolean isGlobal) {
    if (!isGlobal) {
      root.findViewById(R.id.alignWrapper).setVisibility(View.GONE);

      return;
    }


    final View alignLeft = root.findViewById(R.id.alignLeft);
    final View alignCenter = root.findViewById(R.id.alignCenter);
    final View alignRight = root.findViewById(R.id.alignRight);
    final View.OnClickListener listener =
        new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            // Stores 0 for left, 1 for center and 2 for any other view, which here is the right
            // button. 0 is also the value written by restore.
            if (v.getId() == alignLeft.getId()) {
              Preferences.putInt("com.mirero.news.font_align", 0);
            } else if (v.getId() == alignCenter.getId()) {
              Preferences.putInt("com.mirero.news.font_align", 1);
            } else {
              Preferences.putInt("com.mirero.news.font_align", 2);
            }
          }
        };

    alignLeft.setOnClickListener(listener);
    alignCenter.setOnClickListener(listener);
    alignRight.setOnClickListener(listener);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Window position and width are applied on each resume: the dialog is anchored at the top end
    // corner, with a fixed width from resources and a height that wraps its content.
    getDialog().getWindow().setGravity(Gravity.TOP | GravityCompat.END);
    getDialog().getWindow().setLayout(
        getResources().getDimensionPixelSize(R.dimen.news_format_dialog_width),
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }
}
