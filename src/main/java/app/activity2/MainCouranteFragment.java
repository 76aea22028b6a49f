/*
 * Runs a panel for recording the current activity of a worker, identified by an agent code. The
 * user picks an activity code from a spinner or types it on an on-screen keyboard, then starts or
 * ends the activity. Everything turns on the int field state: 0 means no activity, 1 loading, 2
 * activity running, 3 agent code entry. setState switches the views, and the keyboard and button
 * listeners read state to decide what a press means. At creation the panel asks for its data with
 * FRAG_MAINCOUR_GET_STATE and stays in state 1 until a CMAINCOUR_STATE event arrives. Starting or
 * ending an activity sends an event and closes the hosting activity.
 */
package app.activity2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.config3.ConfigStore;
import app.shortcut.SortedEntry;
import fr.evvolia.king.R;
import framework.affichage.desktop.EventFragment;

/**
 * Fragment associé au panneau de calcul de main-courante.
 */
public class MainCouranteFragment extends EventFragment {

	/*
	 * Constantes
	 */
	
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH'h'mm");
	
	/**
	 * Label of the placeholder entry that findSelectedActivity builds when the typed code matches
	 * no listed activity; being static, it is shared by every instance.
	 */
	protected static String unknownActivityLabel = "Activité inconnue";
	
	/*
	 * Attributs
	 */
	
	// Liste des activités à afficher
	private final List<SortedEntry> activities = new ArrayList<SortedEntry>();
	
	// Etat actuel
	private int state = 0;
	
	// Activité en cours, si existante
	private SortedEntry currentActivity;
	
	// Date de début du l'activité en cours, si une activité est en cours, sinon undefined
	private Date startDate;
	
	/*
	 * Lien vers les contrôles de la vue
	 */
	
	private TextView codeAgentView;
	private ImageButton editCodeAgentButton;
	private Spinner activitySpinner;
	private TextView currentActivityLabel;
	private TextView startTimeView;
	private TextView entryLabel;
	private TextView entryView;
	private Button startStopButton;
	private KeyboardView keyboardView;
	
	/*
	 * Méthodes privées
	 */
	
	// Termine l'enregistrement de l'activité courante
	private void endActivity() {
		// Si l'activité a une description, notifier la valeur saisie et la date de fin
		if (currentActivity.hasDescription()) {
			// The typed value is sent as raw text, not parsed, and may be empty when the user
			// confirmed the dialog asking to stop without a value.
			notifyEventWithArgs("FRAG_MAINCOUR_FIN_ACTIVITE", 
					"FRAG_MAINCOUR_FIN_ACTIVITE_PARAM_VALEUR", entryView.getText().toString(),
					"FRAG_MAINCOUR_FIN_ACTIVITE_PARAM_DATE_FIN", new Date());
		}
		// Sinon, notifier seulement la date de fin
		else {
			notifyEventWithArgs("FRAG_MAINCOUR_FIN_ACTIVITE", 
					"FRAG_MAINCOUR_FIN_ACTIVITE_PARAM_DATE_FIN", new Date());
		}
		// Mise à jour "affichage actuel"
		currentActivity = null;
		// Fermer le panneau
		getActivity().finish();
	}
	
	// Démarre l'enregistrement de l'activité définie par le code spécifié
	private void startActivity(SortedEntry activity) {
		// An empty agent field is sent as 0; the keyboard handler caps typed codes at 8191, so
		// parseInt gets a small number.
		int codeAgent = (codeAgentView.getText().toString().length() > 0) ? 
				Integer.parseInt(codeAgentView.getText().toString())
				: 0;
		// Mise à jour des données de démarrage
		currentActivity = activity;
		// The same Date object is kept in the field and sent in the event.
		startDate = new Date();
		// Notifier les données de démarrage
		notifyEventWithArgs("FRAG_MAINCOUR_DEBUT_ACTIVITE", 
				"FRAG_MAINCOUR_DEBUT_ACTIVITE_PARAM_ACTIVITE", currentActivity, 
				"FRAG_MAINCOUR_DEBUT_ACTIVITE_PARAM_CODE_AGENT", codeAgent, 
				"FRAG_MAINCOUR_DEBUT_ACTIVITE_PARAM_DATE_DEBUT", startDate);
		// Fermer le panneau
		getActivity().finish();
	}
	
	// Renvoie l'activité sélectionnée
	private SortedEntry findSelectedActivity() {
		String entryText = entryView.getText().toString();
		// An empty entry counts as code 0, so with no activity keyed 0 the result is a placeholder
		// with key 0.
		int activityCode = Integer.parseInt((entryText != null && entryText.length() > 0) ? entryText : "0");
		for (SortedEntry selected : activities) {
			// Keys are compared as ints and the first match wins, e.g. entry "12" returns the
			// entry whose key is 12.
			if (selected.getKey() == activityCode)
				return selected;
		}
		// An unlisted code can still be started, e.g. a typed 57 gives SortedEntry(57,
		// unknownActivityLabel).
		return new SortedEntry(activityCode, unknownActivityLabel);
	}
	
	// Initialise le spinner
	private void setupSpinner() {
		// Créer une liste déroulante vide
		ArrayAdapter<SortedEntry> spinnerAdapter = new ArrayAdapter<SortedEntry>(
				getActivity(), 
				R.layout.simple_spinner_item, 
				activities);
		// The adapter wraps the activities list itself, so setActivities can refill that list in
		// place and only needs notifyDataSetChanged; it therefore relies on setupSpinner having
		// run first.
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activitySpinner.setPrompt("Activité à démarrer");
		activitySpinner.setAdapter(spinnerAdapter);
		activitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Only states 0 and 3 copy the chosen key into the entry; in state 2 the entry holds
			// the value being typed.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Lors de la sélection d'un item de la liste (afficher le code de l'activité sélectionnée si une activité n'est pas en cours)
				if (state == 0 || state == 3)
					entryView.setText("" + activities.get(position).getKey());
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// Lors de la désélection de l'item de la liste (vider la saisie si une activité n'est pas en cours)
				if (state == 0 || state == 3)
					entryView.setText("");
			}
		});
	}
	
	// Initialise la saisie du code agent
	private void setupCodeAgent() {
		// Restores the last agent code from ConfigStore, defaulting to 0, so the field shows "0"
		// rather than staying empty.
		int lastAgentCode = ConfigStore.getInt("last_code_agent", 0);
		codeAgentView.setText(""+lastAgentCode);
		editCodeAgentButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// In state 3 keyboard presses go to the agent code field instead of the entry
				// field.
				setState(3); // Etat saisie agent
			}
		});
	}
	
	// Gère le clavier
	private void setupKeyboard() {
		keyboardView.setPreviewEnabled(false);
		keyboardView.setBackgroundColor(Color.TRANSPARENT);
		keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
			public void onKey(int primaryCode, int[] keyCodes) {}
			public void onPress(int primaryCode) {}
			public void onRelease(int primaryCode) {
				// The key code is appended as a character, so the keyboard's digit keys produce
				// digit text.
				char primary = (char)primaryCode;
				switch (state) {
				case 1:
					// Etat "chargement en cours" => rien
					break;
				case 0:
					// Etat sans activité
					String entryStringValue = entryView.getText().toString();
					// The code entry keeps at most two characters and a third press starts over,
					// e.g. "1" then "5" gives "15", while "12" then "5" gives "5".
					entryView.setText(((entryStringValue.length() < 2) ? entryStringValue : "") + primary);
					int activityCode = Integer.parseInt(entryView.getText().toString());
					for (SortedEntry activity : activities) {
						if (activity.getKey() == activityCode) {
							// There is no break, so with duplicate keys the last match is
							// selected; the selection fires onItemSelected, which writes the same
							// key back into the entry.
							activitySpinner.setSelection(activities.indexOf(activity));
						}
					}
					break;
				case 2:
					// Etat avec activité
					entryStringValue = entryView.getText().toString();
					// The value entry keeps up to five characters and restarts on the sixth press,
					// e.g. "1234" then "9" gives "12349", which is then clamped.
					entryView.setText(((entryStringValue.length() < 4) ? entryStringValue : "") + primary);
					if (Integer.parseInt(entryView.getText().toString()) > 0x1fff)
						entryView.setText("8191");
					break;
				case 3:
					// Etat saisie agent
					if(primaryCode == -4){
						setState(0);
					}
					else {
						entryStringValue = codeAgentView.getText().toString();
						// Same rule as the value entry: up to five characters, clamped to 8191.
						codeAgentView.setText(((entryStringValue.length() < 4) ? entryStringValue : "") + primary);
						if (Integer.parseInt(codeAgentView.getText().toString()) > 0x1fff)
							codeAgentView.setText("8191");
					}
					break;
				}
			}
			public void onText(CharSequence text) {}
			public void swipeDown() {}
			public void swipeLeft() {}
			public void swipeRight() {}
			public void swipeUp() {}
		});
	}
	
	// Prépare le bouton de démarrage / arrêt de l'activité
	private void setupStartStopButton() {
		startStopButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (state == 1) // Etat "chargement en cours" => pas de clic
					return;
				else if (currentActivity == null) { // Etat sans activité => démarrer l'activité
					SortedEntry activity = findSelectedActivity();
					startActivity(activity);
				} else if (currentActivity.hasDescription() && entryView.getText().length() == 0) { 
					// Activité en cours nécessitant une entrée sans entrée => demander confirmation
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    builder.setTitle("Fin de l'activité");
				    builder.setMessage("Arrêter l'activité sans saisir de valeur ?");
				    builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							endActivity();
						}
					});
				    // "Non" only closes the dialog and leaves the activity running.
				    builder.setNegativeButton("Non", null);
				    builder.show();
				} else { // Activité en cours n'a pas besoin d'entrée ou valeur saisie => mettre fin à l'activité
					endActivity();
				}
			}
		});
	}
	
	// Remet en place une activité en cours
	private void resumeActivity(SortedEntry activity, int agentCode, Date startDate) {
		// Restores the running activity without sending any event; state 2 needs currentActivity
		// and startDate set before setState reads them.
		currentActivity = activity;
		this.startDate = startDate;
		codeAgentView.setText(""+agentCode);
		setState(2); // Etat avec activité
	}
	
	// Change l'état de l'affichage
	private void setState(int state) {
		// Read before the switch from the current entry text; states 0 and 3 write its key back,
		// so an empty entry becomes "0" and an unknown code stays as typed.
		SortedEntry selectedActivity = findSelectedActivity();
		switch (state) {
		case 1: // Etat "chargement en cours"
			editCodeAgentButton.setVisibility(View.INVISIBLE);
			activitySpinner.setVisibility(View.GONE);
			currentActivityLabel.setVisibility(View.VISIBLE);
			startTimeView.setVisibility(View.GONE);
			keyboardView.setVisibility(View.INVISIBLE);
			startStopButton.setText(R.string.chargement_en_cours);
			break;
		case 0: // Etat sans activité
			editCodeAgentButton.setVisibility(View.VISIBLE);
			activitySpinner.setVisibility(View.VISIBLE);
			currentActivityLabel.setVisibility(View.GONE);
			startTimeView.setVisibility(View.GONE);
			keyboardView.setVisibility(View.VISIBLE);
			codeAgentView.setTextColor(Color.WHITE);
			codeAgentView.setBackgroundResource(0);
			entryLabel.setText(R.string.code_act);
			entryView.setText(""+selectedActivity.getKey());
			entryView.setTextColor(Color.BLACK);
			entryView.setBackgroundResource(R.drawable.edittext_bg);
			entryView.setMinEms(2);
			keyboardView.setKeyboard(new Keyboard(getActivity(), R.xml.keyboard_king_maincourante_sans_ok));
			startStopButton.setText(R.string.demarer_activite);
			break;
		case 2: // Etat avec activité
			editCodeAgentButton.setVisibility(View.INVISIBLE);
			activitySpinner.setVisibility(View.GONE);
			currentActivityLabel.setVisibility(View.VISIBLE);
			startTimeView.setVisibility(View.VISIBLE);
			codeAgentView.setTextColor(Color.WHITE);
			codeAgentView.setBackgroundResource(0);
			currentActivityLabel.setText(currentActivity.toString());
			// startDate must not be null here; it is shown formatted as hours and minutes.
			startTimeView.setText(timeFormat.format(startDate));
			// The entry is cleared so the value for the activity is typed from scratch.
			entryView.setText("");
			if (currentActivity.hasDescription()) {
				entryLabel.setText(currentActivity.getDescription() + " :");
				entryView.setTextColor(Color.BLACK);
				entryView.setBackgroundResource(R.drawable.edittext_bg);
				entryView.setMinEms(3);
				// The keyboard is only shown when the activity asks for a value; otherwise it is
				// hidden and the entry is blanked out.
				keyboardView.setKeyboard(new Keyboard(getActivity(), R.xml.keyboard_king_maincourante_sans_ok));
				keyboardView.setVisibility(View.VISIBLE);
			} else {
				entryLabel.setText("");
				entryView.setTextColor(Color.WHITE);
				entryView.setBackgroundResource(0);
				keyboardView.setVisibility(View.GONE);
			}
			startStopButton.setText(R.string.fin_activite);
			break;
		case 3: // Etat "saisie code agent"
			editCodeAgentButton.setVisibility(View.INVISIBLE);
			activitySpinner.setVisibility(View.VISIBLE);
			currentActivityLabel.setVisibility(View.GONE);
			startTimeView.setVisibility(View.GONE);
			keyboardView.setVisibility(View.VISIBLE);
			codeAgentView.setTextColor(Color.BLACK);
			codeAgentView.setBackgroundResource(R.drawable.edittext_bg);
			// The agent code keyboard is a different layout from the one used for activity codes.
			keyboardView.setKeyboard(new Keyboard(getActivity(), R.xml.keyboard_king_maincourante_avec_ok));
			entryLabel.setText(R.string.code_act);
			entryView.setText(""+selectedActivity.getKey());
			entryView.setTextColor(Color.WHITE);
			entryView.setBackgroundResource(0);
			startStopButton.setText(R.string.demarer_activite);
			break;
		}
		// The field is assigned after the views change, so listeners fired during the switch still
		// see the previous state.
		this.state = state;
	}
	
	private void setActivities(List<SortedEntry> newActivities) {
		// The list is refilled in place because the spinner adapter holds this same list object.
		activities.clear();
		activities.addAll(newActivities);
		((ArrayAdapter<?>)activitySpinner.getAdapter()).notifyDataSetChanged();
		// -1 stands for no stored code, and then no preselection is tried.
		int lastActivity = ConfigStore.getInt("last_code_act", -1);
		boolean activitySelectionDone = false;
		if (lastActivity != -1) {
			for (SortedEntry activity : activities) {
				if (activity.getKey() == lastActivity) {
					activitySelectionDone = true;
					activitySpinner.setSelection(activities.indexOf(activity));
				}
			}
		}
		// Activité introuvable
		// Essayons de remettre l'ancien code pour encodage rapide
		if (!activitySelectionDone && lastActivity != -1) {
			// Runs 300 ms later so it comes after the setState call made by onEventReceived, which
			// would otherwise overwrite the entry; it is skipped if an activity was resumed.
			entryView.postDelayed(new Runnable() {
				public void run() {
					if (state != 2) { // Etat avec activité en cours
						entryView.setText(""+ lastActivity);
					}
				}
			}, 300);
		}
	}
	
	/*
	 * Méthodes publiques
	 */
	
	@Override
	protected void setupContent() {
		// RAS
	}

	@Override
	public void releaseResources() {
		// RAS
	}

	/*
	 * Méthodes associées à un Fragment
	 */
	
	@Override
	protected String getStateId() {
		return "calculmaincourante";
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.king_panel_main_courante;
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		// The view references below must be taken before any setup method runs, since they all use
		// them.
		super.onViewCreated(view, savedInstanceState);
		
		// Obtenir les références vers les contrôles
		codeAgentView = (TextView)view.findViewById(R.id.codeAgentTextView);
		editCodeAgentButton = (ImageButton)view.findViewById(R.id.editCodeAgentImageButton);
		activitySpinner = (Spinner)view.findViewById(R.id.choixActiviteSpinner);
		currentActivityLabel = (TextView)view.findViewById(R.id.labelActiviteEnCoursTextView);
		startTimeView = (TextView)view.findViewById(R.id.heureDebutActiviteTextView);
		entryLabel = (TextView)view.findViewById(R.id.labelSaisieCodeOuValeurTextView);
		entryView = (TextView)view.findViewById(R.id.saisieCodeOuValeurTextView);
		startStopButton = (Button)view.findViewById(R.id.startStopButton);
		keyboardView = (KeyboardView)view.findViewById(R.id.clavierKeyboardView);
		
		currentActivityLabel.setTextColor(Color.GREEN);
		
		// Initialiser les données
		setupCodeAgent();
		// The setup order matters: the spinner adapter must exist before any CMAINCOUR_STATE reply
		// reaches setActivities, and state 1 is set before the request so clicks and keys are
		// ignored until the reply.
		setupSpinner();
		setupStartStopButton();
		setupKeyboard();
		// Mettre en état chargement en cours
		setState(1);
		
		// Demander l'état
		notifyEvent("FRAG_MAINCOUR_GET_STATE");
		// Et gérer le cas où on n'a pas de réponse après 1 seconde
		view.postDelayed(new Runnable() {
			// The request is retried once after 1000 ms if still loading; no further retry is
			// scheduled.
			public void run() {
				if (state == 1) // Etat de chargement en cours
					notifyEvent("FRAG_MAINCOUR_GET_STATE");
			}
		}, 1000);
	}
	
	@Override
	public void onEventReceived(Object source, String eventName, Map<String, Object> args) {
		// The event name is compared case-insensitively and all other events are ignored.
		if (eventName.equalsIgnoreCase("CMAINCOUR_STATE")) {
			// The list passed in is copied into activities, so later changes to the sender's list
			// do not reach the spinner.
			setActivities((List<SortedEntry>)args.get("CMAINCOUR_STATE_PARAM_CODES_ACTIVITE"));
			if (args.containsKey("CMAINCOUR_STATE_PARAM_ACTIVITE_EN_COURS")) {
				// Whether the ACTIVITE_EN_COURS key is present decides between resuming in state 2
				// and the idle state 0; the agent code is unboxed to int.
				resumeActivity((SortedEntry)args.get("CMAINCOUR_STATE_PARAM_ACTIVITE_EN_COURS"), 
						(Integer)args.get("CMAINCOUR_STATE_PARAM_CODE_AGENT"), 
						(Date)args.get("CMAINCOUR_STATE_PARAM_DATE_DEBUT"));
			} else {
				setState(0);
			}
		}
	}
	
}
