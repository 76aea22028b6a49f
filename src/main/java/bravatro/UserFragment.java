/*
 * Shows the current user name on a button. A tap confirms that name to the host, and a long press
 * opens UserSelectDialog to choose or type another. The name and suggestion list come from the
 * newInstance arguments. A non-empty name saved in the dialog replaces the userName field and the
 * button text, while a suggestion reported by the dialog goes straight to the host as onUserPicked
 * without changing the display. onResume opens the dialog by itself whenever the name is empty.
 */
package bravatro;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import fr.evvolia.king.R;
import framework.affichage.desktop.ThemeManager;

public class UserFragment extends Fragment
{
    private String userName;
    private ArrayList<String> userList;
    private UserListener listener;
    private Button userButton;

    public interface UserListener
    {
        void onUserPicked(String userName);
        void onUserConfirmed(String finalUserName);
    }

    public static UserFragment newInstance(String _userName, ArrayList<String> _userList)
    {
        UserFragment frag = new UserFragment();
        Bundle args = new Bundle();
        args.putString("user_select", _userName);
        args.putStringArrayList("list_user", _userList);
        frag.setArguments(args);
        return frag;
    }

    public UserFragment() {

    }

    private void onUserButtonLongClick(View view)
    {
        showUserSelectDialog();
    }

    private void onUserButtonClick(View view)
    {
        if (listener != null) {
            // Sends the userName field, which a dialog save may have replaced since creation.
            listener.onUserConfirmed(userName);
        }
    }

    private void showUserSelectDialog()
    {
        // Passes the same userList object that updateUserList refills in place. The dialog's
        // suggestions field therefore refers to this list.
        UserSelectDialog.show(getActivity().getSupportFragmentManager(), userList, new UserSelectDialog.SelectListener() {
            @Override
            public void onSuggestionPicked(String userName)
            {
                if (listener != null) {
                    listener.onUserPicked(userName);
                }
            }

            @Override
            public void onSaved(String userNameResult)
            {
                // An empty result leaves the name and button unchanged, so saving a blank field
                // keeps the previous name.
                if (!userNameResult.equals("")) {
                    userName = userNameResult;
                    userButton.setText(userName);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rpat_user, container, false);

        TextView label = (TextView)view.findViewById(R.id.frag_patuser_lbl);
        userButton = (Button)view.findViewById(R.id.frag_patuser_btn);

        userButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onUserButtonLongClick(view);
                // Returning true consumes the long press, so the tap handler does not also confirm
                // the user.
                return true;
            }
        });

        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUserButtonClick(view);
            }
        });

        userButton.setText(userName);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),  ThemeManager.getString("font_familly_default"));
        label.setTypeface(typeface);
        userButton.setTypeface(typeface);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // While no name is set, the dialog opens every time onResume runs.
        if (userName.equals("")) {
            showUserSelectDialog();
        }
    }

    public void updateUserList(ArrayList<String> _userList)
    {
        // Clears and refills the existing list instead of replacing the reference, so every holder
        // of the same object, such as an open dialog's suggestions, sees the new contents.
        // Requires onCreate to have set userList.
        userList.clear();
        userList.addAll(_userList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof UserListener) {
            listener = (UserListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUserFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            userName = getArguments().getString("user_select");
            userList = getArguments().getStringArrayList("list_user");
            if (userList == null) {
                userList = new ArrayList<>();
            }
        }
    }
}
