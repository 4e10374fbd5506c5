/*
 * Shows a three-column grid of messages selected by an integer type plus a position and title
 * string. The rows come from the shared list in DatabaseManager when it is set, and from
 * loadMessages otherwise. loadMessages reads the local database by type, or for type 5 starts a
 * Parse query that fills the adapter later. Tapping an item puts the adapter's list into that
 * shared slot and opens FullscreeanImage with request 99. On return, the list is read back and the
 * "new" markers of visible items are updated. Views are found in onViewCreated and the adapter is
 * built in onActivityCreated, so the later callbacks depend on that order.
 */
package com.dalvevio.PicMessages.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.PicMessages.FullscreeanImage;
import com.dalvevio.PicMessages.PagerAdapter.PostListNews;
import com.dalvevio.PicMessages.PagerAdapter.RecycleViewAdapter;
import com.dalvevio.PicMessages.PagerAdapter.RecycleViewAdapter.AdViewHolder;
import com.dalvevio.PicMessages.PagerAdapter.RecycleViewAdapter.ImageViewHolder;
import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.dalvevio.PicMessages.utils.HtmlText;
import com.dalvevio.PicMessages.utils.ParseErrorHandler;
import com.dalvevio.PicMessages.utils.SpacingItemDecoration;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class MessageListFragment extends Fragment {
	private RecyclerView recyclerView;
	private TextView titleView;
	private RecycleViewAdapter messageAdapter;

	/**
	 * Id string from the arguments: the category for type 1, the message id for type 6, and always
	 * forwarded to FullscreeanImage as "catogrey".
	 */
	private String position;
	private String title;
	/**
	 * loadMessages handles types 1, 2, 3, 5 and 6; type 4 only changes the title, and type 5 is
	 * the only one that can enable admin mode.
	 */
	private int type;
	private GridLayoutManager layoutManager;
	private ProgressBar progressBar;

	public static MessageListFragment create(final int type,
			final String position, final String title) {
		final MessageListFragment f = new MessageListFragment();
		final Bundle args = new Bundle();
		args.putString("ARG_position", position);
		args.putString("ARG_Title", title);
		args.putInt("type", type);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fields are left unset here and are restored from the saved state in
		// onActivityCreated instead.
		if (savedInstanceState == null) {
			position = getArguments().getString("ARG_position");
			title = getArguments().getString("ARG_Title");
			type = getArguments().getInt("type");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_sms_mseges, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleView =(TextView) view.findViewById(R.id.textViewCat);
		recyclerView = (RecyclerView) view.findViewById(R.id.SmsMseges);
		recyclerView.setHasFixedSize(true);
		recyclerView.setScrollbarFadingEnabled(true);
		// Three columns; the span lookup set in onActivityCreated lets ad rows take the full
		// width.
		layoutManager = new GridLayoutManager(getActivity(), 3);
		recyclerView.setLayoutManager(layoutManager);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
		recyclerView.addItemDecoration(new SpacingItemDecoration(
				(int) (10 * Resources.getSystem().getDisplayMetrics().density),
				true));
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			position = savedInstanceState.getString("ARG_position");
			title = savedInstanceState.getString("ARG_Title");
			type = savedInstanceState.getInt("type");
		}
		// Admin mode needs both a logged-in Parse user whose "Admin" flag is true and type 5.
		boolean isAdmin = false;
		final ArrayList<PostListNews> catogrey = DatabaseManager.getInstance()
				.getRssNewsLists();
		final ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null) {
			if (currentUser.getBoolean("Admin")&& type == 5)
				isAdmin = true;
		}
		// The shared list is set when onSaveInstanceState or an item click stored it, and
		// CategoryFragment clears it before opening this screen, so a fresh open loads from
		// scratch.
		if (catogrey != null) {
			// Type 4 shows the search title string; every other type shows the stored title.
			setTitleVisible(type != 4);
			messageAdapter = new RecycleViewAdapter(getActivity(), catogrey,
					type == 1 ? position : "load", isAdmin);
		} else {
			// loadMessages uses progressBar and titleView, so this path relies on onViewCreated
			// having already run.
			messageAdapter = new RecycleViewAdapter(getActivity(),
					loadMessages(title, type), type == 1 ? position : "load",
					isAdmin);
		}
		layoutManager
				.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(final int position) {
						// Ad rows (view type 1) span all three columns; image rows take one column
						// each.
						return messageAdapter.getItemViewType(position) == 1 ? layoutManager
								.getSpanCount() : 1;
					}
				});
		messageAdapter
				.SetOnItemClickListener(new RecycleViewAdapter.OnItemClickListener() {

					@Override
					public void onItemClick(final View v, final int pozstion) {
						DatabaseManager.getInstance().getAdmobesviews()
								.setShouldshowAdInterstitials(false);
						// The full list travels to FullscreeanImage through the singleton rather
						// than the intent; onActivityResult reads the same slot back.
						DatabaseManager.getInstance().setRssNewsLists(
								messageAdapter.getList());
						final Intent intent = new Intent(getActivity(),
								FullscreeanImage.class);
						intent.putExtra("location", pozstion);
						intent.putExtra("type", type);
						intent.putExtra("catogrey", position);

						// Two shared-element pairs: the tapped image and the parent of its
						// progress bar are mapped to their transition names.
						final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
								getActivity(),
								Pair.create(
										v.findViewById(R.id.LovePic),
										getString(R.string.transition_album_cover)),
								Pair.create(
										(View) v.findViewById(
												R.id.progressBarRecycleView)
												.getParent(),
										getString(R.string.transition_progressBar)));
						// Request code 99 is the value onActivityResult checks for.
						ActivityCompat.startActivityForResult(getActivity(),
								intent, 99, options.toBundle());
					}
				});
		recyclerView.setAdapter(messageAdapter);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
			final ArrayList<PostListNews> list = DatabaseManager.getInstance()
					.getRssNewsLists();
			if (list != null) {
				// For type 1 the category id is passed with the list; other types use "load", as
				// at construction.
				messageAdapter.setList(list, type == 1 ? position : "load");
				final int lastItem = layoutManager
						.findLastVisibleItemPosition();
				// Visible positions are used as indexes into list, which is skipped when the last
				// visible one lies outside it.
				if (lastItem < list.size()) {
					final int firstItem = layoutManager
							.findFirstVisibleItemPosition();
					for (int i = firstItem; i <= lastItem; i++) {
						// A first position of -1 (no visible item), ad rows and items whose
						// newFlag is 1 are skipped; every other visible image has its new-marker
						// hidden.
						if (i < 0
								|| messageAdapter.getItemViewType(i) == 1
								|| list.get(i).newFlag == 1)
							continue;

						final ImageViewHolder holder = (ImageViewHolder) recyclerView
								.findViewHolderForAdapterPosition(i);
						if (holder != null) {
							holder.newImage.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the shared list, hides the progress bar and stores the type and title, then picks the
	 * source by type. Types 4 and unknown values return an empty list. Type 5 also returns an
	 * empty list right away, while its Parse query fills the adapter later.
	 */
	private ArrayList<PostListNews> loadMessages(final String title,
			final int type) {
		DatabaseManager.getInstance().setRssNewsLists(null);
		progressBar.setVisibility(View.GONE);
		this.type = type;
		this.title = title;

		ArrayList<PostListNews> messageList = new ArrayList<PostListNews>();
		switch (type) {
		case 2:
			setTitleVisible(true);
			messageList = DatabaseUtils.Faverate(DatabaseManager.getInstance()
					.openDatabase());
			DatabaseManager.getInstance().closeDatabase();
			break;
		case 1:
			setTitleVisible(true);
			// Type 1 reads the messages of the category held in position.
			messageList = DatabaseUtils.SmsMseges(DatabaseManager
					.getInstance().openDatabase(), position, "saldkfjlsddfggcg");
			DatabaseManager.getInstance().closeDatabase();
			break;
		case 3:
			setTitleVisible(true);
			messageList = DatabaseUtils.NikName(DatabaseManager.getInstance()
					.openDatabase(), title);
			DatabaseManager.getInstance().closeDatabase();
			break;
		case 5:
			setTitleVisible(true);
			loadPendingMessages();
			break;
		case 6:
			setTitleVisible(true);
			messageList = DatabaseUtils.getMessageById(DatabaseManager
					.getInstance().openDatabase(), position);
			DatabaseManager.getInstance().closeDatabase();
			break;
		}
		return messageList;
	}

	private void loadPendingMessages() {
		progressBar.setVisibility(View.VISIBLE);
		// Rotation is locked while the query runs and unlocked in the callback, even when the
		// fragment has left the activity by then.
		final Activity lockedActivity = getActivity();
		lockedActivity.setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		// The query asks for entries in class MSGES that are not accepted and not deleted, at most
		// 100, newest first. It includes the CATOGREY and userShare pointers. When the local
		// category list is non-null, results are limited to those categories.
		final ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("MSGES");
		parseQuery.whereEqualTo("Accepted", false);

		final ArrayList<ParseObject> messageList = DatabaseUtils
				.SmsCatParseObjectArray(DatabaseManager.getInstance()
						.openDatabase());
		DatabaseManager.getInstance().closeDatabase();

		if (messageList != null) {
			parseQuery.whereContainedIn("CATOGREY", messageList);
		}
		parseQuery.setLimit(100);
		parseQuery.selectKeys(HtmlText.hiddenFieldNames);
		parseQuery.orderByDescending("createdAt");
		parseQuery.whereNotEqualTo("deleted", true);
		parseQuery.include("CATOGREY");
		parseQuery.include("userShare");
		parseQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(final List<ParseObject> items, final ParseException e) {
				// getActivity() can be null by the time the query returns, so UI work that needs a
				// context is done only when it is non-null.
				final Activity activity = getActivity();
				lockedActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				if (activity != null) {
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
				if (e == null) {
					// Results are applied only to an existing, empty adapter, so a list set in the
					// meantime is not overwritten.
					if (messageAdapter != null
							&& messageAdapter.getItemCount() == 0) {
						showParseResults(items);
					}

				} else {
					// On any error the Parse error is passed to the shared handler, and a network
					// toast is shown if the fragment is still attached.
					ParseErrorHandler.handleParseError(e);
					if (activity != null) {
						Toast.makeText(activity,
								R.string.net_is_not_availble,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Maps each Parse row to a PostListNews. Missing "stares" or "users" become 0. The nickname
	 * comes from the userShare pointer's "nikName" when that pointer is present, otherwise from
	 * the row's "Nikname". Each row must carry a CATOGREY pointer, because its object id is read
	 * without a check.
	 */
	private void showParseResults(final List<ParseObject> messageList) {
		final ArrayList<PostListNews> list = new ArrayList<PostListNews>();
		PostListNews messageItem;
		for (final ParseObject messageObject : messageList) {
			messageItem = new PostListNews(Parcel.obtain());
			messageItem.setListe(
					0,
					0,
					messageObject.has("stares") ? messageObject.getInt("stares")
							: 0,
					messageObject.has("users") ? messageObject.getInt("users")
							: 0, messageObject.getObjectId(),
					messageObject.getParseObject("userShare") != null ? messageObject
							.getParseObject("userShare").getString("nikName")
							: messageObject.getString("Nikname"),
					messageObject.getParseObject("CATOGREY").getObjectId());
			list.add(messageItem);
		}
		// These rows belong to no single category, so the adapter gets "load" instead of an id.
		messageAdapter.setList(list, "load");
	}

	public void setSelection() {
		// Posting defers the scroll until the RecyclerView has finished any pending layout.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				recyclerView.scrollToPosition(0);
			}
		});
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The list is also parked in the singleton, so the recreated fragment takes the
		// shared-list path in onActivityCreated instead of querying again.
		outState.putString("ARG_position", position);
		outState.putString("ARG_Title", title);
		outState.putInt("type", type);
		if (messageAdapter != null) {
			DatabaseManager.getInstance().setRssNewsLists(
					messageAdapter.getList());
		}
		super.onSaveInstanceState(outState);
	}

	private void setTitleVisible(final boolean isYes) {
		if (isYes) {
			titleView.setText(title);
		} else {
			// Requires an attached activity, since the text is read through getActivity().
			titleView.setText(getActivity().getText(R.string.title_activity_searchable));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The resumed flag is set before any visible rows are redrawn. The itemCount check skips
		// an empty grid, and i >= 0 skips the -1 that an empty layout reports.
		messageAdapter.setResuemed(true);
		final int lastItem = layoutManager.findLastVisibleItemPosition();
		final int itemCount = messageAdapter.getItemCount();
		if (itemCount > 0 && lastItem < itemCount) {
			final int firstItem = layoutManager.findFirstVisibleItemPosition();
			for (int i = firstItem; i <= lastItem; i++) {
				if (i >= 0) {
					if (messageAdapter.getItemViewType(i) == 1) {
						final AdViewHolder holder = (AdViewHolder) recyclerView
								.findViewHolderForAdapterPosition(i);
						if (holder != null) {
							holder.AdVieIfnotAdded();
						}
					} else {
						final ImageViewHolder holder = (ImageViewHolder) recyclerView
								.findViewHolderForAdapterPosition(i);
						if (holder != null) {
							messageAdapter.displayImage(holder, i);
						}
					}
				}
			}
		}
		if (!DatabaseManager.getInstance().getAdmobesviews().isPremium()) {
			// Ad views are resumed one second later, and only for non-premium users, matching the
			// pause in onPause.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					DatabaseManager.getInstance().getAdmobesviews()
							.onReuseumeLarge();
				}
			}, 1000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!DatabaseManager.getInstance().getAdmobesviews().isPremium()) {
			DatabaseManager.getInstance().getAdmobesviews().onpauseLarge();
		}
		messageAdapter.setResuemed(false);
	}

	/**
	 * Reloads the grid through loadMessages with a new title and type, e.g. type 3 with a nickname
	 * q fills it from DatabaseUtils.NikName.
	 */
	public void MainActiviytupdateFragments(final String q, final int type) {
		messageAdapter
				.setList(loadMessages(q, type), type == 1 ? position : "load");
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tile size is a quarter of the screen width, e.g. 1080 px wide gives 270 px. It is
		// applied to the adapter and to bound image rows up to 12 positions beyond each end of the
		// visible range, skipping ad rows and out-of-range positions.
		final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 4;
		messageAdapter.setWidth(screenWidth);
		final int lastPoz = layoutManager.findLastVisibleItemPosition() + 12;
		final int firstPoz = layoutManager.findFirstVisibleItemPosition() - 12;
		ImageViewHolder hold;
		for (int i = firstPoz; i <= lastPoz; i++) {
			if (i < 0 || i >= messageAdapter.getItemCount())
				continue;

			if (messageAdapter.getItemViewType(i) != 1) {
				hold = (ImageViewHolder) recyclerView
						.findViewHolderForAdapterPosition(i);
				if (hold != null) {
					hold.loveImage.getLayoutParams().height = screenWidth;
				}
			}
		}

	}

	/**
	 * Needs onActivityCreated to have run, because the adapter is created there.
	 */
	public void allIsReaded() {
		messageAdapter.allIsReaded();
	}
}
