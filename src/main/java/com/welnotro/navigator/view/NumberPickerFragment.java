/*
 * Shows a dialog with a scrolling picker whose choices are strings built from the fragment
 * arguments, and hands the chosen string to a target fragment. The "num" argument selects one of
 * five lists. Lists 1 to 3 are whole numbers from "min" to "max", and lists 4 and 5 are fixed
 * decimal ranges. Pressing OK maps the picker index back through the same array that fed the
 * display. It then calls the target fragment's onActivityResult with RESULT_OK and the extras
 * "result" and "flag". The arguments bundle and a target fragment must both be set before the
 * dialog is created.
 */
package com.welnotro.navigator.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.welnotro.navigator.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("InflateParams")
public class NumberPickerFragment extends DialogFragment {

	public OnNumberSetListener listener;

	private NumberPicker numberPicker;

	private String[] angle, rotation, climb;
	private String[] midBand, slowDown;

	private int flag;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		// Kept in a field because the OK handler runs later and must read the same array chosen
		// here.
		flag = getArguments().getInt("num");

		final String tvString = getArguments().getString("title");
		final int bgId = getArguments().getInt("bgId");
		final String okString = getArguments().getString("ok");
		final String cancelString = getArguments().getString("cancel");

		// Limits arrive as floats and are truncated toward zero, so min 2.9 and max 6.7 give "2"
		// to "6".
		final int max = (int) (getArguments().getFloat("max"));
		final int min = (int) (getArguments().getFloat("min"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				android.R.style.Theme_Holo_Dialog);

		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(tvString);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog, null);
		builder.setView(view);
		if (view != null) {

			final ImageView iv = (ImageView) view
					.findViewById(R.id.imageViewdafsdfsdf1);
			iv.setImageResource(bgId);

			numberPicker = (NumberPicker) view.findViewById(R.id.myNumber);
			numberPicker.setWrapSelectorWheel(true);
			setNumberPickerTextColor(numberPicker, Color.WHITE);

			// Each branch keeps its strings in its own field and shows them as the wheel labels,
			// with index 0 being the first entry. For flag 1 with min -10 and max 10 there are 21
			// entries, and the wheel starts at index 10, which is "0".
			if (flag == 1) {
				angle = createArray(min, max, 1);
				numberPicker.setDisplayedValues(angle);
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(angle.length - 1);

				numberPicker.setValue(angle.length / 2);

				numberPicker.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(final int value) {
						return angle[value];
					}
				});
			} else if (flag == 2) {
				rotation = createArray(min, max, 1);
				numberPicker.setDisplayedValues(rotation);
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(rotation.length - 1);

				numberPicker.setValue(rotation.length / 2);

				numberPicker.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(final int value) {
						return rotation[value];
					}
				});
			} else if (flag == 3) {
				climb = createArray(min, max, 1);
				numberPicker.setDisplayedValues(climb);
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(climb.length - 1);

				numberPicker.setValue(climb.length / 2);

				numberPicker.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(final int value) {
						return climb[value];
					}
				});
			} else if (flag == 4) {
				// Gives "0.1", "0.2" and "0.3", starting on the first.
				midBand = createArray(0.1f, 0.3f, 0.1f);
				numberPicker.setDisplayedValues(midBand);
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(midBand.length - 1);

				numberPicker.setValue(0);
				numberPicker.setWrapSelectorWheel(true);

				numberPicker.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(final int value) {
						return midBand[value];
					}
				});
			} else if (flag == 5) {
				// Gives 31 entries from "1.0" to "4.0", starting on the last.
				slowDown = createArray(1f, 4f, 0.1f);
				numberPicker.setDisplayedValues(slowDown);
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(slowDown.length - 1);

				numberPicker.setValue(slowDown.length - 1);
				numberPicker.setWrapSelectorWheel(true);

				numberPicker.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(final int value) {
						return slowDown[value];
					}
				});
			}

			// Blocking descendant focus keeps the inner text field from taking focus, so values
			// are scrolled to rather than typed.
			numberPicker
					.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		}

		builder.setNegativeButton(cancelString,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dismiss();
					}
				});

		builder.setPositiveButton(okString,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						// The picker value is an index into the array, not the number itself. If
						// num is outside 1 to 5, nothing maps it and result stays null.
						int value = numberPicker.getValue();
						String result = null;

						System.out.println("numberPicker value : " + value);

						if (flag == 1) {
							result = angle[value];
						} else if (flag == 2) {
							result = rotation[value];
						} else if (flag == 3) {
							result = climb[value];
						} else if (flag == 4) {
							result = midBand[value];
						} else if (flag == 5) {
							result = slowDown[value];
						}

						System.out.println("numberPicker  value : " + result);

						Intent i = new Intent();

						Bundle extras = new Bundle();
						extras.putString("result", result);
						extras.putInt("flag", flag);

						i.putExtras(extras);

						// The result goes straight to the target fragment's onActivityResult, not
						// through the activity, with the request code given to setTargetFragment.
						getTargetFragment().onActivityResult(
								getTargetRequestCode(), Activity.RESULT_OK, i);

						dismiss();

					}
				});

		Dialog dialog = builder.create();
		// A transparent window background leaves only the inflated layout, including the bgId
		// image, visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	public void setOnNumberSetListener(final OnNumberSetListener resultListener) {
	}

	public static interface OnNumberSetListener {
		public void onNumberSet(int num, String value, View view);
	}

	// Colours the wheel through the private paint field of NumberPicker.
	public static boolean setNumberPickerTextColor(
			final NumberPicker numberPicker, final int color) {

		// Wheel labels are drawn with a private Paint, while the centre value is an EditText
		// child, so both are recoloured. The loop looks for that child.
		final int count = numberPicker.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = numberPicker.getChildAt(i);
			if (child instanceof EditText) {
				try {
					Field selectorWheelPaintField = numberPicker.getClass()
							.getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint) selectorWheelPaintField.get(numberPicker))
							.setColor(color);
					((EditText) child).setTextColor(color);
					numberPicker.invalidate();
					// Success is reported as soon as the first EditText child is handled.
					// Reflection failures are swallowed, and the loop moves on and ends in false.
					return true;
				} catch (NoSuchFieldException | IllegalAccessException
						| IllegalArgumentException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Inclusive range in steps of step: 2, 6, 2 gives "2", "4", "6". If min is greater than
	 * max the array is empty.
	 */
	public String[] createArray(final int min, final int max,
			final int step) {

		ArrayList<String> dynamicList = new ArrayList<>();

		for (int i = min; i < max + step; i = i + step) {
			dynamicList.add(String.valueOf(i));
		}

		String[] staticSelection = dynamicList
				.toArray(new String[dynamicList.size()]);

		return staticSelection;
	}

	public String[] createArray(final float min, final float max,
			final float step) {

		ArrayList<String> dynamicList = new ArrayList<>();

		// the extra tenth of a step keeps max despite float rounding
		for (float i = min; i < (max + step / 10); i = i + step) {

			// One decimal place rounds away float drift in the running sum, so a value slightly
			// off 0.3 still prints as "0.3".
			String v = String.format(Locale.US, "%.1f", i).replace(",", ".");
			dynamicList.add(v);
		}

		String[] staticSelection = dynamicList
				.toArray(new String[dynamicList.size()]);

		return staticSelection;
	}

}
