/*
 * Shows teaching files as list rows and filters them with a JSON-encoded ContentFilter. getCount,
 * getItem and getView read merged, the list currently shown, while filtering always builds a new
 * list from origList and publishResults swaps it into merged. Each row's buttons carry the file's
 * key as their tag, and the click handlers look the file up in merged by that key when clicked. A
 * download fetches the content through CloudSync, writes it to the database and in-memory
 * inventory, then puts a fresh adapter built from that inventory on the ListView. A discard either
 * consumes shared content or opens a delete dialog.
 */
package com.lorvetia.radiant.android.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Fragments.ContentDeleteFragment;
import com.lorvetia.radiant.android.Fragments.ContentShareFragment;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.android.RADIANT;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.ContentFilter;
import com.lorvetia.radiant.shared.RADIANTBase;
import com.lorvetia.radiant.shared.TeachingFile;

import java.util.ArrayList;
import java.util.List;

public class AdapterTeachingFile extends ArrayAdapter<TeachingFile> implements Filterable {
    Context context;
    int layoutResourceId;
    /**
     * Unfiltered list from the constructor; every filter pass starts from it and resetData
     * restores it.
     */
    List<TeachingFile> origList;
    /**
     * Starts as the same list object as origList, so a removal made before any filter runs also
     * removes the item from origList. After a non-empty filter it is a separate list, and origList
     * keeps removed items.
     */
    List<TeachingFile> merged;
    AdapterTeachingFile adapter;
    RADIANT radiant;
    /**
     * Created on first call to getFilter and reused after that.
     */
    Filter filter;

    public AdapterTeachingFile(List<TeachingFile> list, int layoutResourceId, Context context) {
        super(context, layoutResourceId, list);
        this.merged = list;
        this.origList = list;
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        // The application object must be a RADIANT or this cast throws.
        this.radiant = ((RADIANT) context.getApplicationContext());
    }

    /**
     * Overridden with getItem to read merged instead of the base class storage, so filter results
     * are what the list shows.
     */
    @Override
    public int getCount() {
        return merged.size();
    }

    @Override
    public TeachingFile getItem(int position) {
        return merged.get(position);
    }

    /**
     * The id comes from the item's hashCode, so two items with equal hashes share an id.
     */
    @Override
    public long getItemId(int position) {
        return merged.get(position).hashCode();
    }

    /**
     * Linear scan with a case-insensitive key match; the first match wins, and null is returned
     * when nothing matches.
     */
    public TeachingFile getItemByKey(String key) {
        for (TeachingFile tf : merged) {
            if (tf.get_key().equalsIgnoreCase(key)) return tf;
        }
        return null;
    }

    public void resetData() {
        this.merged = origList;
        notifyDataSetChanged();
    }

    /**
     * AllFilter reads origList and writes merged through publishResults.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new AllFilter();
        }
        return filter;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        TFHolder holder;

        // Listeners are attached only when a row is inflated. They read the key from the button
        // tag at click time, so a recycled row acts on whichever file was last bound to it.
        if (row == null) {
            // The context must be a FragmentActivity; it supplies the inflater and the fragment
            // manager.
            LayoutInflater inflater = ((FragmentActivity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new TFHolder();
            holder.btnDownload = (Button) row.findViewById(R.id.btnDownload);
            holder.btnUpload = (Button) row.findViewById(R.id.btnUpload);
            holder.btnContentLocation = (Button) row.findViewById(R.id.btnContentLocation);
            holder.btnShare = (Button) row.findViewById(R.id.btnShare);
            holder.btnDiscard = (Button) row.findViewById(R.id.btnDiscard);
            holder.imgSharedWithMe = (ImageView) row.findViewById(R.id.imgSharedWithMe);
            holder.txtShareIntro = (TextView) row.findViewById(R.id.txtShareIntro);
            holder.txtShareMessage = (TextView) row.findViewById(R.id.txtSharedMessage);

            holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dims the tapped button to 20% opacity; nothing in this handler restores it.
                    v.setAlpha(.2f);
                    TeachingFile tf = getItemByKey((String) v.getTag());

                    CloudSyncPackage fetchPackage = new CloudSyncPackage();
                    // The request holds one base object keyed by the tapped file's key and typed
                    // as a teaching file.
                    fetchPackage.getDeviceInventory().addBaseObject(new RADIANTBase((String) v.getTag(), Constants.CONTENT_TYPE.toInteger(Constants.CONTENT_TYPE.TEACHINGFILE), false));

                    CloudSync.FetchContentByKeys fetchContent = new CloudSync.FetchContentByKeys(fetchPackage, tf.is_sharedWithMe());
                    fetchContent.setFetchContentByKeysListener(new CloudSync.FetchContentByKeys.OnFetchContentByKeysListener() {
                        @Override
                        public void onFetchContentByKeysListener(CloudSyncPackage results) {
                            // Order matters: the cloud results go to the database first, then into
                            // the in-memory inventory, and only then is the list rebuilt from that
                            // inventory. The parent must be a ListView.
                            radiant.getmDb().processInventoryUpdateFromCloud(results);
                            radiant.reflectLocalInventoryChange();
                            ((ListView) parent).setAdapter(new AdapterTeachingFile(radiant.getmCurrentInventory().getTeachingFiles(), R.layout.dashboard_row, context));
                        }
                    });
                    // Runs asynchronously; the list changes only in the callback above.
                    fetchContent.execute();

                    if (tf.is_sharedWithMe()) {
                        // The item leaves the list only when the consume task returns true. The
                        // fetch, queued first, has then already rebuilt the list from the
                        // inventory, which keeps the downloaded item, so only a list that this
                        // adapter still shows loses it.
                        new CloudSync.ConsumeSharedContent(tf.get_sharer(), tf.get_key()) {
                            @Override
                            protected void onPostExecute(Boolean consumed) {
                                if (consumed && ((ListView) parent).getAdapter() == AdapterTeachingFile.this) {
                                    merged.remove(tf);
                                    notifyDataSetChanged();
                                }
                            }
                        }.execute();
                    }
                }
            });

            holder.btnUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            holder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any fragment already tagged "dialog" is removed in the same transaction, so
                    // at most one share or delete dialog is shown. Adding the transaction to the
                    // back stack lets Back dismiss it.
                    FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    ContentShareFragment fragment = ContentShareFragment.newInstance(0, Constants.CONTENT_TYPE.TEACHINGFILE, (String) v.getTag());
                    fragment.show(ft, "dialog");
                }
            });

            holder.btnDiscard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeachingFile tf = getItemByKey((String) v.getTag());
                    // A shared file is consumed rather than deleted, with no confirmation. It
                    // leaves merged only after the task reports success.
                    if (tf.is_sharedWithMe()) {
                        new CloudSync.ConsumeSharedContent(tf.get_sharer(), tf.get_key()) {
                            @Override
                            protected void onPostExecute(Boolean consumed) {
                                if (consumed) {
                                    merged.remove(tf);
                                    notifyDataSetChanged();
                                }
                            }
                        }.execute();
                    } else {
                        FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                        Fragment prev = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        // The dialog also receives the row title, read from txtRowTitle in the
                        // button's direct parent view, so the layout must keep the button and the
                        // title under the same parent.
                        ContentDeleteFragment fragment = ContentDeleteFragment.newInstance(0, Constants.CONTENT_TYPE.TEACHINGFILE, (String) v.getTag(), ((TextView) ((View) v.getParent()).findViewById(R.id.txtRowTitle)).getText().toString());
                        fragment.show(ft, "dialog");
                        ((ListView)parent).setAdapter(new AdapterTeachingFile(radiant.getmCurrentInventory().getTeachingFiles(), R.layout.dashboard_row, context));
                    }
                }
            });

            holder.txtTitle = (TextView) row.findViewById(R.id.txtRowTitle);
            // The description view is hidden once per inflated row and is never filled in here.
            View txtDescription = row.findViewById(R.id.txtRowDescription);
            txtDescription.setVisibility(View.GONE);

            // Stores the holder on the row, so recycled rows skip the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (TFHolder) row.getTag();
        }

        // Binding runs for new and recycled rows alike. Each branch below sets every view it
        // touches, so a recycled row keeps no state from its previous file.
        TeachingFile tf = merged.get(position);
        holder.btnDownload.setTag(tf.get_key());
        holder.btnUpload.setTag(tf.get_key());
        holder.btnDiscard.setTag(tf.get_key());
        holder.btnShare.setTag(tf.get_key());
        // Share is visible only when the file allows sharing and the current user's subscription
        // is VALID.
        holder.btnShare.setVisibility(tf.get_canShare() && radiant.getmCurrentUser().getSubscription_status() == Constants.SUBSCRIPTION_STATUS.VALID ? View.VISIBLE : View.GONE);

        //If the file is both in the cloud and local
        if (tf.get_cloud() && tf.get_local()) {
            // Files in both places need neither transfer. Example: cloud true and local false
            // gives the cloud icon with Download showing; cloud false and local true, while
            // online, gives Upload showing.
            holder.btnContentLocation.setBackgroundResource(R.drawable.cloud_local);
            holder.btnDownload.setVisibility(View.GONE);
            holder.btnUpload.setVisibility(View.GONE);

        } else if (tf.get_cloud()) {
            holder.btnContentLocation.setBackgroundResource(R.drawable.collections_cloud);
            holder.btnDownload.setVisibility(View.VISIBLE);
            holder.btnUpload.setVisibility(View.GONE);

            //If the file is local only
        } else {
            // This branch also takes files that are in neither place; offline, both transfer
            // buttons stay hidden.
            holder.btnContentLocation.setBackgroundResource(R.drawable.collections_collection);
            if (radiant.ismInternetConnection()) {
                holder.btnUpload.setVisibility(View.VISIBLE);
                holder.btnDownload.setVisibility(View.GONE);

            } else {
                holder.btnDownload.setVisibility(View.GONE);
                holder.btnUpload.setVisibility(View.GONE);
            }
        }
        holder.txtTitle.setText(tf.get_title());

        //If the file was shared with the user
        if (tf.is_sharedWithMe()) {
            holder.imgSharedWithMe.setVisibility(View.VISIBLE);
            holder.txtShareIntro.setVisibility(View.VISIBLE);
            holder.txtShareMessage.setVisibility(View.VISIBLE);
            // Shared files show the share intro and message in place of the location icon.
            holder.btnContentLocation.setVisibility(View.GONE);
            // An empty or null message clears the text. Otherwise it is wrapped in double quotes,
            // so Read this becomes "Read this".
            holder.txtShareMessage.setText(TextUtils.isEmpty(tf.get_message()) ? null : '"' + tf.get_message() + '"');
            holder.txtShareIntro.setText(tf.get_sharer() + " shared this with you on " + tf.get_dateShared());
            //Default case
        } else {
            holder.imgSharedWithMe.setVisibility(View.GONE);
            holder.txtShareIntro.setVisibility(View.GONE);
            holder.txtShareMessage.setVisibility(View.GONE);
            holder.btnContentLocation.setVisibility(View.VISIBLE);
            holder.txtShareMessage.setText(null);
            holder.txtShareIntro.setText(null);
        }

        return row;
    }

    /**
     * Caches a row's child views so binding does not look them up again.
     */
    static class TFHolder {
        Button btnDownload;
        Button btnUpload;
        Button btnContentLocation;
        Button btnShare;
        Button btnDiscard;
        TextView txtTitle;
        TextView txtShareIntro;
        TextView txtShareMessage;
        ImageView imgSharedWithMe;
    }

    /**
     * Filtering on a worker thread builds a new list, and publishResults swaps it into merged on
     * the UI thread.
     */
    private class AllFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty constraint returns merged as it is, so it does not undo an earlier
            // filter; resetData does that.
            if ((constraint != null && constraint.length() != 0)) {
                Gson gson = new Gson();
                // A non-empty constraint must be a JSON-serialized ContentFilter, which Gson
                // parses.
                ContentFilter cf = gson.fromJson(constraint.toString(), ContentFilter.class);
                List<TeachingFile> nList;
                // Filtering restarts from the full list, so each constraint is applied to every
                // item rather than to the previous result. merged, which the list reads, is
                // replaced only in publishResults on the UI thread.
                nList = new ArrayList<>();
                for (TeachingFile item : origList) {
                    // Location 0 keeps cloud-only files. Location 1 keeps every local file,
                    // including those also in the cloud. Location 2 keeps all files. Any other
                    // value matches nothing and yields an empty list.
                    switch (cf.get_location()) {
                        case 0:
                            if (item.get_cloud() && !item.get_local()) {
                                if (divFilter(item, cf) && textFilter(item, cf)) {
                                    // The contains check uses equals, so an item listed twice in
                                    // origList shows up once.
                                    if (!nList.contains(item)) {
                                        nList.add(item);
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (item.get_local()) {
                                // With newContentOnly set, an item whose lastViewed is non-empty
                                // is skipped. An item whose lastViewed is null or empty is kept.
                                if (!(cf.get_newContentOnly() && (item.get_lastViewed() != null && !item.get_lastViewed().isEmpty()))) {
                                    if (divFilter(item, cf) && textFilter(item, cf)) {
                                        if (!nList.contains(item))
                                            nList.add(item);

                                    }
                                }
                            }
                            break;
                        case 2:
                            if (divFilter(item, cf) && textFilter(item, cf)) {
                                if (!nList.contains(item))
                                    nList.add(item);
                            }
                            break;
                    }
                }
                results.values = nList;
                results.count = nList.size();

            } else {
                results.values = merged;
                results.count = merged.size();
            }
            return results;
        }

        /**
         * Returns true when the filter names no divisions. Otherwise it returns true only if some
         * filter division equals some item division, and the labeled break stops at the first
         * match. Example: filter [2, 5] and item [5] give true, while item [3] or an empty item
         * list gives false.
         */
        protected boolean divFilter(TeachingFile item, ContentFilter cf) {
            boolean result = true;
            if (cf.get_divisions() == null || cf.get_divisions().size() == 0)
                return result;
            else {
                result = false;
                outer:
                for (Integer div : cf.get_divisions()) {
                    for (Integer itemDiv : item.get_divisions()) {
                        if (itemDiv.equals(div)) {
                            result =  true;
                            break outer;
                        }
                        else
                            result = false;
                    }
                }
            }
            return result;
        }

        /**
         * Returns true when the filter has no text. Otherwise it does a case-insensitive substring
         * match, first on the title and then on each keyword. Example: text Knee matches the title
         * knee mri. A non-matching title with null keywords gives false.
         */
        protected boolean textFilter(TeachingFile item, ContentFilter cf) {
            boolean result = true;
            if (cf.get_text() == null || cf.get_text().length() == 0)
                return result;
            else {
                if (item.get_title() != null && item.get_title().toLowerCase().contains(cf.get_text().toLowerCase()))
                    result = true;
                else {
                    if (item.get_keywords() != null) {
                        result = false;
                        outer2:
                        for (String s : item.get_keywords()) {
                            if (s.toLowerCase().contains(cf.get_text().toLowerCase())) {
                                result = true;
                                break outer2;
                            }
                            else {
                                result = false;
                            }
                        }
                    }
                    else
                        result = false;
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty result shows an empty list. Only a failed filter (no values) does not
            // replace merged, and then only the data-set invalidation is sent.
            if (results.values == null) {
                notifyDataSetInvalidated();
            } else {
                // The cast holds because performFiltering only ever stores a List of TeachingFile
                // in values.
                merged = (List<TeachingFile>) results.values;
                notifyDataSetChanged();
            }
        }
    }

}
