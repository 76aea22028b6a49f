/*
 * A dialog with an editable name field above a list of suggestions. show first dismisses any
 * dialog already registered under the shared tag. It then builds a new one, hands it the
 * suggestions and callback through setData, and shows it under that tag, so at most one instance
 * is managed at a time. Tapping a suggestion copies it into the field. The row's delete action
 * reports that item through onSuggestionPicked. Save sends the field text through onSaved and then
 * dismisses, while Cancel dismisses without any callback.
 */
package bravatro;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import fr.evvolia.king.R;

public class UserSelectDialog extends DialogFragment
{
    public interface SelectListener
    {
        void onSuggestionPicked(String userName);
        void onSaved(String userName);
    }

    private EditText identifierEdit;
    private ListView suggestionList;
    private Button saveButton;
    private Button cancelButton;

    private ArrayList<String> suggestions;
    private SelectListener listener;

    private static UserSelectDialog findDialog(FragmentManager manager)
    {
        // The tag must match the one passed to show in the static show method, or dismissExisting
        // finds nothing.
        return (UserSelectDialog) manager.findFragmentByTag("dialogUserName");
    }

    public static void dismissExisting(FragmentManager manager)
    {
        if (findDialog(manager) != null) {
            findDialog(manager).dismiss();
        }
    }

    /**
     * Must be called before the dialog's view is created, because setupSuggestions builds the
     * adapter from suggestions.
     */
    private void setData(ArrayList<String> _suggestions, SelectListener _listener)
    {
        suggestions = _suggestions;
        listener = _listener;
    }

    private void setupSuggestions()
    {
        IdentifiantAdapter usernameAdapter = new IdentifiantAdapter(getActivity(), R.layout.regpat_identifiant_dropdown_item, R.id.regpat_identifiant_text1, suggestions);
        usernameAdapter.setDeleteListener(new IdentifiantAdapter.OnDeleteListener() {
            @Override
            public void onItemDelete(IdentifiantAdapter adapter, int position)
            {
                if (listener != null) {
                    listener.onSuggestionPicked(adapter.getItem(position));
                }
            }
        });
        suggestionList.setAdapter(usernameAdapter);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only fills the edit field. Nothing reaches the listener until Save is pressed.
                identifierEdit.setText(adapterView.getItemAtPosition(i).toString());
            }
        });
    }
    public static void show(FragmentManager manager, ArrayList<String> _suggestions, SelectListener _listener)
    {
        // Removing the previous dialog first keeps two dialogs from stacking when show is called
        // again, for example from repeated onResume calls.
        dismissExisting(manager);

        UserSelectDialog selectDialog = new UserSelectDialog();
        selectDialog.setStyle(1, 0);
        selectDialog.setData(_suggestions, _listener);
        selectDialog.show(manager, "dialogUserName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rpat_user_listselect, container, false);

        identifierEdit = (EditText)view.findViewById(R.id.rp_edit_identifiant);
        suggestionList = (ListView)view.findViewById(R.id.rp_edit_identifiantlist);
        saveButton = (Button)view.findViewById(R.id.rp_btnSave);
        cancelButton = (Button)view.findViewById(R.id.rp_btnCancel);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSave(view);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel(view);
            }
        });

        setupSuggestions();

        return view;
    }

    public void onCancel(View view)
    {
        dismiss();
    }

    public void onSave(View view)
    {
        // The text may be empty. The listener is still called and decides what to do, and
        // UserFragment ignores an empty name.
        String identifierName = identifierEdit.getText().toString();
        if (listener != null) {
            listener.onSaved(identifierName);
        }

        dismiss();
    }
}
