/*
 * Abstract base for game screens built on GameCanvas. Subclasses supply painting, the per-frame
 * update, state entry and exit, and selection handling. setupLayout opens a text dialog by
 * claiming the shared overlay slot and filling menuState with the dialog's centre, size, soft-key
 * labels and their selections.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen
  extends GameCanvas 
{
	protected static boolean pending = true;

	protected abstract void paint2(Graphics g)
		throws Exception;

	protected abstract void enterState()
		throws Exception;

	protected abstract void leaveState()
		throws Exception;

	protected abstract void update()
		throws Exception;

	protected abstract void applySelection()
		throws Exception;

	protected static final void resetAll()
	{
		pending = true;
		requestRedraw();
	}

	protected final void setupLayout(short text,
			short leftLabel, short rightLabel, short leftSelection, short rightSelection)
	{
		// Only one dialog is open at a time; while an overlay is set, later calls do nothing.
		if (overlay == null)
		{
			overlay = this;
			overlayActive = true;
			menu = layoutText(text, makeRect(17, 39, 115, 97 + 40), 1, 4, true);
			int autoClose = 0;

			// Without labels no extra line is reserved, and the dialog closes by itself
			if (leftLabel == -1 && rightLabel == -1)
			{
				autoClose = 1;
			}

			int padding = 0;

			if (autoClose == 0)
			{
				padding = 2 + fontHeightOf(0);
			}

			// Centre is the midpoint of the bounds held in menu and size is their span plus 4; for
			// example, bounds 20 and 120 give centre 70 and width 104.
			menuState[0] = ((short)((menu[7] + menu[5]) >> 1));
			menuState[2] = ((short)((menu[7] - menu[5]) + 4));
			menuState[1] = ((short)((menu[8] + menu[6]) >> 1));
			menuState[3] = ((short)((menu[8] - menu[6]) + 4));
			// The label row's padding grows the height by its full amount and moves the centre
			// down by half, so only the bottom edge extends.
			menuState[1] =
				((short)(menuState[1] + (padding / 2)));
			menuState[3] =
				((short)(menuState[3] + padding));
			menuState[4] = leftLabel;
			menuState[5] = rightLabel;
			menuState[6] = leftSelection;
			menuState[7] = rightSelection;
			menuState[8] = 0;
			menuState[9] = 0;
			// The value is -1 when labels are shown and -2 when the dialog auto-closes.
			menuState[10] = ((short)(-1 - autoClose));
		}
	}
}
