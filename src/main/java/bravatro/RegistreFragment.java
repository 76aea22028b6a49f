/*
 * A form for recording one event for a given user and operation: pick an event from a list, pick
 * the weather, optionally type a comment and tick a follow-up box, then validate. onCreate fills
 * the fields from the newInstance arguments and restores the chosen event index from saved state.
 * onCreateView binds the views, re-checks the weather button, reapplies the event pick and shows
 * or hides the comment widgets according to two flags. The validate button is visible only while
 * both a weather button and an event are selected. This is recomputed on every event tap and
 * weather change. submit turns the weather id into a label and sends everything to the host
 * attached in onAttach.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.logbook.SelectableTypefaceAdapter;
import fr.evvolia.king.R;
import framework.affichage.desktop.ThemeManager;

public class RegistreFragment extends Fragment
{
    private TextView operationView;
    private TextView usernameView;
    private ListView eventList;
    private EditText commentEdit;
    private CheckBox suiteCheck;
    private RadioGroup meteoGroup;
    private ArrayList<String> events;
    private ImageView validateButton;

    private String userName;
    private String operationName;
    /**
     * Radio button id taken from the arguments and passed to meteoGroup.check in onCreateView;
     * getInt yields 0 when the key is absent.
     */
    private int meteo;
    /**
     * Index into events, where -1 means nothing is picked yet. It is written in onSaveInstanceState and read back
     * in onCreate, so the pick survives recreation.
     */
    private int selectedEvent = -1;
    /**
     * Together with withSuite, decides which parts of the comment block onCreateView shows.
     */
    private boolean withComment;
    private boolean withSuite;

    private Typeface typeface;

    private RegistreListener listener;

    public interface RegistreListener
    {
        void onRegistreValidated(String user, String operation, String event, String meteo, String comment, boolean followup);
        void onUsernameLongPress();
        void onOperationLongPress(String user);
        void onCancel();
    }

    private void updateValidateVisibility()
    {
        // INVISIBLE rather than GONE keeps the button's space in the layout. Example: weather
        // checked (id not -1) but selectedEvent still -1 gives INVISIBLE; once an event is tapped,
        // both conditions hold and it becomes VISIBLE.
        validateButton.setVisibility(meteoGroup.getCheckedRadioButtonId() != -1 && selectedEvent != -1 ? View.VISIBLE : View.INVISIBLE);
    }

    private String selectedMeteoText()
    {
        // Maps the checked id to a localized label. Any other id, including -1 for nothing
        // checked, yields an empty string.
        int meteoId = meteoGroup.getCheckedRadioButtonId();

        if (meteoId == R.id.regpat_btn_meteo_soleil) {
            return getResources().getString(R.string.regpat_meteo_type_soleil);
        } else if (meteoId == R.id.regpat_btn_meteo_nuage) {
            return getResources().getString(R.string.regpat_meteo_type_nuage);
        } else if (meteoId == R.id.regpat_btn_meteo_neige) {
            return getResources().getString(R.string.regpat_meteo_type_neige);
        }  else if (meteoId == R.id.regpat_btn_meteo_verglas) {
            return getResources().getString(R.string.regpat_meteo_type_verglas);
        } else if (meteoId == R.id.regpat_btn_meteo_pluie) {
            return getResources().getString(R.string.regpat_meteo_type_pluie);
        } else {
            return "";
        }
    }

    private void setupEventList()
    {
        // The typeface must already be loaded here because it is passed to the adapter's
        // constructor; onCreateView creates it before calling this method.
        final SelectableTypefaceAdapter adapter = new SelectableTypefaceAdapter(getActivity(), android.R.layout.simple_list_item_1, events, typeface);
        // Reapplies a pick restored from saved state in onCreate.
        if (selectedEvent > -1) {
            adapter.setSelectedPosition(selectedEvent);
        }
        eventList.setAdapter(adapter);

        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The pick is kept both in the adapter and in selectedEvent. The field is what
                // gets saved, read by submit and tested for validate visibility.
                adapter.setSelectedPosition(i);
                selectedEvent = i;

                updateValidateVisibility();

                // Asks the list to redraw its rows after the adapter's selected position changes.
                adapter.notifyDataSetChanged();
            }
        });
    }

    public RegistreFragment() {

    }

    /**
     * onCreate reads these key strings back from getArguments(). _meteoId is a radio button id and is passed to
     * check() as is.
     */
    public static RegistreFragment newInstance(String _userName, String _operationName, int _meteoId, boolean _withComment, boolean _withSuite, ArrayList<String> _events)
    {
        RegistreFragment frag = new RegistreFragment();

        Bundle args = new Bundle();
        args.putString("user_select", _userName);
        args.putInt("meteo", _meteoId);
        args.putString("operation_select", _operationName);
        args.putBoolean("with_commentaire", _withComment);
        args.putBoolean("with_suite", _withSuite);
        args.putStringArrayList("event_list", _events);

        frag.setArguments(args);
        return frag;
    }

    private void submit()
    {
        if (listener != null) {
            // events.get(selectedEvent) relies on submit being reachable only through the validate
            // button, which is visible only while selectedEvent is not -1. The comment and
            // follow-up values are read even when those widgets are hidden.
            listener.onRegistreValidated(usernameView.getText().toString(), operationView.getText().toString(), events.get(selectedEvent), selectedMeteoText(), commentEdit.getText().toString(), suiteCheck.isChecked());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rpat_registre, container, false);

        // Loaded first, since setupEventList and the setTypeface calls below all use it.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), ThemeManager.getString("font_familly_default"));

        eventList = (ListView) view.findViewById(R.id.regpat_list_event);
        operationView = (TextView) view.findViewById(R.id.regpat_registre_operation);
        usernameView = (TextView) view.findViewById(R.id.regpat_registre_username);
        meteoGroup = (RadioGroup)view.findViewById(R.id.regpat_btn_meteo_groupe);
        ImageView btnCancel = (ImageView) view.findViewById(R.id.regpat_btn_cancel);
        validateButton = (ImageView)view.findViewById(R.id.regpat_btn_valide);

        ViewGroup commentBlock = (ViewGroup)view.findViewById(R.id.regpat_registre_content_commentaire);
        TextView commentLabel = (TextView)view.findViewById(R.id.regpat_registre_content_commentaire_lbl);
        commentEdit = (EditText)view.findViewById(R.id.regpat_registre_content_commentaire_edit);
        suiteCheck = (CheckBox) view.findViewById(R.id.regpat_registre_content_commentaire_suite);

        setupEventList();

        usernameView.setText(userName);
        usernameView.setTypeface(typeface);
        usernameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onUsernameLongPress();
                }
                return true;
            }
        });

        operationView.setText(operationName);
        operationView.setTypeface(typeface);
        operationView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onOperationLongPress(usernameView.getText().toString());
                }
                return true;
            }
        });

        // The weather button is checked before the change listener is attached, so this initial
        // check triggers no callback. The explicit updateValidateVisibility call at the end of
        // onCreateView covers it instead.
        meteoGroup.check(meteo);
        meteoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateValidateVisibility();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // The block shows if either flag is set. Example: withComment false and withSuite true
        // gives a visible block with the label and edit text GONE and only the checkbox shown.
        commentBlock.setVisibility(withComment || withSuite ? View.VISIBLE : View.GONE);
        commentLabel.setVisibility( withComment ? View.VISIBLE : View.GONE);
        commentLabel.setTypeface(typeface);
        commentEdit.setVisibility( withComment ? View.VISIBLE : View.GONE);
        commentEdit.setTypeface(typeface);
        suiteCheck.setVisibility(withSuite ? View.VISIBLE : View.GONE);
        suiteCheck.setTypeface(typeface);

        // Sets the initial validate state from the restored weather and event, because neither
        // listener has fired yet.
        updateValidateVisibility();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the event index is saved here. onCreate reads it back under the same key.
        outState.putInt("event_position", selectedEvent);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the interface fails at attach time.
        if (context instanceof RegistreFragment.RegistreListener) {
            listener = (RegistreListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUserFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            userName = getArguments().getString("user_select");
            operationName = getArguments().getString("operation_select");
            meteo = getArguments().getInt("meteo");
            events = getArguments().getStringArrayList("event_list");
            withComment = getArguments().getBoolean("with_commentaire");
            withSuite = getArguments().getBoolean("with_suite");
            if (events == null) {
                events = new ArrayList<>();
            }
        }

        if (savedInstanceState != null) {
            // Only the event index comes from saved state. Everything else is re-read from getArguments()
            // each time.
            selectedEvent = savedInstanceState.getInt("event_position");
        }
    }
}
