/*
 * Shows one message picture full screen for the PostListNews passed in the arguments, with a
 * toolbar and bottom buttons that can start hidden and be shown or hidden with animations. The
 * image URL is a base from default preferences plus the message objectId. The image loads
 * asynchronously unless a cache already holds it, and that disk-cached copy is what save and share
 * copy into the public Pictures folder. Menu actions share, save or toggle the favorite flag in
 * the local database, and taps on the author, report button and rating area open the home screen,
 * a report dialog or a rating dialog.
 */
package com.dalvevio.PicMessages.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.PicMessages.HomeActivity;
import com.dalvevio.PicMessages.PagerAdapter.PostListNews;
import com.dalvevio.PicMessages.ParseFacebookHelper;
import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.dalvevio.PicMessages.utils.ParseErrorHandler;
import com.dalvevio.PicMessages.utils.RatingDialogFragment;
import com.dalvevio.PicMessages.utils.ReportDialogFragment;
import com.dalvevio.PicMessages.utils.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class MessageViewFragment extends Fragment implements
		Toolbar.OnMenuItemClickListener, View.OnClickListener, Animation.AnimationListener {

	/**
	 * Set in onViewCreated, so show and onAnimationEnd must not run before it.
	 */
	private LinearLayout bottomButtons;
	private Toolbar toolbar;
	/**
	 * The full image URL, also used as the cache key by saveImage and onDestroy.
	 */
	private String imageUrl;

	private PostListNews news;
	private TextView authorText;
	private ProgressBar progressBar;
	/**
	 * When false, the toolbar and bottom buttons start as GONE until show is called.
	 */
	private boolean showContent;
	/**
	 * When true, the image and progress bar get shared-element transition names, and the
	 * activity's postponed enter transition is started.
	 */
	private boolean useTransition;

	public MessageViewFragment() {

	}

	/**
	 * The arguments go into a Bundle so they are still there when the fragment is re-created;
	 * onCreate reads them back under the same keys, so the key strings, including "transation",
	 * must match in both places.
	 */
	public static MessageViewFragment create(PostListNews news,
			boolean showContent, boolean useTransition) {
		MessageViewFragment frament = new MessageViewFragment();
		Bundle args = new Bundle();
		args.putParcelable("postListNews", news);
		args.putBoolean("showContent", showContent);
		args.putBoolean("transation", useTransition);
		frament.setArguments(args);

		return frament;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// news must be non-null, because onViewCreated reads its fields without a check.
		news = getArguments().getParcelable("postListNews");
		showContent = getArguments().getBoolean("showContent");
		useTransition = getArguments().getBoolean("transation");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {
		return inflater.inflate(R.layout.msage_veiw, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Shows the progress bar while an asynchronous load runs and hides it when the load fails
		// or completes.
		ImageLoadingListener listener = new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		};

		// On a failed load or an empty URI the oops_logo drawable is shown; caching on disk is
		// what later lets saveImage find a file to copy.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.oops_logo)
				.showImageForEmptyUri(R.drawable.oops_logo).cacheInMemory(true)
				.cacheOnDisk(true).build();
		authorText = (TextView) view.findViewById(R.id.authere);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The objectId is appended with nothing in between, so the stored base value has to end
		// with the path separator, as the fallback does.
		imageUrl = prefs.getString("url",
				"http://pictures.example/imagefile/");
		imageUrl = imageUrl + news.objectId;
		progressBar = (ProgressBar) view
				.findViewById(R.id.progressBarMsageView);
		final TouchImageView LovePic = (TouchImageView) view
				.findViewById(R.id.LovePic);
		// The asynchronous load with its listener runs only when neither cache holds the URL;
		// otherwise the bitmap is loaded synchronously and the progress bar is hidden here, since
		// no listener runs on that path.
		if (ImageLoader.getInstance().getMemoryCache().get(imageUrl) == null
				&& ImageLoader.getInstance().getDiskCache().get(imageUrl) == null) {
			ImageLoader.getInstance().displayImage(imageUrl, LovePic, options,
					listener);
		} else {
			Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
			progressBar.setVisibility(View.GONE);
			LovePic.setImageBitmap(bitmap);
		}

		if (useTransition) {
			// Transition names exist only from Lollipop, but the postponed transition is started
			// on every level so the activity is not left waiting.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				LovePic.setTransitionName(getString(R.string.transition_album_cover));
				progressBar.setTransitionName(getString(R.string.transition_progressBar));
			}
			getActivity().supportStartPostponedEnterTransition();
		}

		// An author of null or "U" counts as unknown: the text is replaced and no click listener
		// is attached, so returnToAuthor only runs with a real name.
		if (news.author != null && !"U".equals(news.author)) {
			authorText.setText(news.author);
			authorText.setOnClickListener(this);
		} else {
			authorText.setText("Unknown User");
			authorText.setTextColor(ContextCompat.getColor(getActivity(),
					android.R.color.white));
		}
		toolbar = (Toolbar) view.findViewById(R.id.my_awesome_toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NavUtils.navigateUpFromSameTask(getActivity());

			}
		});
		toolbar.setOnMenuItemClickListener(this);
		bottomButtons = (LinearLayout) view.findViewById(R.id.btombutnes);
		if (!showContent) {
			toolbar.setVisibility(View.GONE);
			bottomButtons.setVisibility(View.GONE);
		}
		// The menu is inflated even when the toolbar is hidden, so the star icon (filled for
		// favorite 1, outlined for any other value) is ready before the toolbar is first shown.
		toolbar.inflateMenu(R.menu.menu_fullscreean_image);
		if (news.favorite == 1) {
			toolbar.getMenu().findItem(R.id.action_importnt)
					.setIcon(R.drawable.ic_star_black_24dp);
		} else {
			toolbar.getMenu().findItem(R.id.action_importnt)
					.setIcon(R.drawable.ic_star_border_black_24dp);
		}
		LinearLayout rateinLayou = (LinearLayout) view
				.findViewById(R.id.rateinLayou);
		rateinLayou.setOnClickListener(this);

		ImageButton reporttins = (ImageButton) view
				.findViewById(R.id.reporting);
		reporttins.setOnClickListener(this);
		// Ratings are shown when the local database has this objectId or the current user has the
		// Admin flag; only admins keep the click listener, so other users cannot open the rating
		// dialog from here.
		ParseUser currentUser = ParseUser.getCurrentUser();
		boolean isAdmin = false;
		if (currentUser != null) {
			isAdmin = currentUser.getBoolean("Admin");
		}
		if (DatabaseUtils.IsobjectExist(DatabaseManager.getInstance().openDatabase(),
				news.objectId) || isAdmin) {
			showRating(view);
			if (!isAdmin)
				rateinLayou.setOnClickListener(null);
		}
		// Pairs with the openDatabase call above, as in toggleImportant.
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Showing sets VISIBLE before the animations start so they can be seen; hiding only starts the
	 * animations and registers this fragment on hideToolbar, leaving onAnimationEnd to set both
	 * views to GONE.
	 */
	public void show(boolean show, Animation showToolbar, Animation hideToolbar,
			Animation showButtons, Animation hideButtons) {

		if (show) {
			toolbar.setVisibility(View.VISIBLE);
			bottomButtons.setVisibility(View.VISIBLE);
			toolbar.startAnimation(showToolbar);
			bottomButtons.startAnimation(showButtons);
		} else {
			toolbar.startAnimation(hideToolbar);
			bottomButtons.startAnimation(hideButtons);
			hideToolbar.setAnimationListener(this);
		}

	}

	/**
	 * A Facebook share is recorded as soon as the helper activity is launched, while a system
	 * share is recorded only when shareImage reports that it started; every item returns true,
	 * even ids not listed.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_facebook_share:
			shareToFacebook();
			recordShare(news.objectId);
			break;

		case R.id.action_share:
			if (shareImage())
				recordShare(news.objectId);
			break;
		case R.id.action_save:
			saveImage(true);
			break;
		case R.id.action_importnt:
			toggleImportant(item);
			break;
		}

		return true;
	}

	/**
	 * Shares the copy written to the pictures folder; from API 16 a FileProvider URI is sent
	 * instead of a raw file URI. Returns whether the share was started.
	 */
	private boolean shareImage() {

		// Passing false suppresses the success toast and makes saveImage word its failures as
		// share failures.
		File file = saveImage(false);
		if (file != null && file.exists()) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// The authority string must match a FileProvider declared for the app, or
				// getUriForFile throws.
				Uri uri = FileProvider.getUriForFile(getActivity(),
						"com.example.picmessages.provider", file);
				share.putExtra(Intent.EXTRA_STREAM, uri);
			} else
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(share);
			return true;
		} else {
			// A visible progress bar means the image is still loading; in that case
			// saveImage(false) returned null without a toast, so the "not yet" message is shown
			// here.
			if (progressBar.getVisibility() != View.GONE)
				showShareUnavailable();
			return false;
		}
	}

	/**
	 * Copies the disk-cached image into Pictures/picmessages/<key>.png, replacing any older file
	 * only when there is a cached copy, and returns it or null.
	 */
	private synchronized File saveImage(boolean showMessge) {
		// Without mounted external storage nothing is written, and null is returned after a toast.
		boolean sdCardAvailable = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!sdCardAvailable) {
			Toast.makeText(getActivity(), getString(R.string.MEDIA_MOUNTED),
					Toast.LENGTH_SHORT).show();
			return null;
		}
		File picDirite = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File dir = new File(picDirite, "/picmessages/");
		// The result of mkdirs is ignored; if the folder is missing, opening the output stream
		// throws and the catch block reports it.
		dir.mkdirs();
		// The file is named after objectId, so saving the same message again replaces the same
		// file.
		String fileName = news.objectId + ".png";
		File file = new File(dir, fileName);
		File chesFile = ImageLoader.getInstance().getDiskCache()
				.get(imageUrl);
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			if (chesFile != null && chesFile.exists()) {
				if (file.exists()) {
					file.delete();
				}
				inputStream = new FileInputStream(chesFile);
				outputStream = new FileOutputStream(file);
				IoUtils.copyStream(inputStream, outputStream, null);
				// Scanning registers the new file with the media store so gallery apps can list
				// it.
				MediaScannerConnection.scanFile(getActivity(),
						new String[] { file.getAbsolutePath() }, null, null);
				if (showMessge)
					Toast.makeText(getActivity(),
							getString(R.string.image_saved), Toast.LENGTH_SHORT)
							.show();
			} else {

				// With no cached file and the bar still visible, the load is in progress and only
				// a save shows the "not yet" message; with the bar gone, the load ended without a
				// cached file and the failure toast is worded for save or share.
				if (progressBar.getVisibility() != View.GONE) {
					if (showMessge)
					showShareUnavailable();
					return null;
				} else {
					if (showMessge)
						Toast.makeText(getActivity(),
								getString(R.string.image_saved_failed),
								Toast.LENGTH_LONG).show();
					else
						Toast.makeText(getActivity(),
								getString(R.string.image_share_failed),
								Toast.LENGTH_LONG).show();
					return null;
				}
			}
			return file;
		} catch (Exception e) {
			// Running out of space is detected by searching the stack trace text for the
			// platform's message.
			if (Log.getStackTraceString(e).contains("No space left on device")) {
				Toast.makeText(getActivity(), getString(R.string.no_space),
						Toast.LENGTH_SHORT).show();

			} else {
				// From Android M a missing write permission starts a runtime request with code 10
				// and returns without reporting an error; nothing here retries the save.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					if (ContextCompat.checkSelfPermission(getActivity(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat
								.requestPermissions(
										getActivity(),
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										10);
						return null;
					}
				}
				// Any other failure is sent through DatabaseManager with a tag and shown as a
				// failed save or share.
				DatabaseManager.getInstance().sendErorrtoParse(e,
						"MsageVeiw:can not save Image");
				if (showMessge)
					Toast.makeText(getActivity(),
							getString(R.string.image_saved_failed),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getActivity(),
							getString(R.string.image_share_failed),
							Toast.LENGTH_LONG).show();
			}
			return null;
		} finally {
			// The streams are closed in finally on every path, including the early returns inside
			// try.
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}



	private void showShareUnavailable() {
		Toast.makeText(getActivity(), getString(R.string.can_not_share_now),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * favorite is flipped so that 1 becomes 0 and any other value becomes 1; then the icon and
	 * toast are updated and the new value is written to the local database.
	 */
	private void toggleImportant(MenuItem item) {
		if (news.favorite == 1) {
			news.favorite = 0;
			item.setIcon(R.drawable.ic_star_border_black_24dp);
			Toast.makeText(getActivity(),
					getString(R.string.removeFromImportant), Toast.LENGTH_SHORT)
					.show();
		} else {
			news.favorite = 1;
			item.setIcon(R.drawable.ic_star_black_24dp);
			Toast.makeText(getActivity(),
					getString(R.string.addToImportant), Toast.LENGTH_SHORT)
					.show();
		}
		DatabaseUtils.importantSet(DatabaseManager.getInstance()
				.openDatabase(), news.objectId, news.favorite);
		DatabaseManager.getInstance().closeDatabase();

	}

	@Override
	public void onClick(View v) {
		// Only views given this fragment as listener reach here; the author text gets it only for
		// a known author.
		switch (v.getId()) {
		case R.id.authere:
			returnToAuthor();
			break;
		case R.id.reporting:
			showReportDialog();
			break;
		case R.id.rateinLayou:
			showRatingDialog(v);
			break;
		}
	}

	private void shareToFacebook() {
		Intent facebook = new Intent(getActivity(), ParseFacebookHelper.class);
		facebook.putExtra("share", true);
		facebook.putExtra("ObjectId", news.objectId);
		// Opens ParseFacebookHelper with the share flag and the objectId, under request code 345.
		startActivityForResult(facebook, 345);
	}

	/**
	 * After a rating, one more rater is counted and the rate is added to stars before the display
	 * refreshes; showRating looks for its widgets under the view passed in, which here is the
	 * clicked rateinLayou.
	 */
	private void showRatingDialog(final View view) {
		RatingDialogFragment rating = RatingDialogFragment.create(news.objectId,
				news.categoryId, news.author);
		rating.show(getFragmentManager(), "ratingDialog");
		rating.setOnRateListener(new RatingDialogFragment.OnRateListener() {

			@Override
			public void userRated(float rate) {
				news.usersRate++;
				news.stars += rate;

				showRating(view);
			}
		});
	}

	private void showReportDialog() {

		ReportDialogFragment report = ReportDialogFragment.create(news.objectId);
		report.show(getFragmentManager(), "ratingDialog");
	}

	/**
	 * Ends the activity with RESULT_OK and an intent that has action nikName and the shown author
	 * under "Auther", leaving the caller to act on it.
	 */
	private void returnToAuthor() {
		Intent intent = new Intent(getActivity(), HomeActivity.class);
		intent.setAction("nikName");
		intent.putExtra("Auther", authorText.getText().toString());
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * The average is stars / usersRate, or 5 when nobody has rated: stars 14 and usersRate 4 give
	 * 3.5, shown as "3.5". The English locale keeps the decimal point the same on every device,
	 * and layer 2 of the RatingBar's progress drawable, the filled-star layer, is tinted yellow.
	 */
	private void showRating(View view) {
		RatingBar rating = (RatingBar) view.findViewById(R.id.rating);
		rating.setVisibility(View.VISIBLE);
		TextView rates = (TextView) view.findViewById(R.id.rates);
		rates.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		TextView ratedusers = (TextView) view.findViewById(R.id.ratedusers);
		ratedusers.setVisibility(View.VISIBLE);

		float defaut = 5;
		if (news.usersRate != 0) {

			defaut = (float) news.stars / news.usersRate;
		}
		rates.setText(String.format(Locale.ENGLISH, "%.1f", defaut));
		ratedusers.setText(Integer.toString(news.usersRate));
		LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);

		rating.setRating(defaut);
		

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the memory-cache entry is removed, so the disk copy stays available to save and
		// share.
		MemoryCacheUtils.removeFromCache(imageUrl, ImageLoader
				.getInstance().getMemoryCache());

	}

	/**
	 * Creates a ShardMessages object pointing at the MSGES object with this ID, with the current
	 * user when one is logged in and the installation id; saveEventually keeps it for later if it
	 * cannot be sent now, and errors go to ParseErrorHandler.
	 */
	private void recordShare(String ID) {

		ParseObject message = new ParseObject("ShardMessages");

		
		message.put("Message", ParseObject.createWithoutData("MSGES", ID));

		ParseUser user = ParseUser.getCurrentUser();
		if (user != null) {
			message.put("User", user);
		}

		ParseInstallation installation = ParseInstallation
				.getCurrentInstallation();
		message.put("InstallationId", installation.getInstallationId());

		message.saveEventually(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e != null) {
					ParseErrorHandler.handleParseError(e);
				}

			}
		});

	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		// Reached only from the hide animation registered in show; setting GONE after it ends
		// keeps the slide-out visible, and clearing removes the finished animations from both
		// views.
		toolbar.setVisibility(View.GONE);
		bottomButtons.setVisibility(View.GONE);
		toolbar.clearAnimation();
		bottomButtons.clearAnimation();

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
