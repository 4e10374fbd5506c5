/*
 * Inflates the fr_aboutus layout and, once the view exists, makes the TextView with id osama
 * respond to taps on its links through LinkMovementMethod.
 */
package com.dalvevio.PicMessages.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevio.PicMessages.R;

public class AboutUsFragment extends Fragment {
	@Override
	public View onCreateView(	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_aboutus,container,false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView linkText = ((TextView) view.findViewById(R.id.osama));
		// The null check lets the fragment load with a layout that lacks this view; without the
		// movement method, links in the text would show but not react to taps.
		if (linkText!=null)
			linkText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
}
