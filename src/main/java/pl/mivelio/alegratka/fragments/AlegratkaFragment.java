/*
 * Hosts a three-page ViewPager with a title indicator, hiding both while SharedUserData holds no
 * user and showing them once it does. The adapter is built in onCreate and attached in
 * onCreateView, so it outlives any one view; each page fragment is taken from a cached field, else
 * found by tag in the child FragmentManager, else created. The fragment is registered on the bus
 * from onCreate to onDestroy, and every LoggedInEvent or LoggedOutEvent re-runs the same
 * visibility check that setupViews runs right after inflation.
 */
package pl.mivelio.alegratka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.LoggedInEvent;
import pl.mivelio.alegratka.events.LoggedOutEvent;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.views.TitlePageIndicator;
import pl.renmenix.alegratka.R;

public class AlegratkaFragment extends Fragment {
    private View view = null;
    private ViewPager viewPager = null;
    private AlegratkaAdapter viewPagerAdapter = null;
    private AlegratkaLikeFragment likeFragment = null;
    private AlegratkaSellFragment sellFragment = null;
    private AlegratkaWriteFragment writeFragment = null;
    private TitlePageIndicator titleIndicator = null;

    /**
     * Maps positions 0 to 2 to page fragments and titles; fm is kept so getItem can look fragments
     * up by tag.
     */
    public class AlegratkaAdapter extends FragmentPagerAdapter {
        FragmentManager fm = null;

        public AlegratkaAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }

        /**
         * Per position the lookup order is cached field, then a fragment registered under its tag,
         * then a new instance; the result is stored in the field, so later calls return the same
         * object. A position outside 0 to 2 matches no case and returns null.
         */
        @Override
        public Fragment getItem(int pos) {
            Fragment fragment = null;
            switch (pos) {
            case 0:

                if (sellFragment == null) {
                    sellFragment = (AlegratkaSellFragment) fm.findFragmentByTag("sellFragment");
                }
                if (sellFragment == null) {
                    sellFragment = new AlegratkaSellFragment();
                }
                fragment = sellFragment;
                break;
            case 1:
                if (writeFragment == null) {
                    writeFragment = (AlegratkaWriteFragment) fm.findFragmentByTag("writeFragment");
                }
                if (writeFragment == null) {
                    writeFragment = new AlegratkaWriteFragment();
                }
                fragment = writeFragment;
                break;
            case 2:
                if (likeFragment == null) {
                    likeFragment = (AlegratkaLikeFragment) fm.findFragmentByTag("likeFragment");
                }
                if (likeFragment == null) {
                    likeFragment = new AlegratkaLikeFragment();
                }
                fragment = likeFragment;
                break;
            }
            return fragment;
        }
        /**
         * Titles are read from string resources through the host activity, so the fragment must be
         * attached; positions other than 0 to 2 get an empty string.
         */
        @Override
        public CharSequence getPageTitle(int pos) {
            String string = null;
            switch (pos) {
            case 0:
                string = AlegratkaFragment.this.getActivity().getString(R.string.alegratka_fragment__pagetitle_sell);
                break;
            case 1:
                string = AlegratkaFragment.this.getActivity()
                        .getString(R.string.alegratka_fragment__pagetitle_sketch);
                break;
            case 2:
                string = AlegratkaFragment.this.getActivity().getString(R.string.alegratka_fragment__pagetitle_like);
                break;
            default:
                string = "";
            }
            return string;
        }
        @Override
        public int getCount() {
            // Fixed at three, which must match the cases handled in getItem and getPageTitle.
            return 3;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView, so a re-created view attaches the same adapter
        // with its cached page fields.
        viewPagerAdapter = new AlegratkaAdapter(getChildFragmentManager());
        // Registration spans create to destroy, so events can arrive while no view exists;
        // hideOrShowView guards against that.
        BusProvider.getInstance().register(this);

    }

    @Subscribe
    public void refresh(LoggedInEvent event) {
        hideOrShowView();
    }

    @Subscribe
    public void refresh(LoggedOutEvent event) {
        hideOrShowView();
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate so the bus stops delivering events to this
        // destroyed fragment.
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_alegratka, container, false);
        setupViews();
        return view;
    }

    private void setupViews() {
        viewPager = (ViewPager) view.findViewById(R.id.fragment_alegratka__viewpager);
        viewPager.setAdapter(viewPagerAdapter);
        // With three pages the farthest page is two away, so a limit of 3 keeps every page created
        // while any one is shown.
        viewPager.setOffscreenPageLimit(3);

        titleIndicator = (TitlePageIndicator) view.findViewById(R.id.fragment_alegratka__title_indicator);
        titleIndicator.setViewPager(viewPager);
        
        // Applies the current login state as soon as the views exist, since events that arrived
        // earlier found null views and changed nothing.
        hideOrShowView();
    }

    private void hideOrShowView() {
        // A null user counts as logged out and makes both views GONE, otherwise VISIBLE; the inner
        // null checks skip events delivered before setupViews has assigned the fields.
        if (SharedUserData.getInstance(getActivity()).getUser() == null) {
            if (viewPager != null && titleIndicator!= null) {
                viewPager.setVisibility(View.GONE);
                titleIndicator.setVisibility(View.GONE);
            }
        } else {
            if (viewPager != null && titleIndicator!= null) {
                viewPager.setVisibility(View.VISIBLE);
                titleIndicator.setVisibility(View.VISIBLE);
            }
        }
    }
}
