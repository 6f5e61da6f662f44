/*
 * Shows a swipeable connection tutorial in which each page pairs an image from the
 * polar_tutorial_imgs resource array with the text at the same index of the POLAR_HOW_TO_STRINGS
 * array. A tab strip linked to the pager marks the current page. The TypedArray is obtained when
 * the activity is created and recycled when the view is destroyed, so the adapter must not read it
 * after that.
 */
package co.altaro.idinsights.fragment;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.altaro.idinsights.R;
import co.altaro.idinsights.server.Model.AppText;

public class PolarHowToFragment  extends Fragment {

    TypedArray imgs;
    String[] titles;

    ViewPager pager;

    TabLayout tabLayout;

    public static PolarHowToFragment getInstance() {
        return new PolarHowToFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_polar_how_to, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (ViewPager) view.findViewById(R.id.tutorial);
        tabLayout = (TabLayout) view.findViewById(R.id.tabDots);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titles = AppText.getStringArray("POLAR_HOW_TO_STRINGS");
        imgs = getActivity().getResources().obtainTypedArray(R.array.polar_tutorial_imgs);
        // The page count comes from the image array, so the text array needs at least as many
        // entries, or getItem throws on the extra pages.
        pager.setAdapter(new TutorialAdapter(getChildFragmentManager(), imgs, titles));
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imgs.recycle();
    }



    private static class TutorialAdapter extends FragmentPagerAdapter {
        private TypedArray imgs;
        private String[] desc;

        TutorialAdapter(FragmentManager fm, TypedArray imgs, String[] desc) {
            super(fm);
            this.imgs = imgs;
            this.desc = desc;
        }

        @Override
        public Fragment getItem(int position) {
            // Uses -1 as the id when the array entry is not a resource. FragmentPagerAdapter calls
            // getItem only for a position that has no fragment yet.
            return PolarHowToPageFragment.getInstance(imgs.getResourceId(position, -1), desc[position]);
        }

        @Override
        public int getCount() {
            return imgs.length();
        }
    }

}
