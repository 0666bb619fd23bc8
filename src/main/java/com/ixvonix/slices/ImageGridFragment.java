/*
 * Shows the photos of the gallery's selected session as a three-column grid of square thumbnails,
 * and opens the tapped one in ImageDetailActivity. onCreate sizes the thumbnails and sets up a
 * resizer with a "thumbs" cache. onResume reloads the list of paths from the database. The adapter
 * reads that list and asks the resizer to load each cell in the background.
 */
package com.ixvonix.slices;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixvonix.slices.memory.ImageCache;
import com.ixvonix.slices.memory.ImageResizer;
import com.ixvonix.slices.memory.ImageWorker;
import com.ixvonix.slices.utils.DatabaseHelper;
import com.ixvonix.slices.utils.XMLsHelper;

import java.util.ArrayList;

/**
 * A grid of thumbnails of the photos of the gallery's selected session. A tap opens the photo in
 * ImageDetailActivity.
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final int COLUMNS = 3;
	private ArrayList<String> mPhotos = new ArrayList<String>();
	private ImageResizer mImageResizer;
	private ImageAdapter mAdapter = new ImageAdapter();
	private int mThumbSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One third of the screen width, so three cells fill a row; a 1080-pixel-wide screen gives
		// 360-pixel thumbnails, used as both target width and height.
		mThumbSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
		mImageResizer = new ImageResizer(getActivity(), mThumbSize, mThumbSize);
		// The cache is kept in a retained fragment under the "thumbs" name, so a recreated
		// activity gets its already loaded thumbnails back.
		mImageResizer.addImageCache(getFragmentManager(), new ImageCache.ImageCacheParams(getActivity(), "thumbs"));
		mImageResizer.setErrorImage(R.drawable.error);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(COLUMNS);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		return grid;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume, so a photo deleted from the detail screen leaves the grid.
		ArrayList<String> photos = new DatabaseHelper(getActivity()).getPhotosPathBySession(
				XMLsHelper.getInstance(getActivity()).getGallerySelectedSession());
		// A null from the database becomes an empty list, so getCount returns 0 rather than
		// failing.
		mPhotos = photos != null ? photos : new ArrayList<String>();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(getActivity(), ImageDetailActivity.class);
		// Only the index in the current list is sent, not the path.
		i.putExtra(ImageDetailActivity.EXTRA_IMAGE, position);
		startActivity(i);
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(getActivity());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The height equals the thumbnail size while the width fills the column, giving
				// square cells cropped at the centre.
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mThumbSize));
			} else {
				// A recycled view may still have a load running for its old position; cancelling
				// it keeps that bitmap from landing in the reused cell.
				ImageWorker.cancelWork(imageView);
			}
			// Slice position 0 with isPicture false makes the resizer decode the whole file,
			// sampled to the thumbnail size, with no slicing or extra scaling.
			mImageResizer.loadImage(mPhotos.get(position), imageView, null, null, 0, false);
			return imageView;
		}
	}
}
