/*
 * Backs the dashboard list of tests. Each row shows a test's title and where it lives (cloud,
 * device or both), or who shared it with the user, with buttons to download, share or discard it.
 * The adapter keeps two list references: origList for the full set given at construction, and
 * merged for what the list shows. AllFilter builds a new merged from origList, and resetData
 * points merged back at origList. Download and discard run CloudSync tasks, then either rebuild
 * the ListView's adapter from the application's current inventory or remove the item from merged.
 * The context must be a FragmentActivity whose application object is RADIANT.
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
import com.lorvetia.radiant.shared.Test;

import java.util.ArrayList;
import java.util.List;

public class AdapterTest extends ArrayAdapter<Test> implements Filterable {
    Context context;
    int layoutResourceId;
    Filter filter;
    AdapterTest adapter;
    /**
     * Refers to the same list as merged at construction. Filtering always reads from it, and
     * resetData restores it.
     */
    List<Test> origList;
    /**
     * Every position-based method reads this list. publishResults swaps it for a filtered list,
     * and removing an item from it removes that row.
     */
    List<Test> merged;
    /**
     * Application object that supplies the database, current inventory, current user and
     * connection state used below.
     */
    RADIANT radiant;

    public AdapterTest(List<Test> mergedList, int layoutResourceId,
                       Context ctx) {
        super(ctx, layoutResourceId, mergedList);
        this.merged = mergedList;
        this.origList = merged;
        this.context = ctx;
        this.layoutResourceId = layoutResourceId;
        this.radiant = (RADIANT) ctx.getApplicationContext();
    }

    public int getCount() {
        return merged.size();
    }

    public Test getItem(int position) {
        return merged.get(position);
    }

    /**
     * Linear, case-insensitive search of the shown list only, so an item filtered out of merged is
     * not found. Returns null when no key matches, and the first match when keys repeat.
     */
    public Test getItemByKey(String key) {
        Test t = null;
        for (Test test : merged) {
            if (test.get_key().equalsIgnoreCase(key)) {
                t = test;
                break;
            }
        }
        return t;
    }

    /**
     * The ID is the item's hashCode, so IDs are only as distinct as the Test hash values.
     */
    public long getItemId(int position) {
        return merged.get(position).hashCode();
    }

    /**
     * Undoes any filter by showing the full list given at construction again.
     */
    public void resetData() {
        merged = origList;
        notifyDataSetChanged();
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new AllFilter();
        }
        return filter;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        TestHolder holder;

        // Listeners are attached only when a row is inflated. They read the key from the clicked
        // button's tag, which every bind below resets, so a recycled row acts on the item it
        // currently shows.
        if (row == null) {
            // Casting the context here means the adapter only works when built with a
            // FragmentActivity context.
            LayoutInflater inflater = ((FragmentActivity) context)
                    .getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new TestHolder();

            holder.btnDownload = (Button) row.findViewById(R.id.btnDownload);

            holder.btnUpload = (Button) row.findViewById(R.id.btnUpload);

            holder.btnContentLocation = (Button) row.findViewById(R.id.btnContentLocation);

            holder.btnDiscard = (Button) row.findViewById(R.id.btnDiscard);

            holder.btnShare = (Button) row.findViewById(R.id.btnShare);

            holder.imgSharedWithMe = (ImageView) row.findViewById(R.id.imgSharedWithMe);

            holder.txtShareIntro = (TextView) row.findViewById(R.id.txtShareIntro);

            holder.txtShareMessage = (TextView) row.findViewById(R.id.txtSharedMessage);

            holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dims the button to show that the fetch has started.
                    v.setAlpha(0.2f);

                    // rows are recycled, so look the item up by the key bound to this button
                    Test t = getItemByKey((String) v.getTag());

                    // Requests this single test from the cloud by its key, typed as TEST, and
                    // passes along whether the item was shared with the user.
                    CloudSyncPackage fetchPackage = new CloudSyncPackage();

                    fetchPackage.getDeviceInventory().addBaseObject(new RADIANTBase((String) v.getTag(), Constants.CONTENT_TYPE.toInteger(Constants.CONTENT_TYPE.TEST), false));

                    CloudSync.FetchContentByKeys fetchContent = new CloudSync.FetchContentByKeys(fetchPackage, t.is_sharedWithMe());

                    fetchContent.setFetchContentByKeysListener(new CloudSync.FetchContentByKeys.OnFetchContentByKeysListener() {
                        @Override
                        public void onFetchContentByKeysListener(CloudSyncPackage results) {
                            // Stores the fetched content in the local database, then has the
                            // application reflect the change before the list is rebuilt from its
                            // current inventory.
                            radiant.getmDb().processInventoryUpdateFromCloud(results);
                            radiant.reflectLocalInventoryChange();

                            // Installs a new adapter instead of notifying this one. Any filter
                            // applied here is lost, and the rows show every test in the current
                            // inventory.
                            ListView list = (ListView) parent;
                            list.setAdapter(new AdapterTest(radiant.getmCurrentInventory().getTests(), R.layout.dashboard_row, context));

                        }
                    });

                    fetchContent.execute();

                    // Content shared with the user is also consumed with its sharer. The item is
                    // dropped from the shown list only when that call returns true. The fetch,
                    // queued first, has then already rebuilt the list from the inventory, which
                    // keeps the downloaded item, so only a list that this adapter still shows
                    // loses it.
                    if (t.is_sharedWithMe()) {
                        new CloudSync.ConsumeSharedContent(t.get_sharer(),
                                t.get_key()) {
                            @Override
                            protected void onPostExecute(Boolean consumed) {
                                if (consumed && ((ListView) parent).getAdapter() == AdapterTest.this) {
                                    merged.remove(t);
                                    notifyDataSetChanged();
                                }
                            }
                        }.execute();
                    }
                }
            });

            holder.btnUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            // An existing fragment tagged "dialog" is removed in the same transaction, so only one
            // such dialog shows. The back stack entry lets Back close it.
            holder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create an instance of the dialog fragment and show it
                    FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    ContentShareFragment shareDialog = ContentShareFragment.newInstance(0, Constants.CONTENT_TYPE.TEST, (String) v.getTag());
                    shareDialog.show(ft, "dialog");
                }
            });

            holder.btnDiscard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shared content is discarded by consuming it with the sharer, with no dialog,
                    // and the item leaves merged only after the call reports true. The user's own
                    // content goes through a delete dialog instead.
                    final Test t = getItemByKey((String) v.getTag());

                    if (t.is_sharedWithMe()) {
                        new CloudSync.ConsumeSharedContent(t.get_sharer(),
                                t.get_key()) {
                            @Override
                            protected void onPostExecute(Boolean consumed) {
                                if (consumed) {
                                    merged.remove(t);
                                    notifyDataSetChanged();
                                }
                            }
                        }.execute();
                    } else {
                        // Create an instance of the dialog fragment and show it
                        FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                        Fragment prev = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);

                        // The title comes from txtRowTitle, found through the button's parent
                        // view, so the button and the title must share a direct parent in the row
                        // layout.
                        TextView txtTitle = (TextView) ((View) v.getParent()).findViewById(R.id.txtRowTitle);
                        ContentDeleteFragment deleteDialog = ContentDeleteFragment.newInstance(0, Constants.CONTENT_TYPE.TEST, (String) v.getTag(), txtTitle.getText().toString());
                        deleteDialog.show(ft, "dialog");

                        //refresh the list
                        ListView list = (ListView) parent;
                        // The adapter is rebuilt from the current inventory as soon as the dialog
                        // is shown, before the user has answered it.
                        list.setAdapter(new AdapterTest(radiant.getmCurrentInventory().getTests(), R.layout.dashboard_row, context));
                    }
                }
            });

            holder.txtTitle = (TextView) row.findViewById(R.id.txtRowTitle);
            // The description is hidden on every row of this list. It is looked up once here and
            // not kept in the holder.
            TextView txtDesc = (TextView) row.findViewById(R.id.txtRowDescription);
            txtDesc.setVisibility(View.GONE);

            row.setTag(holder);
        } else {
            holder = (TestHolder) row.getTag();
        }

        // Binding runs for new and recycled rows alike. Each item-dependent view is set in both
        // branches below, so nothing carries over from the row's previous item.
        Test t = merged.get(position);

        holder.btnDownload.setTag(t.get_key());
        holder.btnUpload.setTag(t.get_key());
        holder.btnDiscard.setTag(t.get_key());
        holder.btnShare.setTag(t.get_key());

        //hide share if not pro
        holder.btnShare.setVisibility((t.get_canShare() && radiant.getmCurrentUser().getSubscription_status() == Constants.SUBSCRIPTION_STATUS.VALID) ? View.VISIBLE : View.GONE);

        // Location picks the transfer buttons: cloud and device shows neither, cloud only offers
        // download, and device only offers upload when a connection exists. For example, cloud
        // true and local false gives the cloud icon and a visible download button.
        if (t.get_cloud() && t.get_local()) {
            holder.btnContentLocation.setBackgroundResource(R.drawable.cloud_local);
            holder.btnDownload.setVisibility(View.GONE);
            holder.btnUpload.setVisibility(View.GONE);

        } else if (t.get_cloud()) {
            holder.btnContentLocation.setBackgroundResource(R.drawable.collections_cloud);
            holder.btnDownload.setVisibility(View.VISIBLE);
            holder.btnUpload.setVisibility(View.GONE);
        } else {
            holder.btnContentLocation.setBackgroundResource(R.drawable.collections_collection);
            if (radiant.ismInternetConnection()) {
                holder.btnUpload.setVisibility(View.VISIBLE);
                holder.btnDownload.setVisibility(View.GONE);
            } else {
                //the user has no connection so they can't upload it
                holder.btnDownload.setVisibility(View.GONE);
                holder.btnUpload.setVisibility(View.GONE);
            }
        }

        holder.txtTitle.setText(t.get_title());

        //if it was shared with the user, show the shared with
        //information and hide the location
        if (t.is_sharedWithMe()) {
            holder.imgSharedWithMe.setVisibility(View.VISIBLE);
            holder.txtShareIntro.setVisibility(View.VISIBLE);
            holder.txtShareMessage.setVisibility(View.VISIBLE);
            holder.btnContentLocation.setVisibility(View.GONE);
            // An empty or null message clears the text; any other message is wrapped in double
            // quotes.
            holder.txtShareMessage.setText((TextUtils.isEmpty(t.get_message())) ? null : "\"" + t.get_message() + "\"");
            holder.txtShareIntro.setText(t.get_sharer() + " shared this with you on " + t.get_dateShared());
        } else {
            holder.imgSharedWithMe.setVisibility(View.GONE);
            holder.txtShareIntro.setVisibility(View.GONE);
            holder.txtShareMessage.setVisibility(View.GONE);
            holder.btnContentLocation.setVisibility(View.VISIBLE);
            // Clearing the texts keeps a recycled row from holding the previous item's sharer
            // details.
            holder.txtShareMessage.setText(null);
            holder.txtShareIntro.setText(null);
        }

        return row;
    }

    /**
     * Caches a row's views on the row's tag, so recycled rows skip findViewById.
     */
    static class TestHolder {
        TextView txtTitle;
        TextView txtShareIntro;
        TextView txtShareMessage;
        ImageView imgSharedWithMe;
        Button btnDiscard;
        Button btnUpload;
        Button btnDownload;
        Button btnShare;
        Button btnContentLocation;
    }

    /**
     * Parses the constraint as a ContentFilter and keeps the tests from origList that match its
     * location, divisions and text.
     */
    private class AllFilter extends Filter {

        /**
         * Passes when the filter names no divisions, otherwise when any requested division is
         * among the test's divisions.
         */
        protected boolean divFilter(Test c, ContentFilter cf) {
            // Example: filter divisions [2, 5] and test divisions [5] pass on the match with 5,
            // while a test with null divisions fails.
            if (cf.get_divisions() == null || cf.get_divisions().size() == 0)
                return true;
            for (Integer i : cf.get_divisions())
                if (c.get_divisions() != null && c.get_divisions().contains(i))
                    return true;
            return false;
        }

        /**
         * Passes when the filter text is null or empty, otherwise when it is a case-insensitive
         * substring of the title or of any keyword.
         */
        protected boolean textFilter(Test c, ContentFilter cf) {
            if (cf.get_text() == null || cf.get_text().length() == 0)
                return true;
            // Example: filter text "Alg" becomes "alg", which matches the title "Algebra quiz".
            String text = cf.get_text().toLowerCase();
            if (c.get_title() != null && c.get_title().toLowerCase().contains(text))
                return true;
            if (c.get_keywords() != null)
                for (String s : c.get_keywords())
                    if (s.toLowerCase().contains(text))
                        return true;
            return false;
        }

        @Override
        protected void publishResults(CharSequence constraints,
                                      FilterResults results) {
            // Zero matches show an empty list. Only a failed filter (no values) keeps the
            // current list and only invalidates the view.
            if (results.values == null) {
                notifyDataSetInvalidated();
            } else {
                merged = (List<Test>) results.values;
                notifyDataSetChanged();
            }

        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                Gson gson = new Gson();
                // The constraint must be JSON that Gson maps to ContentFilter. A parse error
                // thrown here makes Android's Filter publish results with null values, which takes
                // the invalidate branch above.
                ContentFilter cf = gson.fromJson(constraint.toString(), ContentFilter.class);

                // Filtering always starts again from origList, so a new constraint replaces the
                // previous one instead of narrowing an already filtered list. merged, which the
                // list reads, is replaced only in publishResults on the UI thread.
                List<Test> nList = new ArrayList<Test>();
                for (Test c : origList) {
                    // Location codes are 0 for cloud only, 1 for on the device, and 2 for any. Any
                    // other code matches nothing and publishes an empty list.
                    switch (cf.get_location()) {
                        case 0:
                            //cloud so only cloud and not local
                            if (c.get_cloud() && !c.get_local()) {
                                if (divFilter(c, cf) && textFilter(c, cf)) {
                                    // contains uses Test equality, so a test equal to one already
                                    // added is skipped.
                                    if (!nList.contains(c)) nList.add(c);
                                }
                            }
                            break;
                        case 1:
                            //local, optionally only content that was never viewed
                            if (c.get_local() && (!cf.get_newContentOnly() || (c.get_lastViewed() == null || c.get_lastViewed().isEmpty()))) {
                                if (divFilter(c, cf) && textFilter(c, cf)) {
                                    if (!nList.contains(c)) nList.add(c);
                                }
                            }
                            break;
                        case 2:
                            //all, don't filter by local or cloud
                            if (divFilter(c, cf) && textFilter(c, cf)) {
                                if (!nList.contains(c)) nList.add(c);
                            }
                            break;
                    }
                }
                results.values = nList;
                results.count = nList.size();
            } else {
                // A null or empty constraint republishes the list currently shown, so it leaves an
                // earlier filter in place. resetData is what returns to origList.
                results.values = merged;
                results.count = merged.size();
            }
            return results;
        }
    }
}
