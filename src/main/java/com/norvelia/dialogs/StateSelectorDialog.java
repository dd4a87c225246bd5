/*
 * Lets the user pick a state from a list that narrows as they type. The constructor keeps the
 * caller's list as the adapter's backing list and copies it into mainStatesList as the unfiltered
 * master. On each text change the watcher rebuilds the backing list in place from the master and
 * notifies the adapter. Tapping a row hands that StateModel to the delegate, hides the keyboard
 * and closes the dialog. Because filtering clears and refills statesList, the caller's own list
 * object is changed while the dialog is in use.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.norvelia.R;
import com.norvelia.listeners.StateDialogResult;
import com.norvelia.model.StateModel;
import com.norvelia.utils.InputUtils;

import java.util.ArrayList;

public class StateSelectorDialog extends Dialog {

    private EditText etSelectState;
    private ListView lvStates;
    private Activity activity;
    private ArrayList<StateModel> statesList, mainStatesList;
    private StateDialogResult delegate;
    private ArrayAdapter<StateModel> stateAdapter;

    public StateSelectorDialog(Activity activity, ArrayList<StateModel> statesList, StateDialogResult delegate) {
        super(activity);
        this.activity = activity;
        this.statesList = statesList;
        this.delegate = delegate;
        // The master copy is taken only once, here, and holds every state that clearing the filter
        // can restore; later changes to the caller's list are not seen by it.
        mainStatesList = new ArrayList<>();
        mainStatesList.addAll(statesList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(activity.getResources().getString(R.string._select_state));
        setContentView(R.layout.dialog_state_selector);

        initUI();
    }

    private void initUI() {
        etSelectState = (EditText) findViewById(R.id.et_state);
        lvStates = (ListView) findViewById(R.id.lv_states);
        setListener();
        setAdapter();
    }

    private void setAdapter() {
        etSelectState.setHint(activity.getResources().getString(R.string.enter_state));
        // ArrayAdapter shows each StateModel through its toString. It reads from statesList, the
        // same object the watcher refills, so notifyDataSetChanged is enough to refresh the rows.
        stateAdapter = new ArrayAdapter<StateModel>(activity, android.R.layout.simple_dropdown_item_1line, statesList);
        lvStates.setAdapter(stateAdapter);
    }

    private void setListener() {
        etSelectState.addTextChangedListener(new StateTextWatcher());
        lvStates.setOnItemClickListener(new StatesListViewOnItemClickListener());
    }

    private class StatesListViewOnItemClickListener implements AdapterView.OnItemClickListener {


        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // position indexes the filtered statesList, which matches the rows on screen; for
            // example, after typing "N", row 0 is the first state whose name starts with N.
            delegate.setState(statesList.get(position));
            InputUtils.getInstance().hideKeyboard(activity, etSelectState);
            dismiss();
        }
    }

    private class StateTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String constraint = s.toString();
            ArrayList<StateModel> nStateModelList = null;
            // An empty field selects the full master list.
            if (constraint == null || constraint.length() == 0) {
                nStateModelList = (mainStatesList);
            } else {
                nStateModelList = new ArrayList<StateModel>();
                for (StateModel stateModel : mainStatesList) {
                    // The match is a case-insensitive prefix test: typing "ne" keeps "Nevada" and
                    // "New York" but not "Maine".
                    if (stateModel.getStateName().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                        nStateModelList.add(stateModel);
                    }
                }
            }

            // The list is cleared and refilled rather than replaced because the adapter holds this
            // exact object. statesList and mainStatesList are separate lists, so clearing one
            // never empties the master that addAll copies from.
            statesList.clear();
            statesList.addAll(nStateModelList);
            stateAdapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
