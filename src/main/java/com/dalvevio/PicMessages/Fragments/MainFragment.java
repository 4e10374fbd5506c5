package com.dalvevio.PicMessages.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvevio.PicMessages.Fragments.SlidingTabLayout.SlidingTabLayout;
import com.dalvevio.PicMessages.PagerAdapter.MainPagerAdapter;
import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.utils.DepthPageTransformer;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class MainFragment extends Fragment {
	private MainPagerAdapter pagerAdapter;


	/**
	 * The framework recreates fragments through this no-argument constructor, so it must stay
	 * public and empty.
	 */
	public MainFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_main, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The pager is looked up in the activity, not in this fragment's view, so the activity
		// layout must contain it.
		ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
		pagerAdapter = new MainPagerAdapter(getChildFragmentManager(),
				getActivity());
		pager.setAdapter(pagerAdapter);
		// Passing true draws pages in reverse order, which the depth transformer needs so the
		// incoming page sits behind.
		pager.setPageTransformer(true, new DepthPageTransformer());
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view
				.findViewById(R.id.sliding_tabs);
		// Tabs must be bound after the adapter is set so they can read its page titles.
		slidingTabLayout.setViewPager(pager);

	}

	// /The main fragment will know when user take all news to readed to repaly
	// this action to other fregments iside its .
	public void allIsReaded() {
		// Called before the view exists the adapter is still null, and the call is silently
		// dropped.
		if (pagerAdapter != null)
			pagerAdapter.allIsReaded();
	}
	

}
