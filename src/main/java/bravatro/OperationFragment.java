/*
 * Shows the operations available to one user, along with a weather radio group and the user's
 * name. newInstance packs the name and list into arguments, onCreate unpacks them, and
 * onCreateView binds the views, wires the row-tap, long-press and cancel handlers and applies a
 * themed font. Every callback goes to the host stored in onAttach and cleared in onDetach, so taps
 * that arrive after detach are dropped. The inner adapter reads the shared typeface field each
 * time a row is drawn.
 */
package bravatro;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fr.evvolia.king.R;
import framework.affichage.desktop.ThemeManager;

/**
 * Lists the operations for one user. Tapping a row reports the user, the operation and the checked
 * weather button to the host, which onAttach requires to implement OperationListener.
 */
public class OperationFragment extends Fragment
{
    private ListView operationList;
    /**
     * Handed straight to the adapter as its backing list. onCreate substitutes an empty list when
     * the argument is missing, so an empty operation list shows no rows instead of failing.
     */
    private ArrayList<String> operations;
    private OperationListener listener;
    private RadioGroup meteoGroup;
    private TextView usernameView;
    private String userName;
    /**
     * Shared with OperationAdapter.getView. It is assigned only near the end of onCreateView,
     * after setupList, but rows are drawn after the view is returned, so they see the loaded font.
     */
    private Typeface typeface;

    public interface OperationListener
    {
        /**
         * meteoId is the view id of the checked RadioButton, or -1 when none is checked, as
         * reported by RadioGroup.getCheckedRadioButtonId.
         */
        void onOperationSelected(String user, String operation, int meteoId);
        void onUsernameLongPress2();
        void onCancel2();
    }

    /**
     * Reads operationList, usernameView and meteoGroup, so it must run inside onCreateView after
     * those views are bound.
     */
    private void setupList()
    {
        OperationAdapter adapter = new OperationAdapter(getActivity(), android.R.layout.simple_list_item_1, operations);
        operationList.setAdapter(adapter);

        operationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null) {
                    // The user is taken from the displayed username text rather than the userName
                    // field, and the operation from the adapter item at the tapped position.
                    listener.onOperationSelected(usernameView.getText().toString(), adapterView.getItemAtPosition(i).toString(), meteoGroup.getCheckedRadioButtonId());
                }
            }
        });
    }

    public OperationFragment() {

    }

    /**
     * onCreate reads these same key strings back from getArguments(). If one side is renamed alone, the field stays
     * null.
     */
    public static OperationFragment newInstance(String _userName, ArrayList<String> _operations)
    {
        OperationFragment frag = new OperationFragment();
        Bundle args = new Bundle();
        args.putString("user_select", _userName);
        args.putStringArrayList("operation_list", _operations);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rpat_operation, container, false);

        operationList = (ListView)view.findViewById(R.id.regpat_list_operation);

        TextView operationTitle = (TextView) view.findViewById(R.id.regpat_operation_title);
        usernameView = (TextView)view.findViewById(R.id.regpat_operation_username);
        meteoGroup = (RadioGroup) view.findViewById(R.id.regpat_btn_meteo_groupe);

        ImageView btnCancel = (ImageView)view.findViewById(R.id.regpat_btn_cancel);

        setupList();

        usernameView.setText(userName);
        usernameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onUsernameLongPress2();
                }
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel2();
                }
            }
        });

        // The font asset path is looked up through ThemeManager under a fixed key. The same key is
        // used by the other fragments, so they share one font.
        typeface = Typeface.createFromAsset(getActivity().getAssets(),  ThemeManager.getString("font_familly_default"));
        usernameView.setTypeface(typeface);
        operationTitle.setTypeface(typeface);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host reference turns every listener call in this fragment into a no-op once
        // detached.
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the interface fails right at attach time, not at the first tap.
        if (context instanceof OperationListener) {
            listener = (OperationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUserFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fields are filled only when arguments were set, as newInstance does.
        if (getArguments() != null) {
            userName = getArguments().getString("user_select");
            operations = getArguments().getStringArrayList("operation_list");
            if (operations == null) {
                operations = new ArrayList<>();
            }
        }
    }

    private class OperationAdapter extends ArrayAdapter<String>
    {
        public OperationAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the standard row built by super.getView and only changes the font of
            // android.R.id.text1, the text view that simple_list_item_1 provides.
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView)view.findViewById(android.R.id.text1);
            textView.setTypeface(typeface);
            return view;
        }
    }
}
