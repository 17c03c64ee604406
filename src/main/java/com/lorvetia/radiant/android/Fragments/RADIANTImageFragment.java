/*
 * A full-screen viewer that shows one image at a time from a list of series, with a series index
 * and an image index. The series position is held 1-based in the progress bar `pbar`, and the
 * image index 0-based in the seek bar `sbar`. Control flows from `updateNavigator` to
 * `updateSeries`, then `updateImage`, `DecodeBitmap` and `autoscaleImage`, which fits the bitmap
 * through the shared `Common.currentMatrix`. The setters (`setSeries`, `gotoSeries`,
 * `setKeysOnly`, `setTestQuestion`, `hideDrawingTools`, `updateToolSelection`) must run before
 * `onResume`, because `updateNavigator` reads their values there. A nested task builds thumbnails
 * behind a progress dialog, and a private task plays the images as a timed loop.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvetia.radiant.android.Adapters.AdapterToolSelector;
import com.lorvetia.radiant.android.Common;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.android.TextFormatting;
import com.lorvetia.radiant.android.TouchListeners.PaintView;
import com.lorvetia.radiant.android.TouchListeners.TouchListener;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Series;
import com.lorvetia.radiant.shared.SeriesImage;
import com.lorvetia.radiant.shared.ThumbnailInfo;
import com.lorvetia.radiant.shared.Thumbnails;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class RADIANTImageFragment extends RADIANTFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TouchListener.OnLongPressListener
{

	protected ToggleButton tglKeyImage;
	/**
	 * Bound in onAttach; told the key of each series that updateSeries shows, under the name
	 * "CurrentSeries".
	 */
	FragmentCallbackListener mListener;
	protected Series iSeries;
	/**
	 * Measured once by the global layout listener; while width and height are both zero,
	 * updateImage does nothing.
	 */
	protected int height;
	protected int width;
	protected boolean playCine = false;
	protected boolean isTestQuestion = false;
	/**
	 * Set by updateSeries and cleared after the next updateImage, so that the first image of a new
	 * series is always refitted to the view.
	 */
	protected boolean forceAutoscale;
	protected SeekBar sbar;
	protected ImageButton iPrevImage;
	protected ImageButton iNextImage;
	protected ImageButton iNextSeries;
	protected ImageButton iPrevSeries;
	protected ImageButton iReset;
	protected ToggleButton play;
	protected ProgressBar pbar;
	protected Spinner spnToolSelector;
	/**
	 * Static, so it is shared with the thumbnail task and with every instance; onDestroyView sets
	 * it to null.
	 */
	protected static ProgressDialog mProgressDialog;
	protected TextView txtSeriesDescription;
	protected boolean hideDrawingtools;
	/**
	 * Static and set to null in onDestroyView, so getThumbnails returns null after any instance's
	 * view is destroyed until setThumbnails runs.
	 */
	protected static Thumbnails mThumbnails = new Thumbnails();
	protected int mDrawableId;
	protected View.OnTouchListener touchListener;
	/**
	 * Static cache filled lazily by getImageView; onDestroyView clears it so the next view looks
	 * up its own ImageView.
	 */
	protected static ImageView imgView;
	protected PaintView canvas;
	protected ImageButton iRevert;
	protected boolean keysOnly = false;
	protected TouchListener.OnLongPressListener mLongPressListener;
	protected List<Series> listSeries;
	protected String seriesKey;
	String TAG = "RADIANTImageFragment";

	@Override
	public void onAttach(Activity activity)
	{
		Log.e(TAG, "onAttach");
		super.onAttach(activity);
		if (activity instanceof FragmentCallbackListener)
		{
			mListener = (FragmentCallbackListener) activity;
		} else
		{
			throw new ClassCastException(activity.toString() + " must implement FragmentCallbackListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.e(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fullscreenoverlay, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.e(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Falls back to a plain pan/zoom TouchListener when no listener was assigned beforehand.
		getImageView().setOnTouchListener(touchListener == null ? new TouchListener() : touchListener);
		getImageView().setScaleType(ImageView.ScaleType.MATRIX);
		// The view shares the same Matrix object that autoscaleImage later changes in place.
		getImageView().setImageMatrix(Common.currentMatrix);
		getImageView().setImageBitmap(null);
		// Width and height are still zero at this point; the listener removes itself first so it
		// runs once, records the measured size and loads the first image.
		getImageView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				try
				{
					getImageView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
					width = getImageView().getWidth();
					height = getImageView().getHeight();
					updateImage();
				} catch (NullPointerException e)
				{
					//ignore...
				}
			}
		});
	}

	@Override
	public void onResume()
	{
		Log.e(TAG, "onResume");
		super.onResume();

		getView().findViewById(R.id.btnPlay).setVisibility(View.GONE);
		sbar = (SeekBar) getView().findViewById(R.id.seekbarScrollImages);
		iPrevImage = (ImageButton) getView().findViewById(R.id.imgbtnSeekPrev);
		iNextImage = (ImageButton) getView().findViewById(R.id.imgbtnSeekNext);
		iNextSeries = (ImageButton) getView().findViewById(R.id.imgbtnNext);
		iPrevSeries = (ImageButton) getView().findViewById(R.id.imgbtnPrev);
		iReset = (ImageButton) getView().findViewById(R.id.imgbtnReset);
		pbar = (ProgressBar) getView().findViewById(R.id.pbarSeries);
		txtSeriesDescription = (TextView) getView().findViewById(R.id.txtSeriesDescription);
		tglKeyImage = (ToggleButton) getView().findViewById(R.id.tglbtnKeyImage);
		canvas = (PaintView) getView().findViewById(R.id.paintCanvas);
		iRevert = (ImageButton) getView().findViewById(R.id.imgbtnRevert);
		spnToolSelector = (Spinner) getView().findViewById(R.id.spnToolSelector);

		// Parallel arrays: index i of drawableIds pairs with index i of toolLabels.
		Integer[] drawableIds =
		{ R.drawable.movezoom, R.drawable.freeform, R.drawable.straight, R.drawable.circle, R.drawable.square, R.drawable.bullseye, R.drawable.arrow, R.drawable.red_dot };
		String[] toolLabels =
		{ "Pan/Zoom", "Draw", "Line", "Circle", "Rectangle", "Point", "Arrow", "Laser" };
		AdapterToolSelector toolsAdapter = new AdapterToolSelector(getActivity(), 0, drawableIds, toolLabels);
		spnToolSelector.setAdapter(toolsAdapter);
		spnToolSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The selected row's tag is read as a drawable id for updateTouchListener; a row
				// with no tag is ignored.
				if (view != null && view.getTag() != null)
				{
					updateTouchListener((Integer) view.getTag());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		iRevert.setOnClickListener(this);
		play = (ToggleButton) getView().findViewById(R.id.btnPlay);
		tglKeyImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// updateImage disables the toggle while it shows the stored state of a newly
				// loaded image, so only user changes reach the database.
				if (buttonView.isEnabled())
				{
					try
					{
						// The seek bar position is the image index within iSeries.
						iSeries.getImage(sbar.getProgress()).set_keyImage(isChecked);
						updateImageInfoEdits(Constants.IMAGEEDITABLE.KEYIMAGE);
					} catch (NullPointerException e)
					{
					}
				}
			}
		});
		iPrevImage.setOnClickListener(this);
		iNextImage.setOnClickListener(this);
		iNextSeries.setOnClickListener(this);
		iPrevSeries.setOnClickListener(this);
		iReset.setOnClickListener(this);
		sbar.setOnSeekBarChangeListener(this);
		play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking starts a CinePlayTask; unchecking clears playCine, which that task's
				// loop polls and then stops.
				if (isChecked)
				{
					playCine = true;
					new CinePlayTask().execute();
				} else
				{
					playCine = false;
				}
			}
		});
		// Runs last because it reads every view bound above.
		updateNavigator();
	}

	@Override
	public void onDestroyView()
	{
		Log.e(TAG, "onDestroyView");
		super.onDestroyView();
		iPrevImage = null;
		iNextImage = null;
		iNextSeries = null;
		iPrevSeries = null;
		iReset = null;
		imgView = null;
		txtSeriesDescription = null;
		play = null;
		pbar = null;
		sbar = null;
		iSeries = null;
		listSeries = null;
		tglKeyImage = null;
		mProgressDialog = null;
		// Static fields are cleared here too, which affects every other instance of this class.
		mThumbnails = null;
		mListener = null;
		System.gc();
	}

	/**
	 * if keysOnly is set to true, the fragment will show only key images
	 */
	public void setKeysOnly(boolean pKeysOnly)
	{
		Log.e(TAG, "setKeysOnly");
		keysOnly = pKeysOnly;

	}

	public void gotoSeries(String pSeriesKey)
	{
		Log.e(TAG, "goToSeries");
		seriesKey = pSeriesKey;
	}

	public void updateToolSelection(int pDrawableID)
	{
		Log.e(TAG, "updateToolSelection");
		mDrawableId = pDrawableID;
	}

	public void setSeries(List<Series> pSeries)
	{
		Log.e(TAG, "setSeries");
		listSeries = pSeries;
	}

	public void hideDrawingTools(Boolean hide)
	{
		Log.e(TAG, "hideDrawingTools");
		hideDrawingtools = hide;
	}

	public void setTestQuestion(boolean istestquestion)
	{
		Log.e(TAG, "setTestQuestion");
		isTestQuestion = istestquestion;
	}

	public boolean isTestQuestion()
	{
		Log.e(TAG, "isTestQuestion");
		return isTestQuestion;
	}

	public void updateNavigator()
	{
		Log.e(TAG, "updateNavigator");

		//updates the series navigator (series progress bar) and updates series index tracking		
		if (listSeries == null)
		{
			// With no series list, the whole fragment view is hidden.
			getView().setVisibility(View.GONE);
			return;
		}
		if (listSeries.size() > 1)
		{
			// The progress bar's position is a 1-based series position; for 3 series the max is 3
			// and the position runs from 1 to 3.
			pbar.setMax(listSeries.size());
			pbar.setVisibility(View.VISIBLE);
			Common.setButtonVisibility(iNextSeries, View.VISIBLE);
			Common.setButtonVisibility(iPrevSeries, View.VISIBLE);
		} else
		{
			pbar.setMax(1);
			pbar.setVisibility(View.GONE);
			Common.setButtonVisibility(iNextSeries, View.GONE);
			Common.setButtonVisibility(iPrevSeries, View.GONE);
		}
		if (seriesKey != null)
		{
			// getIndexBySeriesKey already returns a 1-based position, or 1 when no key matches.
			pbar.setProgress(getIndexBySeriesKey(seriesKey));
		} else
		{
			pbar.setProgress(1);
		}
		// Drawing tools are shown only for test questions that are not marked to hide them; the
		// tool set by updateToolSelection is then applied.
		if (isTestQuestion)
		{
			tglKeyImage.setVisibility(hideDrawingtools ? View.GONE : View.VISIBLE);
			spnToolSelector.setVisibility(hideDrawingtools ? View.GONE : View.VISIBLE);
			updateTouchListener(mDrawableId);
		}
		updateSeries();
	}

	public void updateSeries()
	{
		Log.e(TAG, "updateSeries");
		//updates the entire contents of the image-existing contents of the fragment containing the view		
		//updates to the current series
		try
		{
			// Converts the 1-based position to a list index, so position 2 reads
			// listSeries.get(1); a null list or position 0 ends here with nothing changed.
			iSeries = listSeries.get(pbar.getProgress() - 1);
		} catch (NullPointerException | IndexOutOfBoundsException e)
		{
			return;
		}
		if (iSeries == null)
		{
			return;
		}
		if (keysOnly)
		{
			// In key-only mode the series is reloaded from the database by its key, with the flag
			// set to true.
			iSeries = radiant.getmDb().getSeriesByKey(iSeries.get_key(), true);
		}
		getImageView().setImageBitmap(null);
		forceAutoscale = true;
		// Setting the same progress value raises no change event, so at 0 the image is loaded
		// directly; otherwise the reset to 0 loads it through onProgressChanged.
		if (sbar.getProgress() == 0)
		{
			updateImage();
		} else
		{
			sbar.setProgress(0);
		}
		if (iSeries.get_images() != null && iSeries.get_images().size() > 1)
		{
			// The max is the image count minus one so that the position is a 0-based index; 5
			// images give a range of 0 to 4.
			sbar.setMax(iSeries.get_images().size() - 1);
			sbar.setVisibility(View.VISIBLE);
			Common.setButtonVisibility(iNextImage, View.VISIBLE);
			Common.setButtonVisibility(iPrevImage, View.VISIBLE);
			play.setVisibility(View.VISIBLE);
		} else
		{
			sbar.setMax(0);
			sbar.setVisibility(View.GONE);
			Common.setButtonVisibility(iNextImage, View.GONE);
			Common.setButtonVisibility(iPrevImage, View.GONE);
			play.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(iSeries.get_description()))
		{
			txtSeriesDescription.setText(null);
			txtSeriesDescription.setVisibility(View.GONE);
		} else
		{
			// Wraps the whole description in "##" tokens so that the italic span covers all of it.
			txtSeriesDescription.setText(TextFormatting.setSpanBetweenTokens("##" + iSeries.get_description() + "##", "##", new StyleSpan(Typeface.ITALIC)));
			txtSeriesDescription.setVisibility(View.VISIBLE);
		}
		mListener.fragmentCallback("CurrentSeries", iSeries.get_key());
	}

	public void updateImage()
	{
		Log.e(TAG, "updateImage");
		//this method only updates the current image-exisiting contents of the fragment containing the view
		//but doesn't update any other components
		//called directly if image is only changed via seekBar scrolling
		//also called from updateSeries
		if (width + height == 0 || iSeries == null || iSeries.get_images() == null || iSeries.get_images().size() == 0)
		{
			return;
		}
		// Disabling around setChecked stops the key-image listener from writing the stored value
		// back to the database.
		tglKeyImage.setEnabled(false);
		// A null key-image flag is shown as unchecked.
		tglKeyImage.setChecked(iSeries.getImage(sbar.getProgress()).get_keyImage() != null ? iSeries.getImage(sbar.getProgress()).get_keyImage() : false);
		tglKeyImage.setEnabled(true);
		String filePath = iSeries.getImage(sbar.getProgress()).get_folder() + "/" + iSeries.getImage(sbar.getProgress()).get_file();
		if (filePath != null)
		{
			// The larger view side is the decode limit for the bitmap's smaller side.
			DecodeBitmap(new File(filePath), Math.max(height, width), getImageView(), forceAutoscale);
		}
		forceAutoscale = false;
	}

	@Override
	public void onClick(View v)
	{
		Log.e(TAG, "onClick");
		switch (v.getId())
		{
			case R.id.imgbtnReset:
				// Passes the last applied size stored in the view tag with force set, which refits
				// the current image to the view.
				autoscaleImage((Point) getImageView().getTag(), true);
				break;
			case R.id.imgbtnNext:
				// Wraps around: with 3 series, position 3 goes to 1.
				pbar.setProgress(pbar.getProgress() == pbar.getMax() ? 1 : pbar.getProgress() + 1);
				updateSeries();
				updateImage();
				break;
			case R.id.imgbtnPrev:
				// Wraps around: position 1 goes to the max.
				pbar.setProgress(pbar.getProgress() == 1 ? pbar.getMax() : pbar.getProgress() - 1);
				updateSeries();
				updateImage();
				break;
			case R.id.imgbtnRevert:
				// Clears the drawing and switches back to pan/zoom.
				canvas.setmClear(true);
				canvas.invalidate();
				updateTouchListener(R.drawable.movezoom);
				break;
			default:
				Log.e(TAG, "default onClick");
				break;
			case R.id.imgbtnSeekPrev:
				// ProgressBar clamps the value to 0 to max; a real change fires onProgressChanged,
				// which loads the image.
				sbar.setProgress(sbar.getProgress() - 1);
				break;
			case R.id.imgbtnSeekNext:
				sbar.setProgress(sbar.getProgress() + 1);
				break;

		}
	}

	public ImageView getImageView()
	{
		if (imgView == null)
		{
			imgView = (ImageView) getView().findViewById(R.id.imgImage);
		}
		return imgView;
	}

	public void updateNavButtons(int currseriesimagessize, int filteredSeriesSize)
	{
		Log.e(TAG, "updateNavButtons");
		if (currseriesimagessize > 1)
		{
			Common.setButtonVisibility(iPrevImage, View.VISIBLE);
			Common.setButtonVisibility(iNextImage, View.VISIBLE);
			sbar.setVisibility(View.VISIBLE);
		} else
		{
			// Uses INVISIBLE, which keeps layout space, whereas updateSeries hides the same
			// controls with GONE.
			Common.setButtonVisibility(iPrevImage, View.INVISIBLE);
			Common.setButtonVisibility(iNextImage, View.INVISIBLE);
			sbar.setVisibility(View.INVISIBLE);
		}
		if (filteredSeriesSize > 1)
		{
			Common.setButtonVisibility(iNextSeries, View.VISIBLE);
			Common.setButtonVisibility(iPrevSeries, View.VISIBLE);
		} else
		{
			Common.setButtonVisibility(iNextSeries, View.INVISIBLE);
			Common.setButtonVisibility(iPrevSeries, View.INVISIBLE);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		Log.e(TAG, "onProgressChanges");
		// Every change reloads the image, whether it comes from a drag, a button, updateSeries or
		// the cine task.
		updateImage();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	public void autoscaleImage(Point currDimensions, boolean forceAutoscale)
	{
		Log.e(TAG, "autoscaleImage");
		//autoscales the image based on the size of the last-loaded image and the available size in the view
		Point prevDimensions = (Point) getImageView().getTag();
		if (prevDimensions == null)
		{
			prevDimensions = new Point(0, 0);
		}
		if (currDimensions != null)
		{
			System.out.println("autoscale decision; force: " + forceAutoscale + "; prev dim: " + prevDimensions.x + "x" + prevDimensions.y + "; new dim: " + currDimensions.x + "x" + currDimensions.y);
			// Refits only when forced or when the new bitmap's size differs, so pan and zoom
			// survive scrolling through same-sized images.
			if (forceAutoscale || prevDimensions.x != currDimensions.x || prevDimensions.y != currDimensions.y)
			{
				Matrix m = Common.currentMatrix;
				RectF drawableRect = new RectF(0, 0, currDimensions.x, currDimensions.y);
				RectF viewRect = new RectF(0, 0, getImageView().getWidth(), getImageView().getHeight());
				// CENTER keeps the aspect ratio and centres the image: a 512x512 bitmap in a
				// 1080x1920 view scales by 1080/512 ≈ 2.11 and is shifted down by (1920-1080)/2 =
				// 420.
				m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
				getImageView().setImageMatrix(m);
				getImageView().setTag(new Point(currDimensions.x, currDimensions.y));
			}
		}
	}

	public Bitmap DecodeBitmap(File f, int IMAGE_MAX_SIZE, ImageView imageView, boolean forceAutoscale)
	{
		Log.e(TAG, "DecodeBitmap");
		//decodes the bitmap at an appropriate scale
		Bitmap bitmap = null;
		// A limit below 1 returns null with no decode.
		if (IMAGE_MAX_SIZE < 1)
		{
			return bitmap;
		}

		//decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only pass fills outWidth and outHeight without allocating pixels.
		o.inJustDecodeBounds = true;
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(f.getPath(), o);

		int iteration = 1;
		int scale = 1;
		
		//the number of attempts is capped so the loop always ends
		while (iteration < 7 && (Math.min(o.outHeight, o.outWidth) > IMAGE_MAX_SIZE))
		{
			// Rounds log2(larger side / limit) and raises 2 to it, with at least 2. For 4096x3072
			// and a limit of 1080: log2(3.79) ≈ 1.92 rounds to 2, giving a factor of 4. The next
			// bounds pass reports 1024x768, and since 768 ≤ 1080 the loop stops.
			int factor = Math.max((int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5))), 2);
			scale *= factor;
			System.out.println("Trying scale = " + scale + "; " + o.outHeight + " x " + o.outWidth + "; " + IMAGE_MAX_SIZE);
			o.inSampleSize = scale;
			BitmapFactory.decodeFile(f.getPath(), o);
			iteration++;
		}

		//decode with inSampleSize
		o.inJustDecodeBounds = false;
		// The real decode keeps the inSampleSize found above.
		bitmap = BitmapFactory.decodeFile(f.getPath(), o);

		try
		{
			// If the decode returned null, this throws; the exception is caught, the view keeps
			// its previous bitmap, and null is returned.
			autoscaleImage(new Point(bitmap.getWidth(), bitmap.getHeight()), forceAutoscale);
			imageView.setImageBitmap(bitmap);
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void onLongPressListener()
	{
	}

	public static Thumbnails getThumbnails()
	{
		return mThumbnails;
	}

	public static void setThumbnails(Thumbnails pThumbs)
	{
		mThumbnails = pThumbs;
	}

	public interface FragmentCallbackListener
	{
		public void fragmentCallback(String key, String value);
	}

	/**
	 * Decodes every image of one series into square thumbnails on a worker thread;
	 * setCreateThumbnailsListener must be called before execute, because onPostExecute calls the
	 * listener.
	 */
	public static class DecodeThumbnailsInBackground extends AsyncTask<Void, Void, Thumbnails>
	{
		int THUMBNAIL_SIZE;
		Context context;
		OnCreateThumbnailsListener mListener;
		Series series;
		// This task's own dialog: onDestroyView clears the shared field while the task may still run.
		ProgressDialog dialog;

		public DecodeThumbnailsInBackground(int pHeight, Series pSeries, Context c)
		{
			super();
			// The given height is used as both sides of each thumbnail.
			this.THUMBNAIL_SIZE = pHeight;
			this.context = c;
			series = pSeries;
		}

		public void setCreateThumbnailsListener(OnCreateThumbnailsListener listener)
		{
			mListener = listener;
		}

		@Override
		protected Thumbnails doInBackground(Void... aVoid)
		{
			
			Thumbnails results = new Thumbnails(series.get_key());
			Iterator<SeriesImage> itr = series.get_images().iterator();
			ThumbnailInfo info;
			while (itr.hasNext())
			{
				// Advances the dialog one step per image, against the max that onPreExecute set to
				// the image count.
				dialog.setProgress(dialog.getProgress() + 1);
				info = itr.next().toThumbnailInfo();
				Bitmap thumb = BitmapFactory.decodeFile(info.get_folder() + "/" + info.get_file());
				// ThumbnailUtils scales and centre-crops to a square of THUMBNAIL_SIZE.
				thumb = ThumbnailUtils.extractThumbnail(thumb, THUMBNAIL_SIZE, THUMBNAIL_SIZE);				
				info.set_thumbnail(thumb);
				results.addThumbnail(info);
			}

			return results;
		}

		@Override
		protected void onPostExecute(Thumbnails pThumbs)
		{
			mListener.onCreateThumbnailsListener(pThumbs);
			dialog.dismiss();
			// The context is dropped once the result is delivered.
			context = null;
		}

		@Override
		protected void onPreExecute()
		{
			System.out.println("run: onPreExecute");
			// The dialog is kept in this task's field as well as the shared static one.
			dialog = mProgressDialog = new ProgressDialog(this.context);
			mProgressDialog.setIconAttribute(android.R.attr.alertDialogIcon);
			mProgressDialog.setTitle("Creating thumbnails...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(series.get_images().size());
			mProgressDialog.show();
		}

		public interface OnCreateThumbnailsListener
		{
			public void onCreateThumbnailsListener(Thumbnails pThumbs);
		}
	}

	public void updateTouchListener(int pDrawableId)
	{
		Log.e(TAG, "updateTouchListener");
		// Pan/zoom restores matrix scaling and a fresh TouchListener and hides the canvas. The
		// shape tools show the canvas and select a shape. Arrow and laser leave the revert button
		// as it was, and any other id, such as an unset mDrawableId of 0, changes nothing.
		switch (pDrawableId)
		{
			case R.drawable.movezoom:
				getImageView().setScaleType(ImageView.ScaleType.MATRIX);
				getImageView().setOnTouchListener(new TouchListener());
				canvas.setVisibility(View.GONE);
				Common.setButtonVisibility(iRevert, View.INVISIBLE);
				break;
			case R.drawable.freeform:
				canvas.setVisibility(View.VISIBLE);
				canvas.setselectedTool(PaintView.SHAPES.FREEHAND);
				Common.setButtonVisibility(iRevert, hideDrawingtools ? View.INVISIBLE : View.VISIBLE);
				break;
			case R.drawable.straight:
				canvas.setVisibility(View.VISIBLE);
				canvas.setselectedTool(PaintView.SHAPES.STRAIGHT);
				Common.setButtonVisibility(iRevert, hideDrawingtools ? View.INVISIBLE : View.VISIBLE);
				break;
			case R.drawable.circle:
				canvas.setVisibility(View.VISIBLE);
				canvas.setselectedTool(PaintView.SHAPES.CIRCLE);
				Common.setButtonVisibility(iRevert, hideDrawingtools ? View.INVISIBLE : View.VISIBLE);
				break;
			case R.drawable.square:
				canvas.setVisibility(View.VISIBLE);
				canvas.setselectedTool(PaintView.SHAPES.SQUARE);
				Common.setButtonVisibility(iRevert, hideDrawingtools ? View.INVISIBLE : View.VISIBLE);
				break;
			case R.drawable.bullseye:
				canvas.setVisibility(View.VISIBLE);
				canvas.setselectedTool(PaintView.SHAPES.BULLSEYE);
				Common.setButtonVisibility(iRevert, hideDrawingtools ? View.INVISIBLE : View.VISIBLE);
				break;
			case R.drawable.arrow:
				canvas.setVisibility(View.VISIBLE);
				canvas.setselectedTool(PaintView.SHAPES.ARROW);
				break;
			case R.drawable.red_dot:
				canvas.setVisibility(View.VISIBLE);
				canvas.setselectedTool(PaintView.SHAPES.REDDOT);
				break;
			default:
				break;
		}
	}

	public void updateImageInfoEdits(Constants.IMAGEEDITABLE pField)
	{
		Log.e(TAG, "updateimageInfoEdits");
		// Saves the given field for the image at the current seek bar position.
		radiant.getmDb().updateEditableImageInfo(iSeries.getImage(sbar.getProgress()), iSeries.get_key(), pField);
	}

	public int getIndexBySeriesKey(String pKey)
	{
		Log.e(TAG, "getIndexBySeriesKey");
		// Matches keys case-insensitively and returns a 1-based position: a match at index 2 gives
		// 3, and no match gives 1.
		for (Series s : listSeries)
		{
			if (s.get_key().equalsIgnoreCase(pKey))
			{
				return listSeries.indexOf(s) + 1;
			}
		}
		return 1;
	}

	private class CinePlayTask extends AsyncTask
	{

		/**
		 * Counts how many times playback has wrapped back to the first image.
		 */
		int timesthrough = 0;

		@Override
		protected Object doInBackground(Object... params)
		{
			System.out.println("doInBackground");
			long start;
			// The integer division spreads one full pass over about 3.3 s: with a max of 10, each
			// step lasts 333 ms. The play button is shown only when there is more than one image.
			long interval = Math.round(3333 / sbar.getMax());
			while (playCine)
			{
				if (timesthrough >= 3)
				{
					break;
				}
				start = System.currentTimeMillis();

				try
				{
					// At the last image the position wraps to 0 and one pass is counted.
					if (sbar.getProgress() == sbar.getMax())
					{
						sbar.setProgress(0);
						timesthrough += 1;
					} else
					{
						sbar.setProgress(sbar.getProgress() + 1);
					}
					// Busy-waits until this step's interval has elapsed.
					while (System.currentTimeMillis() < start + interval)
					{
					}
					// Playback stops after the third wrap.
					if (timesthrough == 3)
					{
						playCine = false;
					}
				} catch (NullPointerException e)
				{
					// A null view, for example after onDestroyView, ends playback.
					playCine = false;
					cancel(true);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			System.out.println("onPostExecute");
			try
			{
				// Unchecking the button runs its listener, which also clears playCine.
				play.setChecked(false);
			} catch (NullPointerException e)
			{
				cancel(true);
			}
		}
	}

}
