/*
 * Builds an intro slide fragment whose title, description, image and three colours travel in its
 * arguments Bundle, which is handed back when the system recreates the fragment; onCreateView
 * reads them back under the same keys, so the keys in newSlide and onCreateView must stay in step.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirero.news.R;

/**
 * One intro slide: a title, an image and a description on a coloured background.
 */
public class IntroSlide extends Fragment {

    /**
     * imageRes is a drawable resource, while the three colours are colour values, not colour
     * resources, since they go straight to setBackgroundColor and setTextColor.
     */
    public static Fragment newSlide(String title, String description, int imageRes, int bgColor,
                                    int titleColor, int descriptionColor) {
        IntroSlide slide = new IntroSlide();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("image", imageRes);
        args.putInt("bg_color", bgColor);
        args.putInt("title_color", titleColor);
        args.putInt("description_color", descriptionColor);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.intro_slide, container, false);
        // An unset colour key reads as 0, which is fully transparent.
        view.setBackgroundColor(args.getInt("bg_color"));
        TextView title = view.findViewById(R.id.slide_title);
        title.setText(args.getString("title"));
        title.setTextColor(args.getInt("title_color"));
        TextView description = view.findViewById(R.id.slide_description);
        description.setText(args.getString("description"));
        description.setTextColor(args.getInt("description_color"));
        ((ImageView) view.findViewById(R.id.slide_image)).setImageResource(args.getInt("image"));
        return view;
    }
}
