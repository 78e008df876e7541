/*
 * Small working replacement for AppIntro's AppIntroFragment (the served AppIntro releases have no
 * androidx Fragment): one slide showing a SliderPage's title, image and description on its
 * background colour. Views are made in code.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {
    private static final String TITLE = "title", DESCRIPTION = "description", IMAGE = "image",
            BG_COLOR = "bg_color";

    public static AppIntroFragment newInstance(SliderPage page) {
        Bundle args = new Bundle();
        args.putCharSequence(TITLE, page.getTitle());
        args.putCharSequence(DESCRIPTION, page.getDescription());
        args.putInt(IMAGE, page.getImageDrawable());
        args.putInt(BG_COLOR, page.getBgColor());
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The library's fragment inflates its own layout and can take text colours and typefaces
        // from SliderPage. This stub builds plain views in code with fixed white text and reads
        // only title, description, image and background.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(args.getInt(BG_COLOR));
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        layout.addView(text(args.getCharSequence(TITLE), 28));

        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt(IMAGE));
        image.setPadding(padding, padding, padding, padding);
        layout.addView(image);

        layout.addView(text(args.getCharSequence(DESCRIPTION), 16));
        return layout;
    }

    private TextView text(CharSequence text, float size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
