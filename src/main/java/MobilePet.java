/*
 * Builds one GameContext, one Inventory and the three game canvases on the first startApp, with
 * all three games sharing that inventory and context. It shows an implicit List menu whose
 * selection picks a game. Picking an entry reloads that game's resources if they were purged,
 * calls start and puts the game on screen. showMenu purges whichever game is current before it
 * returns to the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

// the MIDlet: a menu that starts the three games
public final class MobilePet extends MIDlet implements CommandListener {

	private GameContext services;
	private Inventory inventory;
	private FeedGameCanvas feedGame;
	private PlayGameCanvas playGame;
	private StrengthGameCanvas strengthGame;
	private List menu;
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);

	protected void startApp() {
		// startApp runs again after a pause, so the games and what they credited are kept
		if (menu == null) {
			services = new GameContext();
			inventory = new Inventory();
			feedGame = new FeedGameCanvas(this, inventory, services);
			playGame = new PlayGameCanvas(this, inventory, services);
			strengthGame = new StrengthGameCanvas(this, inventory, services);
			menu = new List("MobilePet", List.IMPLICIT, new String[] { "Feeding Time", "Walkies!", "Exercise Time" }, null);
			menu.addCommand(exitCommand);
			menu.setCommandListener(this);
		}
		showMenu();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// purges the game that was showing and shows the menu
	public void showMenu() {
		// The current displayable must be read before setCurrent(menu) replaces it; if it is not
		// one of the games, such as the menu itself, nothing is purged.
		Displayable shown = Display.getDisplay(this).getCurrent();
		if (shown == feedGame) {
			feedGame.purgeResources();
		} else if (shown == playGame) {
			playGame.purgeResources();
		} else if (shown == strengthGame) {
			strengthGame.purgeResources();
		}
		Display.getDisplay(this).setCurrent(menu);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			notifyDestroyed();
			return;
		}
		Canvas game;
		// Exit returns above, so every other command, including List.SELECT_COMMAND from the
		// implicit list, is treated as a selection; any index other than 0 or 1 opens the strength
		// game.
		switch (menu.getSelectedIndex()) {
		case 0:
			if (feedGame.isResourcesPurged())
				feedGame.loadResources();
			feedGame.start();
			game = feedGame;
			break;
		case 1:
			if (playGame.isPurged())
				playGame.loadResources();
			playGame.start();
			game = playGame;
			break;
		default:
			if (strengthGame.isPurged())
				strengthGame.loadResources();
			strengthGame.start();
			game = strengthGame;
			break;
		}
		Display.getDisplay(this).setCurrent(game);
	}
}
