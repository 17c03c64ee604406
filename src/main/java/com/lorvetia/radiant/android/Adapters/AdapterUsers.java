/*
 * Lists users by ID, and by full name when both names are set, with an optional remove button on
 * each row. Users are filtered by text typed against the ID or the name. origList holds the list
 * given at construction, and merged (reached through getMerged and setMerged) holds what the list
 * shows. UsernameFilter builds a new merged from origList, and resetData restores it. Removing a
 * user updates the adapter first, then notifies the optional UserRemovedCallback.
 */
package com.lorvetia.radiant.android.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvetia.radiant.android.Common;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.User;

import java.util.ArrayList;
import java.util.List;

public class AdapterUsers extends ArrayAdapter<User> implements Filterable {
    Context context;
    int layoutResourceId;
    Filter filter;
    AdapterUsers adapter;
    List<User> origList;
    private List<User> merged;
    /**
     * Read at each bind, so visible rows change only when they next bind.
     */
    Boolean canRemove = false;
    private UserRemovedCallback callback;

    public AdapterUsers(List<User> mergedList, int layoutResourceId,
                        Context ctx) {
        super(ctx, layoutResourceId, mergedList);
        setMerged(mergedList);
        this.origList = merged;
        this.context = ctx;
        this.layoutResourceId = layoutResourceId;
    }

    public void setCallback(UserRemovedCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends no notify, so the remove buttons on screen change only when their rows bind again.
     */
    public void setCanRemove(Boolean mCanRemove) {
        canRemove = mCanRemove;
    }

    public int getCount() {
        return getMerged().size();
    }

    public User getItem(int position) {
        return getMerged().get(position);
    }

    public long getItemId(int position) {
        return getMerged().get(position).hashCode();
    }

    public void resetData() {
        setMerged(origList);
        notifyDataSetChanged();
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new UsernameFilter();
        }
        return filter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        UserHolder holder;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new UserHolder();

            holder.txtUserId = (TextView) row.findViewById(R.id.txtUserID);
            holder.txtFullName = (TextView) row.findViewById(R.id.txtUserFullName);
            holder.imgbtnRemove = (ImageButton) row.findViewById(R.id.imgbtnRemoveUser);
            holder.imgbtnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ArrayAdapter.remove takes the user out of the list given to the constructor,
                    // which origList also refers to. It matches by equals against a User built
                    // from the tagged ID alone.
                    remove(new User((String) v.getTag()));
                    notifyDataSetChanged();
                    if (callback != null) callback.userRemoved();
                }
            });

            //keep the button from taking focus so clicks on the row
            // still reach the list item
            holder.imgbtnRemove.setFocusable(false);
            holder.imgbtnRemove.setFocusableInTouchMode(false);

            row.setTag(holder);
        } else {
            holder = (UserHolder) row.getTag();
        }

        User u = getMerged().get(position);
        // The full name is hidden when either the given or the family name is empty, so no half
        // name is shown.
        if (TextUtils.isEmpty(u.getGivenName()) || TextUtils.isEmpty(u.getFamilyName())) {
            holder.txtFullName.setVisibility(View.GONE);
        } else {
            holder.txtFullName.setText(u.getGivenName() + " " + u.getFamilyName());
            holder.txtFullName.setVisibility(View.VISIBLE);
        }

        holder.txtUserId.setText(u.getUserID());
        // The ID view carries the whole User, while the remove button carries only the ID string,
        // which the click handler turns back into a User.
        holder.txtUserId.setTag(u);
        holder.imgbtnRemove.setTag(u.getUserID());
        Common.setButtonVisibility(holder.imgbtnRemove, (canRemove) ? View.VISIBLE : View.GONE);

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down list reuses the same row layout and binding as the closed view.
        return getView(position, convertView, parent);
    }

    static class UserHolder {
        TextView txtUserId;
        TextView txtFullName;
        ImageButton imgbtnRemove;
    }

    private class UsernameFilter extends Filter {
        @Override
        protected void publishResults(CharSequence constraints,
                                      FilterResults results) {
            // Zero matches show an empty list. Only a failed filter (no values) keeps the current
            // list and only invalidates the view.
            if (results.values == null) {
                notifyDataSetInvalidated();
            } else {
                setMerged((List<User>) results.values);
                notifyDataSetChanged();
            }

        }

        /**
         * The constraint arrives already lowercased. Matching the given and family names joined by
         * a space lets a constraint span both names: "n o" matches given name "Rin" with family
         * name "Ota" through "rin ota".
         */
        protected boolean textFilter(User u, String constraint) {
            return (u.getUserID().toLowerCase().contains(constraint)
            || ((u.getGivenName().toLowerCase()
                    + " "
                    + u.getFamilyName().toLowerCase()).contains(constraint))
            );
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (!TextUtils.isEmpty(constraint)) {
                // Filtering always starts again from origList, so each constraint replaces the
                // last one instead of narrowing it. merged, which the list reads, is replaced only
                // in publishResults on the UI thread.
                List<User> nList = new ArrayList<User>();
                for (User u : origList) {
                    if (textFilter(u, constraint.toString().toLowerCase())) {
                        nList.add(u);
                    }
                }
                results.values = nList;
                results.count = nList.size();
            } else {
                // An empty or null constraint republishes the list currently shown, so an earlier
                // filter stays. resetData is what returns to origList.
                results.values = getMerged();
                results.count = getMerged().size();
            }
            return results;
        }
    }

    /**
     * Lets the owner react after a row's remove button has taken a user out of the adapter.
     */
    public interface UserRemovedCallback {
        public void userRemoved();
    }

    /**
     * Every position-based method reads the shown list through this accessor.
     */
    public List<User> getMerged() {
        return merged;
    }

    public void setMerged(List<User> merged) {
        this.merged = merged;
    }


}
