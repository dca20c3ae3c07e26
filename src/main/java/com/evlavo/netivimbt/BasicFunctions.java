/*
 * Contract shared by the screen activities: constants for the view ids of the common confirm,
 * cancel and option layout, plus handlers that take the clicked View and setup hooks for titles
 * and buttons.
 */
package com.evlavo.netivimbt;

import android.view.View;

public interface BasicFunctions {

    public static final int btnConfirm = R.id.btnConfirm;
    public static final int btnCancel = R.id.btnCancel;

    public static final int txtConfirm = R.id.txtConfirm;
    public static final int txtCancel = R.id.txtCancel;
    public static final int txtTitle = R.id.txtTitle;
    public static final int txtInput = R.id.txtInput;

    public static final int BtnOpt1 = R.id.btnOption1;
    public static final int BtnOpt2 = R.id.btnOption2;
    public static final int BtnOpt3 = R.id.btnOption3;
    public static final int TxtOpt1 = R.id.txtOption1;
    public static final int TxtOpt2 = R.id.txtOption2;
    public static final int TxtOpt3 = R.id.txtOption3;

    /**
     * Implementers may leave any of these methods empty.
     */
    void OpenNextWindow();

    void Cancel(View v);

    void Confirm(View v);

    void Option1(View v);

    void Option2(View v);

    void Option3(View v);

    void HideButtons();

    void InitTitles();

}
