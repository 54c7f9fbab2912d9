/*
 * Shows a centred splash image on a black full screen, then moves on to the next screen after 3
 * seconds or on any key press. equals serves as a two-step setter: its first call stores the
 * midlet and its second call stores the next screen and starts the timer. When I.reserved is
 * nonzero, a numeric password box must receive a matching number before the next screen appears.
 */
package N;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class Splash
extends FullCanvas
implements CommandListener
{
	private ML           midlet= null;
	private Displayable  nextDisplayable= null;
	private Image        splashImage= null;
	private Timer        timer= null;

	/**
	 * The first call takes the midlet and the second takes the next Displayable; later calls do
	 * nothing, and the method always returns false.
	 */
	public boolean equals(final Object obj) {
		if (midlet == null) {
			midlet= (ML) obj;
			try {
				splashImage= Image.createImage("/Images/Splash.png");
			} catch (final Exception ex) {
			}
		} else if (nextDisplayable == null) {
			nextDisplayable= (Displayable) obj;
			startTimer();
		}
		return false;
	}

	/**
	 * Cancels any earlier timer, so only one pending switch exists.
	 */
	private void startTimer() {
		if (timer != null)
			timer.cancel();

		timer = new Timer();
		final TimerTask timerTask = new TimerTask() {
			public void run() {
				if (timer != null)
					showNext();
			}
		};

		repaint();
		timer.schedule(timerTask, 3000);
	}

	/**
	 * Both the timer and a key press lead here, and cancelling stops the other path from firing
	 * again.
	 */
	private void showNext() {
		timer.cancel();
		// A nonzero I.reserved requires the entered number to equal it before the next screen is shown.
		if (I.reserved != 0) {
			// Up to 9 digits are accepted, and the entry is masked as a password.
			final TextBox dialog= new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
			Display.getDisplay(midlet).setCurrent(dialog);
			dialog.addCommand(new Command(ML.Text(5),  Command.BACK, 1));
			dialog.addCommand(new Command(ML.Text(35), Command.OK,   1));
			dialog.setCommandListener(this);
		} else
			Display.getDisplay(midlet).setCurrent(nextDisplayable);
	}

	public void commandAction(final Command cmd, final Displayable displayable) {
		if (cmd.getCommandType() == Command.OK) {
			try {
				// Non-numeric input and wrong numbers both lead to the error alert.
				final int num= Integer.parseInt(((TextBox) displayable).getString());
				if (num == I.reserved) {
					Display.getDisplay(midlet).setCurrent(nextDisplayable);
					return;
				}
			} catch (final NumberFormatException ex) {
			}
			// After the alert the password box is shown again for another try.
			Display.getDisplay(midlet).setCurrent(
					new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), displayable);
		} else
		    midlet.exitRequested();
	}

	public void paint(final Graphics g) {
		final int width=  getWidth();
		final int height= getHeight();

		g.setColor(0x00000000);
		g.fillRect(0, 0, width, height);

		if (splashImage != null)
			g.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Any key skips the remaining wait.
	 */
	public void keyPressed(final int keyCode) {
		showNext();
	}
}
