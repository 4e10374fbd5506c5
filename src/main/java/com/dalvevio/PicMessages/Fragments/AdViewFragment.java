/*
 * Shows a container for a large ad and a text view whose links react to taps. While the shared
 * DatabaseManager's getAdmobesviews() object reports non-premium, the fragment hands it the
 * container in onStart and forwards onResume and onPause to it. The ad therefore follows the
 * fragment's lifecycle. Premium status is checked again at each step rather than stored.
 */
package com.dalvevio.PicMessages.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;

public class AdViewFragment extends Fragment {
	/**
	 * Kept from onCreateView so that onStart can pass it to AddAdViewLarge.
	 */
	private LinearLayout adLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.adview_fragments, container, false);
		adLayout = (LinearLayout) rootView
				.findViewById(R.id.AdViewFragments1);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView adds = (TextView) view.findViewById(R.id.adds);
		adds.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!DatabaseManager.getInstance().getAdmobesviews().isPremium())
			DatabaseManager.getInstance().getAdmobesviews()
					.AddAdViewLarge(adLayout);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!DatabaseManager.getInstance().getAdmobesviews().isPremium())
			DatabaseManager.getInstance().getAdmobesviews().onReuseumeLarge();
	}

	@Override
	public void onPause() {
		// The ad is paused before super.onPause, the reverse of onResume's order, so it stops
		// while the fragment is still in the resumed state.
		if (!DatabaseManager.getInstance().getAdmobesviews().isPremium())
			DatabaseManager.getInstance().getAdmobesviews().onpauseLarge();
		super.onPause();
	}

}
