/*
 * The start takes up the game kept in slot 3: a game quit from the party menu runs again at the
 * next start, without the slot browser, at the place left with its gold and party.
 */
import org.junit.Assert;
import org.junit.Test;

public class ResumeTest {

	@Test
	public void gameQuitFromThePartyMenuIsTakenUpAtTheNextStart() throws Exception {
		Phone.newGame();
		Phone.walk(Phone.DOWN, 1);
		Game.saveData.gold = 1234;
		Game.saveData.members[1].hp = 7;
		// The party menu's last row, Quit, and its first option
		Phone.menu();
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.partyMenu(25);
		Phone.keys(Phone.UP, Phone.FIRE);
		Phone.waitUntil("slot browser", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.phase() == 2 && DataReader.current == null;
			}
		});

		// The next start, as a new run: no save read yet, the start-up from its beginning
		Phone.set(Game.class, "slotLoaded", new boolean[4]);
		Phone.set(Game.class, "slotData", new byte[4][]);
		Phone.set(DataReader.class, "phase", Integer.valueOf(0));
		Phone.waitUntil("field on its map", new Phone.Condition() {
			public boolean holds() throws Exception {
				Assert.assertTrue("no slot browser", Phone.phase() != 2);
				return DataReader.current != null && DataReader.current.currentIndex == 2;
			}
		});
		Phone.at(0, 8, 12);
		Assert.assertEquals(1234, Game.saveData.gold);
		Assert.assertEquals(7, Game.saveData.members[1].hp);
	}
}
