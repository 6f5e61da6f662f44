/*
 * One tutorial page: the factory stores an image resource id and a caption in the fragment
 * arguments, and once the activity exists the page shows the caption and loads the image with
 * Glide. Keeping both values in the arguments lets the system rebuild the page with the same
 * content after recreation.
 */
package co.altaro.idinsights.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.altaro.idinsights.R;

import com.bumptech.glide.Glide;

public class PolarHowToPageFragment  extends Fragment {

    private static final String IMAGE = "IMAGE";
    private static final String TEXT = "TEXT";

    TextView textView;
    ImageView imageView;

    /**
     * Takes a drawable resource id and the caption; both are read back in onActivityCreated under
     * the IMAGE and TEXT keys.
     */
    public static PolarHowToPageFragment getInstance(int id, String text) {
        Bundle bundle = new Bundle();
        bundle.putInt(IMAGE, id);
        bundle.putString(TEXT, text);
        PolarHowToPageFragment fragment = new PolarHowToPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_polar_how_to_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView = (TextView) view.findViewById(R.id.text);
        imageView = (ImageView) view.findViewById(R.id.image);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int imgId = getArguments().getInt(IMAGE);
        String text = getArguments().getString(TEXT);
        textView.setText(text);
        // Glide is bound to the activity, so the load follows the activity's lifecycle.
        Glide.with(getActivity()).load(imgId).into(imageView);
    }
}
