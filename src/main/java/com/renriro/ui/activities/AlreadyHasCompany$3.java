package com.renriro.ui.activities;

import android.content.DialogInterface;

final class AlreadyHasCompany$3 implements DialogInterface.OnClickListener {
    final AlreadyHasCompany company;

    AlreadyHasCompany$3(AlreadyHasCompany company) {
        this.company = company;
    }

    /**
     * Only dismisses, leaving the user on the company choice screen.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
