/*
 * Shows one list of locally held content (cases, case packs, teaching files, tests or series),
 * chosen by the content type and optional filter that create() stores in the arguments. onCreate
 * reads those arguments and onCreateView inflates the matching layout. onResume then binds the
 * widgets, registers with the current inventory as an observer and attaches the adapter and
 * listeners; row clicks start another activity carrying the row's key. update() rebuilds the
 * adapter whenever the inventory reports a change. In case-pack mode a spinner selects a pack, and
 * checkedKeys holds that pack's case keys; toggling a row writes the whole list back to the
 * database.
 */
package com.lorvetia.radiant.android.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.gson.Gson;
import com.lorvetia.radiant.android.Adapters.AdapterCase;
import com.lorvetia.radiant.android.Adapters.AdapterCasePack;
import com.lorvetia.radiant.android.Adapters.AdapterCasePackCaseList;
import com.lorvetia.radiant.android.Adapters.AdapterSeries;
import com.lorvetia.radiant.android.Adapters.AdapterTeachingFile;
import com.lorvetia.radiant.android.Adapters.AdapterTest;
import com.lorvetia.radiant.android.CaseNavigatorActivity;
import com.lorvetia.radiant.android.CasePackDialog;
import com.lorvetia.radiant.android.ChapterListActivity;
import com.lorvetia.radiant.android.MainBrowseActivity;
import com.lorvetia.radiant.android.QuestionListActivity;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.CasePack;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.ContentFilter;
import com.lorvetia.radiant.shared.Inventory;
import com.lorvetia.radiant.shared.RADIANTObservable;
import com.lorvetia.radiant.shared.RADIANTObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that observes the current inventory; its widget fields are looked up again by setView
 * whenever a view exists, because the retained instance outlives its views.
 */
public class InventoryPageFragment extends RADIANTFragment implements RADIANTObserver {

    /**
     * Widget references are assigned only in setView, and only when the fragment has a view.
     */
    ListView lstCases;
    ListView lstTests;
    ListView lstTeachingFiles;
    ListView lstSeries;
    ListView lstCasePackCases;
    Spinner spnCasePacks;
    Button btnDeleteCasePack;
    Button btnAddCasePack;
    Button btnViewCasePack;
    /**
     * Used only in CASE mode; its checked state feeds both the adapter's show flag (inverted) and
     * the filter.
     */
    Switch hideDiagnosis;
    Gson gson;
    /**
     * Filter taken from the arguments; when it is null, every list shows the whole inventory
     * unfiltered.
     */
    ContentFilter cf;

    Inventory currInventory;
    /**
     * Case keys of the pack selected in the spinner; updateSelectedCases replaces this reference
     * instead of clearing it, and pushes the new list into the adapter itself.
     */
    List<String> checkedKeys = new ArrayList<String>();

    /**
     * Read from the arguments in onCreate, falling back to CONTENT_TYPE.fromInteger(1) when there
     * are none.
     */
    Constants.CONTENT_TYPE mType;

    /**
     * Self reference so anonymous listeners can name this fragment as a dialog target, where
     * "this" would be the listener.
     */
    InventoryPageFragment ipf;


    /**
     * Packs the type as an integer via toInteger and the filter as a Serializable, so onCreate can
     * rebuild both from the arguments Bundle.
     */
    public static InventoryPageFragment create(
            Constants.CONTENT_TYPE type, ContentFilter cf) {

        InventoryPageFragment f = new InventoryPageFragment();

        Bundle args = new Bundle();
        args.putInt("content_type",
                Constants.CONTENT_TYPE.toInteger(type));
        args.putSerializable("content_filter", cf);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the fields set here persist while
        // views are recreated and rebound in onResume.
        setRetainInstance(true);

        // With no arguments the type falls back to fromInteger(1) and the filter to null.
        mType = Constants.CONTENT_TYPE.fromInteger(getArguments() != null
                ? getArguments().getInt("content_type")
                : 1
        );

        cf = (ContentFilter) (getArguments() != null
                ? getArguments().getSerializable("content_filter")
                : null);

        ipf = this;
    }

    /**
     * Returns true only when the fragment has a view; findViewById returns null for any id missing
     * from the layout inflated for mType, so callers touch only the widgets of the current type.
     */
    public boolean setView() {
        boolean retVal = false;
        if (getView() != null) {
            lstCases = (ListView) getView().findViewById(R.id.lstCases);
            hideDiagnosis = (Switch) getView().findViewById(R.id.switchShowDiagnosis);

            lstTeachingFiles = (ListView) getView().findViewById(
                    R.id.lstTeachingFiles);
            lstTests = (ListView) getView().findViewById(R.id.lstTests);
            lstSeries = (ListView) getView().findViewById(R.id.lstSeries);
            lstCasePackCases = (ListView) getView().findViewById(R.id.lstCasePackCases);
            spnCasePacks = (Spinner) getView().findViewById(R.id.spnCasePacks);
            btnDeleteCasePack = (Button) getView().findViewById(R.id.btnDeleteCasePack);
            btnAddCasePack = (Button) getView().findViewById(R.id.btnAddCasePack);
            btnViewCasePack = (Button) getView().findViewById(R.id.btnViewCasePack);

            retVal = true;
        }
        return retVal;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // The return value is not checked here; onResume follows onCreateView, so the view is
        // normally present.
        setView();
        // Registered on every resume; from then on, inventory changes reach update(), which
        // rebuilds the visible list.
        radiant.getmCurrentInventory().addObserver(this);

        switch (mType) {
            case CASE:
                setAdapter(lstCases);
                // Toggling the switch rebuilds the whole adapter, so both the show flag and the
                // filter flag pick up the new state.
                hideDiagnosis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setAdapter(lstCases);
                    }
                });
                lstCases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        ArrayList<String> caseKeys = new ArrayList<String>();
                        // The content key is read from the tag of the row's btnDownload view;
                        // wrapping it in a one-element list reuses the same "CaseKeys" extra that
                        // the case-pack view button sends.
                        caseKeys.add((String) view.findViewById(R.id.btnDownload).getTag());

                        Intent intent = new Intent(getActivity(), CaseNavigatorActivity.class);
                        intent.putStringArrayListExtra("CaseKeys", caseKeys);
                        startActivity(intent);
                    }
                });
                break;
            case TEACHINGFILE:
                setAdapter(lstTeachingFiles);
                lstTeachingFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Teaching files, tests and series pass their single key under the "KEY"
                        // extra, to different activities.
                        Intent intent = new Intent(getActivity(), ChapterListActivity.class);
                        intent.putExtra("KEY", (String) view.findViewById(R.id.btnDownload).getTag());
                        startActivity(intent);
                    }
                });
                break;
            case TEST:
                setAdapter(lstTests);
                lstTests.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(getActivity(), QuestionListActivity.class);
                        intent.putExtra("KEY", (String) view.findViewById(R.id.btnDownload).getTag());
                        startActivity(intent);
                    }
                });
                break;
            case SERIES:
                setAdapter(lstSeries);
                lstSeries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(getActivity(), MainBrowseActivity.class);
                        intent.putExtra("KEY", (String) view.findViewById(R.id.btnDownload).getTag());
                        startActivity(intent);
                    }
                });
                break;
            case CASEPACK:
                btnViewCasePack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the navigator on every case key of the selected pack; the result
                        // is cast to ArrayList because putStringArrayListExtra requires one. The
                        // button is disabled when the spinner is empty, so getSelectedItem is not
                        // null here.
                        ArrayList<String> caseKeys = (ArrayList<String>) radiant.getmDb().getCaseKeysByCasePackKey(((CasePack)spnCasePacks.getSelectedItem()).get_key());
                        Intent intent = new Intent(getActivity(), CaseNavigatorActivity.class);
                        intent.putStringArrayListExtra("CaseKeys", caseKeys);
                        startActivity(intent);
                    }
                });
                lstCasePackCases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        // Each row's case key sits in the tag of its title view; a click toggles
                        // that case's membership in the selected pack.
                        String rowTag = (String) view.findViewById(R.id.txtRowTitle).getTag();

                        updateCheckedKeys(rowTag);
                    }
                });
                btnDeleteCasePack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The key comes from the tag of the text1 view found inside the spinner,
                        // meaning the row currently shown, rather than from getSelectedItem.
                        String key = (String) spnCasePacks.findViewById(android.R.id.text1).getTag();
                        radiant.getmDb().deleteLocalContent(Constants.CONTENT_TYPE.CASEPACK, key, false);
                        // Refreshes the inventory after the delete, so that getCasePacks below no
                        // longer returns the removed pack.
                        radiant.reflectLocalInventoryChange();
                        AdapterCasePack adapterCasePack =
                                new AdapterCasePack(radiant, android.R.layout.simple_spinner_dropdown_item, radiant.getmCurrentInventory().getCasePacks());
                        spnCasePacks.setAdapter(adapterCasePack);
                        // Reloads the checked keys for whichever pack the new adapter now selects,
                        // then disables the buttons if no packs remain.
                        updateSelectedCases();
                        updateCasePackButtons();
                    }
                });
                btnAddCasePack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogFragment newFragment = new CasePackDialog();
                        // The dialog returns its result to this fragment with this request code,
                        // which onActivityResult matches.
                        newFragment.setTargetFragment(ipf, 90210);
                        newFragment.show(getFragmentManager(), "dialog");
                    }
                });
                AdapterCasePack adapterCasePack =
                        new AdapterCasePack(getActivity(), android.R.layout.simple_spinner_dropdown_item, radiant.getmCurrentInventory().getCasePacks());
                spnCasePacks.setAdapter(adapterCasePack);
                // Viewing and deleting are allowed only while at least one pack exists.
                btnViewCasePack.setEnabled(spnCasePacks.getAdapter().getCount() > 0);
                btnDeleteCasePack.setEnabled(spnCasePacks.getAdapter().getCount() > 0);
                spnCasePacks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Picking a different pack reloads its stored case keys into the case
                        // list.
                        updateSelectedCases();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                // The case list is filled from the whole inventory; which rows are marked comes
                // from checkedKeys.
                setAdapter(lstCasePackCases);
                updateCasePackButtons();
                break;
            default:
                break;
        }
    }

    /**
     * Looks at the list's id to choose which inventory collection and adapter to build, applies
     * the Gson-serialized filter, then attaches the new adapter. A null list is ignored; update()
     * can pass null when the activity lookup finds nothing.
     */
    public void setAdapter(ListView list) {

        if (list != null) {
            gson = new Gson();
            switch (list.getId()) {
                case  R.id.lstCases:
                    AdapterCase adapterCase =
                            new AdapterCase(radiant.getmCurrentInventory().getCases(),
                                    R.layout.dashboard_row, getActivity(), !hideDiagnosis.isChecked());
                    if (cf != null) {
                        // Diagnoses are searched while the switch shows them. This mutates the
                        // ContentFilter held by the fragment, so every later filter call carries
                        // the same flag.
                        cf.set_includeDiagnosis(hideDiagnosis.isChecked());
                        // Filter.filter runs asynchronously and publishes its results into the
                        // adapter, so attaching the adapter on the next line before filtering
                        // finishes is fine.
                        adapterCase.getFilter().filter(gson.toJson(cf));
                    }
                    lstCases.setAdapter(adapterCase);
                    break;
                case R.id.lstTests:
                    AdapterTest adapterTest =
                            new AdapterTest(radiant.getmCurrentInventory().getTests(),
                                    R.layout.dashboard_row, getActivity());
                    if (cf != null) {
                        adapterTest.getFilter().filter(gson.toJson(cf));
                    }
                    lstTests.setAdapter(adapterTest);
                    break;
                case R.id.lstTeachingFiles:
                    AdapterTeachingFile adapterTeachingFile =
                            new AdapterTeachingFile(radiant.getmCurrentInventory().getTeachingFiles(),
                                    R.layout.dashboard_row, getActivity());
                    if (cf != null) {
                        adapterTeachingFile.getFilter().filter(gson.toJson(cf));
                    }
                    lstTeachingFiles.setAdapter(adapterTeachingFile);
                    break;
                case R.id.lstSeries:
                    AdapterSeries adapterSeries =
                            new AdapterSeries(radiant.getmCurrentInventory().getSeries(),
                                    R.layout.dashboard_row, getActivity());
                    if (cf != null) {
                        adapterSeries.getFilter().filter(gson.toJson(cf));
                    }
                    lstSeries.setAdapter(adapterSeries);
                    break;
                case R.id.lstCasePackCases:
                    AdapterCasePackCaseList adapterCPC =
                            new AdapterCasePackCaseList(
                                    radiant.getmCurrentInventory().getCases(),
                                    R.layout.dashboard_row, getActivity(), checkedKeys);
                    if (cf != null) {
                        adapterCPC.getFilter().filter(gson.toJson(cf));
                    }
                    lstCasePackCases.setAdapter(adapterCPC);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Picks the layout by mType; the default branch also uses the case layout, so an unexpected
     * type still gets a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        switch (mType) {
            case CASE:
                view = inflater.inflate(R.layout.dashboard_list_case, container, false);
                break;
            case CASEPACK:
                view = inflater.inflate(R.layout.dashboard_list_casepack, container, false);
                break;
            case TEACHINGFILE:
                view = inflater.inflate(R.layout.dashboard_list_tf, container, false);
                break;
            case TEST:
                view = inflater.inflate(R.layout.dashboard_list_test, container, false);
                break;
            case SERIES:
                view = inflater.inflate(R.layout.dashboard_list_series, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.dashboard_list_case, container, false);
                break;
        }

        return view;
    }

    /**
     * Toggles one key: if it is present its first occurrence is removed, otherwise it is appended.
     * For example, [a, b] toggling b gives [a], and toggling c then gives [a, c]. The full list is
     * stored for the selected pack, then read back through updateSelectedCases so the rows show
     * what the database holds.
     */
    public void updateCheckedKeys(String key) {

        if (checkedKeys.contains(key)) {
            checkedKeys.remove(key);
        } else {
            checkedKeys.add(key);
        }
        radiant.getmDb().updateCasePackCases(((CasePack) spnCasePacks.getSelectedItem()).get_key(), checkedKeys);
        updateSelectedCases();
    }

    /**
     * Clears the list's choices, reloads the selected pack's keys from the database (or uses an
     * empty list when nothing is selected), then hands them to the adapter and redraws. Any
     * NullPointerException in these steps, such as a missing list or adapter, is logged and
     * swallowed, leaving the list as it was.
     */
    public void updateSelectedCases() {
        try {
            lstCasePackCases.clearChoices();
            lstCasePackCases.requestLayout();
            if (spnCasePacks.getSelectedItem() != null) {
                checkedKeys = radiant.getmDb().getCaseKeysByCasePackKey(((CasePack) spnCasePacks.getSelectedItem()).get_key());
            } else {
                checkedKeys = new ArrayList<String>();
            }
            ((AdapterCasePackCaseList) lstCasePackCases.getAdapter()).setCurrCasePackCases(checkedKeys);
            ((AdapterCasePackCaseList) lstCasePackCases.getAdapter()).notifyDataSetChanged();
        } catch (NullPointerException e) {
            Log.e("updateSelectedCases", "NPE");
        }

    }

    /**
     * The delete and view buttons and the case list are all enabled only when the spinner holds at
     * least one pack, for example false with zero packs.
     */
    public void updateCasePackButtons() {
        btnDeleteCasePack.setEnabled(spnCasePacks.getAdapter().getCount() > 0);
        btnViewCasePack.setEnabled(spnCasePacks.getAdapter().getCount() > 0);
        lstCasePackCases.setEnabled(spnCasePacks.getAdapter().getCount() > 0);
    }

    /**
     * Handles only the request code used by the add button: the returned "CasePack" extra is
     * stored, the inventory refreshed, and the spinner rebuilt so the new pack appears.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 90210:
                CasePack cp = (CasePack) data.getSerializableExtra("CasePack");
                radiant.getmDb().addCasePack(cp);
                radiant.reflectLocalInventoryChange();
                AdapterCasePack adapterCasePack =
                        new AdapterCasePack(radiant, android.R.layout.simple_spinner_dropdown_item, radiant.getmCurrentInventory().getCasePacks());
                spnCasePacks.setAdapter(adapterCasePack);
                updateCasePackButtons();
                break;
        }
    }

    /**
     * Observer callback from the inventory. It acts only when the fragment has a view (setView
     * returns true and rebinds the widgets), then rebuilds the adapter of the list for mType.
     */
    @Override
    public void update(RADIANTObservable observable, Object data) {

        if (setView()) {
            switch (mType) {
                case CASE:
                    // The list is looked up through the activity's view hierarchy; setAdapter
                    // skips a null result.
                    setAdapter((ListView) getActivity().findViewById(R.id.lstCases));
                    break;
                case CASEPACK:
                    setAdapter((ListView) getActivity().findViewById(R.id.lstCasePackCases));
                    break;
                case TEACHINGFILE:
                    setAdapter((ListView) getActivity().findViewById(R.id.lstTeachingFiles));
                    break;
                case TEST:
                    setAdapter((ListView) getActivity().findViewById(R.id.lstTests));
                    break;
                case SERIES:
                    setAdapter((ListView) getActivity().findViewById(R.id.lstSeries));
                    break;
                default:
                    break;
            }
        }
    }
}
