/*
 * Shows a vertical list of entries loaded from the local database for one integer key passed in
 * through the arguments. Tapping an entry clears the shared list in DatabaseManager and sends an
 * analytics click event labelled with the row's text. After 300 ms it then replaces content_frame
 * with a type 1 MessageListFragment for that entry's object id and adds it to the back stack. The
 * activity captured in onAttach carries out that transaction.
 */
package com.dalvevio.PicMessages.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.dalvevio.PicMessages.AnalyticsSampleApp;
import com.dalvevio.PicMessages.PagerAdapter.CategoryAdapter;
import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.dalvevio.PicMessages.utils.SpacingItemDecoration;

public class CategoryFragment extends Fragment {

	private CategoryAdapter adapter;
	/**
	 * Integer key stored by create and read back in onCreate; it is the filter passed to
	 * DatabaseUtils.SmsCatogrey.
	 */
	private int catogrey;

	public static CategoryFragment create(final int catogrey) {
		final CategoryFragment f = new CategoryFragment();
		final Bundle args = new Bundle();
		args.putInt("catogrey", catogrey);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_sms_cat, container, false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// getArguments() is only non-null when the fragment was built through create.
		catogrey = getArguments().getInt("catogrey");
		super.onCreate(savedInstanceState);
	}

	private AppCompatActivity activity;

	@Override
	public void onAttach(final Context activity) {
		super.onAttach(activity);
		if (activity instanceof Activity) {
			// The cast assumes the Activity is an AppCompatActivity; other contexts leave the
			// field null, which blocks navigation later.
			this.activity = (AppCompatActivity) activity;
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final RecyclerView	recyclerView = (RecyclerView) view.findViewById(R.id.SmsCat);
		recyclerView.setHasFixedSize(true);
		recyclerView.setScrollbarFadingEnabled(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Ten density-independent pixels converted with the system density, e.g. density 2.0 gives
		// 20 px between rows.
		recyclerView.addItemDecoration(new SpacingItemDecoration(
				(int) (10 * Resources.getSystem().getDisplayMetrics().density),
				false));

		adapter = new CategoryAdapter(DatabaseUtils.SmsCatogrey(
				DatabaseManager.getInstance().openDatabase(), catogrey));
		// The query result is handed to the adapter before the database is closed again, so the
		// list is built only once per view.
		DatabaseManager.getInstance().closeDatabase();
		recyclerView.setAdapter(adapter);
		adapter.SetOnItemClickListener(new CategoryAdapter.CategoryClickListener() {
			@Override
			public void onItemClick(final View v, final int pos) {
				// Clearing the shared list makes the new MessageListFragment build its list
				// through loadMessages instead of reusing a list left by another screen.
				DatabaseManager.getInstance().setRssNewsLists(null);
				final String Name = ((TextView) v.findViewById(R.id.text1))
						.getText().toString();
				AnalyticsSampleApp
						.getTracker()
						.send(new HitBuilders.EventBuilder()
								.setCategory("MainFragment").setAction("click")
								.setLabel(Name).build());
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						final Fragment listFragment = MessageListFragment.create(1,
								adapter.getItemObjId(pos), Name);
						// The delayed run may happen after the fragment has left, so the stored
						// activity is checked for null and for finishing before the transaction.
						if (activity != null
								&& activity.getSupportFragmentManager() != null
								&& !activity.isFinishing()) {
							// commitAllowingStateLoss lets the replace go through even if the
							// activity has already saved its state during the delay.
							activity.getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.content_frame, listFragment,
											listFragment.getClass().getName())
									.addToBackStack(listFragment.getClass().getName())
									.commitAllowingStateLoss();
						}
					}
				}, 300);
			}
		});
	}
	
	/**
	 * Needs onViewCreated to have run first, because the adapter is only assigned there.
	 */
	public void allIsReaded(){
		adapter.allIsReaded();
	}
}
