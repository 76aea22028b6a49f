/*
 * Builds its KeyboardView2 in onCreateView and, in onViewCreated, gives it the dialpad layout and
 * itself as listener. Key labels come from a shortcut map that may arrive before or after the view
 * exists. Of the listener callbacks, only onRelease and onKeyClick act. A release passes the digit
 * to the jalnevia keyboard. A click first asks that keyboard to suppress its next digit, then
 * raises the shortcut event when the key has a shortcut.
 */
package vue.activite.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.shortcut.ShortcutRow;

import framework.affichage.desktop.EventFragment;
import framework.view.keyboard.KeyTag;
import framework.view.keyboard.KeyboardLayout;
import framework.view.keyboard.KeyboardView2;

import fr.evvolia.king.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialpad whose view is a KeyboardView2 built in code. Key releases go to the linked jalnevia
 * keyboard, and clicks on keys that have a shortcut raise an event to client listeners.
 */
public class VFrag_Keyboard_Dialpad extends EventFragment implements KeyboardView2.OnKeyboardActionListener 
{
    private KeyboardView2 m_frag_keyboard_dialpad;
    private VFrag_Keyboard_Jalnevia jalneviaFragment;
    /**
     * Copy of the map given to setShortcuts, keyed by key code; it stays null until then, which
     * turns off both labels and shortcut events.
     */
    private Map<Integer, ShortcutRow> m_shortcutKeyList;

    @Override
    protected int getLayoutId()
    {
        return 0;
    }

    @Override
    protected void setupContent() {

    }

    @Override
    protected String getStateId() {
        return null;
    }

    /**
     * This does nothing until the view exists, so it runs again from onResume and onAttach once
     * shortcuts are set. Each tag keeps the shortcut label and overrides the color only when the
     * shortcut gives one.
     */
    private void applyKeyDefinitions(){
        if (m_frag_keyboard_dialpad!=null) {
            Map<Integer, KeyTag> tagList=new HashMap<Integer, KeyTag>();
            // Keys that are not in the shortcut map get no tag in the map passed to the view.
            for (Map.Entry<Integer, ShortcutRow> shortcutKey : m_shortcutKeyList.entrySet()) {
                KeyTag tag = new KeyTag(shortcutKey.getValue().getLabel());
                if(shortcutKey.getValue().getTextColor()!=null) {
                    tag.setColor(shortcutKey.getValue().getTextColor());
                }
                if(shortcutKey.getValue().getBackgroundColor()!=null) {
                    tag.setBackgroundColor(shortcutKey.getValue().getBackgroundColor());
                }
                tagList.put(shortcutKey.getKey(), tag);
            }
            m_frag_keyboard_dialpad.setKeyDefinition(tagList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // The view is created in code with a null attribute set rather than inflated.
        m_frag_keyboard_dialpad = new KeyboardView2(getActivity(), null);

        return m_frag_keyboard_dialpad;
    }

   

	@Override
    public void onResume()
    {
        super.onResume();

        if (m_shortcutKeyList!=null){
            applyKeyDefinitions();
        }

    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);       

        // The dialpad keys come from the keyboard_king_dialpad XML, which is loaded each time the
        // view is created.
        KeyboardLayout jalneviaLayout = new KeyboardLayout(getActivity(),R.xml.keyboard_king_dialpad);
        m_frag_keyboard_dialpad.setKeyboard(jalneviaLayout);

        m_frag_keyboard_dialpad.setOnKeyboardActionListener(this);

    }

    public void setShortcuts(Map<Integer, ShortcutRow> shortcuts)
    {
        // The map is copied, so later changes to the caller's map do not reach the keyboard; a
        // null map throws NullPointerException here.
        this.m_shortcutKeyList = new HashMap<Integer, ShortcutRow>(shortcuts);
        applyKeyDefinitions();
       
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (m_shortcutKeyList!=null){
            applyKeyDefinitions();
        }
    }

    @Override
    public void releaseResources()
    {
        
    }

    @Override
    public void onPress(int primaryCode)
    {
       
    }

    @Override
    public void onRelease(int primaryCode)
    {
        // Releases are forwarded only after setJalneviaFragment has supplied a keyboard.
        if( jalneviaFragment != null )
            jalneviaFragment.onDigitKey(primaryCode);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes)
    {
        
    }

    @Override
    public void onText(CharSequence text)
    {
       
    }

    @Override
    public void swipeLeft()
    {
        
    }

    @Override
    public void swipeRight()
    {
       
    }

    @Override
    public void swipeDown()
    {
       
    }

    @Override
    public void swipeUp()
    {
      
    }

    @Override
    public void onEventReceived(Object source,String event,Map<String,Object> args) 
    {
        
    }

    /**
     * Until this is called, releases are dropped and clicks request no suppression.
     */
    public void setJalneviaFragment(VFrag_Keyboard_Jalnevia jalneviaFragment) {
        this.jalneviaFragment = jalneviaFragment;
    }

	@Override
	public void onKeyClick(int primaryCode) 
	{

        // The suppression request is sent for every click, whether or not the key has a shortcut.
        if(jalneviaFragment != null)
            jalneviaFragment.suppressNextDigit();
        if(m_shortcutKeyList  != null && m_shortcutKeyList.containsKey(primaryCode))
        {
            // The event carries the ShortcutRow under the value key and 1 as the click type.
            notifyClientEventWithArgs("EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED","EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED_PARAM_VALUE",m_shortcutKeyList.get(primaryCode),
    			"EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED_PARAM_CLICK_TYPE", 1);
        }
	}
}
