package com.lorvetia.radiant.android.Fragments;

/**
 * Context menu for an image series. Only its callback is in use: MainBrowseActivity implements
 * OnContextMenuItemSelectedListener, and nothing shows this dialog yet.
 */
public class ImageContextMenuFragment extends RADIANTDialogFragment
{
	public interface OnContextMenuItemSelectedListener
	{
		public void onContextMenuItemSelectedListener(int item);
	}
}
