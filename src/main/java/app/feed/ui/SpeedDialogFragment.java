/*
 * Shows the layouts as a single-choice list in a Material alert dialog; a tap reports the chosen
 * name and dismisses the dialog at once. The module and the listeners are plain fields set by the
 * caller rather than arguments, so a recreated instance has them null.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.phone.shop.app.R;

import java.util.Arrays;

/**
 * Lists the layout names that ArticleListFragment.applyLayout knows, the module's current one
 * checked, and hands the choice to the LayoutListener.
 */
public class SpeedDialogFragment extends DialogFragment
{
	/**
	 * The order matters: an index in this array is both the checked row and the which value of a
	 * tap.
	 */
	public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "CARD_FLAT", "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "GRID", "GRID_COMPACT", "TILE"};

	public interface LayoutListener
	{
		void onLayoutSelected(String layout);
	}

	public Long moduleId;
	public Module module;
	public LayoutListener listener;
	public DialogInterface.OnDismissListener onDismissListener;

	public static SpeedDialogFragment newInstance()
	{
		return new SpeedDialogFragment();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
	{
		this.onDismissListener = onDismissListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// indexOf gives -1 for a null module or for a layout not in LAYOUTS, and -1 checks no row.
		int checked = module != null ? Arrays.asList(LAYOUTS).indexOf(module.getLayout()) : -1;
		return new MaterialAlertDialogBuilder(requireActivity()).setTitle(R.string.layout)
																.setSingleChoiceItems(LAYOUTS, checked, (dialog, which) ->
																{
																	if (listener != null)
																	{
																		// Example: tapping the third row gives which 2 and
																		// reports CARD_FLAT.
																		listener.onLayoutSelected(LAYOUTS[which]);
																	}
																	dismiss();
																})
																.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Forwarded after the base handling, so the caller hears of every dismissal, whether it
		// comes from a choice or from a cancel.
		if (onDismissListener != null)
		{
			onDismissListener.onDismiss(dialog);
		}
	}
}
