/*
 * Builds two non-cancelable Holo dialogs with transparent window backgrounds whose buttons start a
 * target activity with FLAG_ACTIVITY_CLEAR_TOP. Labels and messages come from fixed positions in a
 * string list the caller supplies. Both return the created dialog without showing it, so the
 * caller must call show().
 */
package com.welnotro.navigator.backend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.welnotro.navigator.R;

import java.util.ArrayList;

public class NovaxDialog {

	/**
	 * baseStringList needs at least 80 entries: 78 and 79 form the question, while 23 and 24 label
	 * the negative and positive buttons. When targetAlternative is null, the negative button only
	 * dismisses.
	 */
	public static AlertDialog pairingDialog(ArrayList<String> baseStringList,
			final Context ctx, final Class<?> target,
			final Class<?> targetAlternative) {

		StringBuilder resuBuilder = new StringBuilder();
		resuBuilder.append(baseStringList.get(78)).append(". ")
				.append(baseStringList.get(79)).append("?");

		AlertDialog.Builder builder1 = new AlertDialog.Builder(ctx,android.R.style.Theme_Holo_Dialog_NoActionBar);
		builder1.setTitle(ctx.getResources().getString(R.string.app_name))
				.setMessage(resuBuilder.toString())
				.setCancelable(false)
				.setNegativeButton(baseStringList.get(23),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
                                if(targetAlternative!=null){
								ctx.startActivity(new Intent()
										.setClass(ctx, targetAlternative).setFlags(
												Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    }
								dialog.dismiss();
							}
						}
				).setPositiveButton(baseStringList.get(24),new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog,
									int id) {
								ctx.startActivity(new Intent()
										.setClass(ctx, target).setFlags(
												Intent.FLAG_ACTIVITY_CLEAR_TOP));
								dialog.dismiss();

							}
						});
		AlertDialog alertDialog = builder1.create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return alertDialog;

	}
	
	/**
	 * The message is flag, and the single button is labelled with entry 24. Pressing it starts
	 * target with extras reset=false, xaddress and testV=true, then finishes ctx, so ctx must be
	 * an Activity or the cast throws ClassCastException.
	 */
	public static AlertDialog successDialog(String flag, ArrayList<String> baseStringList,
			final Context ctx, final Class<?> target,final String bleMacAddress) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx,android.R.style.Theme_Holo_Dialog_NoActionBar);
		builder.setTitle(ctx.getResources().getString(R.string.app_name))
				.setIcon(R.drawable.ic_launcher).setMessage(flag).setCancelable(false)
                .setPositiveButton(baseStringList.get(24), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
					        	
							ctx.startActivity(new Intent()
                            .setClass(ctx, target).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("reset", false).putExtra("xaddress", bleMacAddress).putExtra("testV", true));
                            ((Activity) ctx).finish();
						}
					});
		AlertDialog alertDialog = builder.create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return alertDialog;

	}

}
