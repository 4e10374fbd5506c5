/*
 * Collects images and submits them to a group chosen in a spinner. URIs arrive through the
 * arguments or saved state, or from the system picker under request 88. They are shown in a
 * UriGridAdapter list, and each later pick is appended to it. The spinner is filled from a
 * database cursor that stays open until onDestroy, because sending moves that cursor to the chosen
 * row to read the group id. Sending checks the network, the adapter, the chosen group and the
 * images in turn, then starts ImageUploader and removes this fragment.
 */
package com.dalvevio.PicMessages.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.PicMessages.PagerAdapter.UriGridAdapter;
import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.dalvevio.PicMessages.utils.HtmlText;
import com.dalvevio.PicMessages.utils.ImageUploader;
import com.dalvevio.PicMessages.utils.NetworkUtils;
import com.dalvevio.PicMessages.utils.SnackbarHelper;

import java.util.ArrayList;

public class ShareFragment extends Fragment implements View.OnClickListener {
	/**
	 * Initial URIs from the arguments; replaced by the saved copy when the fragment is recreated.
	 */
	private ArrayList<Uri> imageUris;
	private UriGridAdapter shareAdapter;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.miansharelayoute, container, false);
	}

	public static Fragment create(final ArrayList<Uri> imageUri) {
		final Fragment f = new ShareFragment();
		final Bundle args = new Bundle();
		args.putParcelableArrayList("ExtraImge", imageUri);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageUris = getArguments().getParcelableArrayList("ExtraImge");
	}

	private Spinner groupSpinner;

	/**
	 * Rows line up with spinner entries shifted by one: column 0 is the shown name and column 1 is
	 * the id passed to the upload.
	 */
	private Cursor cursor;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			imageUris = savedInstanceState.getParcelableArrayList("ExtraImge");
		}
		cursor = DatabaseUtils.SmsCat(DatabaseManager.getInstance()
				.openDatabase());
		final ArrayList<String> groupNames = new ArrayList<String>();
		// The prompt sits at index 0, so spinner index n maps to cursor row n - 1, e.g. index 3
		// reads row 2.
		groupNames.add(getString(R.string.selectGroub));

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			groupNames.add(cursor.getString(0));
		}
		final ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.simple_spinner_dropdown_item,
				groupNames);
		// The spinner, the buttons and the list are looked up through the activity, so they must
		// be in the activity's current layout.
		groupSpinner = (Spinner) getActivity().findViewById(R.id.spinner2);
		groupSpinner.setAdapter(groupAdapter);
		((FloatingActionButton) getActivity().findViewById(R.id.fab)).setOnClickListener(this);
		if (imageUris != null) {
			showShareList(imageUris);
		}
		((Button) getActivity().findViewById(R.id.button1))
				.setOnClickListener(this);
	}

	private void showSnackbar(final int id, final View view) {
		Snackbar.make(view, id, Snackbar.LENGTH_LONG).show();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 88 && resultCode == Activity.RESULT_OK) {
			final ArrayList<Uri> uris = new ArrayList<Uri>();
			// With multiple selection the picker returns the items in ClipData, which exists only
			// from Jelly Bean on; getData() may then be null or hold the first of them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					&& data.getClipData() != null) {
				final ClipData clip = data.getClipData();
				final int size = clip.getItemCount();
				for (int i = 0; i < size; i++) {
					final Uri uri = clip.getItemAt(i).getUri();
					final String fileUri = uri.getPath();
					final String contentUri = uri.toString();
					// skip images that belong to this app
					if (fileUri.toLowerCase().contains(
							"PicMessages".toLowerCase())
							&& contentUri.toLowerCase().contains(
									"PicMessages".toLowerCase()))
						continue;

					uris.add(uri);
				}
			} else {
				uris.add(data.getData());
			}
			// When every picked item was skipped, the list is left unchanged.
			if (uris.size() > 0) {
				showShareList(uris);
			}
		}
	}

	private void showShareList(final ArrayList<Uri> uris) {
		// The first call configures the ListView and creates the adapter; later calls append
		// through addListe, so picks accumulate.
		if (shareAdapter == null) {
			final ListView listView = (ListView) getActivity().findViewById(
					R.id.SharelistView);
			listView.setDivider(null);
			listView.setDividerHeight(20);
			shareAdapter = new UriGridAdapter(uris, getActivity());
			listView.setAdapter(shareAdapter);
		} else {
			shareAdapter.addListe(uris);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the cursor and the database opened in onActivityCreated.
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.fab:
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// The multiple-selection extra is only set from Jelly Bean MR2 on; older pickers
			// return a single image in getData().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

			}
			startActivityForResult(
					Intent.createChooser(intent, "Select Picture"), 88);
			break;
		case R.id.button1:
			onSendClicked(v);
			break;
		default:
			break;
		}
	}

	private void onSendClicked(final View v) {
		if (NetworkUtils.isNetAvailable(getActivity())) {
			if (shareAdapter != null) {
				// Index 0 is the prompt entry, so it counts as no group and puts an error on the
				// spinner's visible text.
				if (groupSpinner.getSelectedItemPosition() > 0) {
					cursor.moveToPosition(groupSpinner.getSelectedItemPosition() - 1);
					// An adapter created from an empty list still reaches this branch, which
					// reports an error instead of uploading.
					if (shareAdapter.getList().size() > 0) {
						uploadAndFinish(cursor.getString(1));
					} else {
						showSnackbar(R.string.ErrorOcuer, v);
					}
				} else {
					((TextView) groupSpinner.getSelectedView().findViewById(
							R.id.text1)).setError(HtmlText
							.getSpanned(getString(R.string.selectGroub)));
					showSnackbar(R.string.selectGroub, v);
				}
			} else {
				showSnackbar(R.string.selec_Image, v);
			}
		} else {
			showSnackbar(R.string.net_is_not_availble, v);
		}
	}

	private void uploadAndFinish(final String categoryId) {
		new ImageUploader((AppCompatActivity) getActivity(),
				shareAdapter.getList(), categoryId).UploadImage();
		SnackbarHelper.showSnackbar(R.string.thanks, getActivity(), Toast.LENGTH_SHORT,
				getActivity().findViewById(R.id.drawer_layout));
		// The upload runs in ImageUploader while this fragment removes itself by its class-name
		// tag and pops the back stack.
		getFragmentManager()
				.beginTransaction()
				.remove(getFragmentManager().findFragmentByTag(
						this.getClass().getName())).commit();
		getFragmentManager().popBackStack();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		if (shareAdapter != null) {
			// Only picks made through the adapter are saved. With nothing picked the key is
			// absent, so onActivityCreated restores null and shows no list.
			outState.putParcelableArrayList("ExtraImge", shareAdapter.getList());
		}
		super.onSaveInstanceState(outState);
	}
}
