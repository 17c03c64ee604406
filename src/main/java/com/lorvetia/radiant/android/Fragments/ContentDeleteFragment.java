/*
 * Shows a dialog that deletes one content item locally, from the cloud, or both, with extra
 * options to also remove its images. newInstance packs the item into the arguments Bundle, and
 * onCreate unpacks it. onCreateView binds the widgets and sets the title, and onResume then wires
 * the listeners, so onResume relies on the views bound in onCreateView. Local deletion runs at
 * once on the click, while cloud deletion runs as a background task that refreshes the cloud
 * inventory and closes the dialog itself.
 */
package com.lorvetia.radiant.android.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;

public class ContentDeleteFragment extends RADIANTDialogFragment {
    Button btnDelete;
    CheckBox chkDeleteLocal, chkDeleteCloud, chkDeleteCloudImages, chkDeleteLocalImages;
    TextView lblWarning, lblWarning2;
    ProgressBar pbarWait;
    boolean deleted = false;

    /**
     * These are read from the arguments Bundle that newInstance fills, so each dialog keeps its
     * own item, also when Android recreates it.
     */
    Constants.CONTENT_TYPE contentType;
    String key, title;

    /**
     * The content type is stored as an int through toInteger because a Bundle cannot hold the enum
     * directly, and onCreate turns it back with fromInteger.
     */
    public static ContentDeleteFragment newInstance(int num, Constants.CONTENT_TYPE mContentType, String mKey, String mTitle) {
        ContentDeleteFragment frag = new ContentDeleteFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putInt("content_type", Constants.CONTENT_TYPE.toInteger(mContentType));
        args.putString("key", mKey);
        args.putString("title", mTitle);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the fields and the running cloud task's outer fragment
        // across configuration changes instead of building a new fragment.
        setRetainInstance(true);
        contentType = Constants.CONTENT_TYPE.fromInteger(getArguments().getInt("content_type"));
        key = getArguments().getString("key");
        title = getArguments().getString("title");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts with the spinner and both warnings hidden; only the checkbox
        // listeners below make the warnings visible again.
        pbarWait.setVisibility(View.GONE);
        lblWarning.setVisibility(View.GONE);
        lblWarning2.setVisibility(View.GONE);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner replaces the button before any work starts, so the user sees
                // progress and cannot press Delete again while a cloud task is pending.
                pbarWait.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.GONE);

                //Delete local content
                if (chkDeleteLocal.isChecked()) {
                    // The third argument passes the local-images checkbox, so images are removed
                    // only when that box is ticked too.
                    radiant.getmDb().deleteLocalContent(contentType, key, chkDeleteLocalImages.isChecked());
                    deleted = true;
                }

                //Delete cloud content
                if (chkDeleteCloud.isChecked()) {
                    // The cloud delete runs in the background with the spinner shown; the
                    // inventory is fetched again and the dialog closes when it answers.
                    new CloudSync.DeleteCloudContent(key, contentType, chkDeleteCloudImages.isChecked()) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result) {
                                //Clear global cloud inventory
                                radiant.setmCloudInventory(null);
                                //Force re-scan of cloud inventory
                                CloudSync.FetchCloudInventory fetchCloudInventory = new CloudSync.FetchCloudInventory();
                                // The listener is attached before execute so it is in place when
                                // the inventory results arrive; the toast therefore appears only
                                // after a successful delete and a completed re-fetch.
                                fetchCloudInventory.setFetchCloudInventoryListener(new CloudSync.FetchCloudInventory.OnFetchCloudInventoryListener() {
                                    @Override
                                    public void onFetchCloudInventoryListener(CloudSyncPackage results) {
                                        radiant.setmCloudInventory(results);
                                        Toast.makeText(radiant, "Content deleted!", Toast.LENGTH_LONG).show();
                                    }
                                });
                                fetchCloudInventory.execute();
                            }
                            // This is reached whether the task returned true or false. The
                            // dialog may have been cancelled meanwhile.
                            radiant.setInventory(true);
                            if (getDialog() != null)
                                getDialog().dismiss();
                        }
                    }.execute();
                    // Returning skips the dismiss at the end of this handler; when both boxes are
                    // checked, the local delete above has already run before the cloud task
                    // starts.
                    return;
                }
                // Inventory is fetched again only when at least one deletion branch ran: the held
                // cloud package still lists a deleted local copy.
                if (deleted)
                    radiant.setInventory(true);
                // With neither box checked, pressing Delete deletes nothing and only closes the
                // dialog.
                getDialog().dismiss();
            }
        });

        // This listener and the next one each check the other images box, so lblWarning shows
        // while at least one of them is ticked; for example, with cloud images ticked, unticking
        // local images leaves the warning visible.
        chkDeleteCloudImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked || chkDeleteLocalImages.isChecked()) {
                    lblWarning.setVisibility(View.VISIBLE);
                } else {
                    lblWarning.setVisibility(View.GONE);
                }
            }
        });

        chkDeleteLocalImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked || chkDeleteCloudImages.isChecked()) {
                    lblWarning.setVisibility(View.VISIBLE);
                } else {
                    lblWarning.setVisibility(View.GONE);
                }
            }
        });

        // This listener and the next one show lblWarning2 only while both the local and cloud
        // boxes are ticked; unticking either box hides it.
        chkDeleteLocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!chkDeleteCloud.isChecked() || !isChecked) {
                    lblWarning2.setVisibility(View.GONE);
                } else {
                    lblWarning2.setVisibility(View.VISIBLE);
                }
            }
        });

        chkDeleteCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!chkDeleteLocal.isChecked() || !isChecked) {
                    lblWarning2.setVisibility(View.GONE);
                } else {
                    lblWarning2.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the dialog adds the returned view to its own window.
        View v = inflater.inflate(R.layout.fragment_content_delete, container, false);

        //Assign UI references
        btnDelete = (Button) v.findViewById(R.id.btnDelete);
        chkDeleteLocal = (CheckBox) v.findViewById(R.id.chkDeleteLocal);
        chkDeleteCloud = (CheckBox) v.findViewById(R.id.chkDeleteCloud);
        chkDeleteCloudImages = (CheckBox) v.findViewById(R.id.chkDeleteCloudImages);
        chkDeleteLocalImages = (CheckBox) v.findViewById(R.id.chkDeleteLocalImages);
        lblWarning = (TextView) v.findViewById(R.id.lblWarning);
        lblWarning2 = (TextView) v.findViewById(R.id.lblWarning2);
        pbarWait = (ProgressBar) v.findViewById(R.id.pbarWait);

        // The title comes from this dialog's arguments.
        this.getDialog().setTitle("Delete " + title + ":");
        // Being cancelable lets a back press or an outside tap close the dialog without deleting
        // anything.
        this.getDialog().setCancelable(true);

        return v;
    }
}
