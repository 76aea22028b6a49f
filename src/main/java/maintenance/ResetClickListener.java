/*
 * Turns a confirmed reset dialog into a table reset. VAct_Bdd.onLongClick picks a code, the
 * ResetAction constructor stores it in resetCode, and a click on the positive button maps it to
 * one of the owner's reset methods.
 */
package maintenance;

import android.content.DialogInterface;

class ResetClickListener extends VAct_Bdd.ResetAction
{
    final VAct_Bdd owner;

    ResetClickListener(VAct_Bdd i_owner, int i_code) {
        // ResetAction is an inner class of VAct_Bdd, so its constructor needs an enclosing
        // instance; the qualified i_owner.super call supplies it, and owner keeps the same
        // activity for the reset calls.
        i_owner.super(i_code);
        owner = i_owner;
    }

    /**
     * dialog and which are ignored because this listener is only attached as the positive button.
     * Codes 1 to 17 must stay in step with onLongClick: a long press on the zad label gives 14,
     * which calls resetZadTable.
     */
    public void onClick(DialogInterface dialog, int which)
    {
        switch (resetCode) {
            case 1:
                owner.resetPkTable();
                break;
            case 2:
                owner.resetAutorouteTable();
                break;
            case 3:
                owner.resetFluTable();
                break;
            case 4:
                owner.resetAmaTable();
                break;
            case 5:
                owner.resetTypeAmaTable();
                break;
            case 6:
                owner.resetPrSizeTable();
                break;
            case 7:
                owner.resetRefPrTable();
                break;
            case 8:
                owner.resetShortcutsFile();
                break;
            case 9:
                owner.resetRoiTable();
                break;
            case 10:
                owner.resetTypeRoiTable();
                break;
             case 11:
                owner.resetDefConfTable();
                break;
             case 12:
                owner.resetIconeAmaTable();
                break;
             case 13:
                owner.resetDocAmaTable();
                break;
             case 14:
                 owner.resetZadTable();
                 break;
             case 15:
                 owner.resetCdbTable();
                 break;
             case 16:
                 owner.resetZoneMobiliteTable();
                 break;
             case 17:
                 owner.resetDefmoTable();
                 break;
             // Code 0, kept by onLongClick when the pressed view matches no label, lands here and
             // resets nothing.
             default:
                 break;
        }
    }
}
