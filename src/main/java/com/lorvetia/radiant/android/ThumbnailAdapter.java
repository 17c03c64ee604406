/*
 * Shows each ThumbnailInfo as a list row with its bitmap, folder and file name, plus two buttons
 * that move that item to the start or the end of the list. Rows are recycled through a ThumbHolder
 * kept in the view's tag. Button clicks change the adapter's list and call notifyDataSetChanged,
 * which redraws the rows.
 */
package com.lorvetia.radiant.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetia.radiant.shared.ThumbnailInfo;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends ArrayAdapter<ThumbnailInfo> {
       int layoutResourceId;
       Context context;
       /**
        * Holds the same list passed to the ArrayAdapter constructor, which uses it as its backing
        * list, so remove and insert through the adapter change what data.get(position) returns.
        */
       List<ThumbnailInfo> data = new ArrayList<ThumbnailInfo>();
       /**
        * Self-reference used by the click listeners to reach getItem, remove and insert.
        */
       ThumbnailAdapter adapter;

       public ThumbnailAdapter(Context context, int layoutResourceId, List<ThumbnailInfo> data) {
              super(context, layoutResourceId, data);
              this.layoutResourceId = layoutResourceId;
              this.context = context;
              this.data = data;
              adapter = this;
       }

       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
              View row = convertView;
              ThumbHolder holder = null;

              if(row == null)
              {
                     // context must be an Activity, or this cast throws.
                     LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                     row = inflater.inflate(layoutResourceId, parent, false);
                    
                     holder = new ThumbHolder();
                     holder.imgIcon = (ImageView)row.findViewById(R.id.imgThumbnail);
                     holder.txtPath = (TextView)row.findViewById(R.id.image_path);
                     holder.txtFileName = (TextView)row.findViewById(R.id.fileName);

                     row.setTag(holder);
              }
              else
              {
                     holder = (ThumbHolder)row.getTag();
              }
              
              // The buttons are looked up and given new listeners on every call, so a recycled row
              // always acts on the position it now shows.
              ImageButton btnToTop = (ImageButton) row.findViewById(R.id.imgbtnToTop);
              ImageButton btnToBottom = (ImageButton) row.findViewById(R.id.imgbtnToBottom);
              
              final Integer itemPosition = position;
              
              btnToTop.setOnClickListener(new View.OnClickListener() {

                     @Override
                     public void onClick(View v) {
                           // For position 3, the item is removed and reinserted at 0, and the
                           // items formerly at 0 to 2 shift to 1 to 3.
                           ThumbnailInfo ti = adapter.getItem(itemPosition);
                           adapter.remove(ti);
                           adapter.insert(ti, 0);
                           
                           adapter.notifyDataSetChanged();
                     }
              });
              
              btnToBottom.setOnClickListener(new View.OnClickListener() {
           
                     @Override
                     public void onClick(View v) {
                           ThumbnailInfo ti = adapter.getItem(itemPosition);
                           adapter.remove(ti);
                           // After remove the count has dropped by one, so inserting at getCount()
                           // appends. With 5 items it becomes 4, and the item goes to index 4, the
                           // last.
                           adapter.insert(ti, adapter.getCount());
                           
                           adapter.notifyDataSetChanged();
                     }
              });
             
              ThumbnailInfo thumbnailInfo = data.get(position);
              holder.imgIcon.setImageBitmap(thumbnailInfo.get_thumbnail());
              holder.txtPath.setText(thumbnailInfo.get_folder());
              holder.txtFileName.setText(thumbnailInfo.get_file());

              return row;
       }

       /**
        * Caches the row's child views so recycled rows skip findViewById for them.
        */
       static class ThumbHolder
       {
              ImageView imgIcon;
              TextView txtPath;
              TextView txtFileName;
              
       }
}
