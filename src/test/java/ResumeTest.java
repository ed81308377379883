/*
 * The start takes up the game kept in slot 3: a game quit from the party menu runs again at the
 * next start, without the slot browser, at the place left with its gold and party.
 */
import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

public class ResumeTest {

	@Test
	public void gameQuitFromThePartyMenuIsTakenUpAtTheNextStart() throws Exception {
		final BattleMenu field = Phone.newGame();
		for (int t = 0; t < 40 && ((int[]) Phone.get(field, "playerPos"))[1] == 11; t++) {
			Phone.hold(Phone.DOWN, 1);
		}
		Game.saveData.gold = 1234;
		Game.saveData.members[1].hp = 7;
		for (int i = 0; i < 40 && field.currentIndex != 8; i++) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		// The top list's last row, Quit, and its first option
		for (int i = 0; i < 7; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitUntil("quit question", new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((Game) Phone.get(field, "commandMenu")).currentIndex == 25;
			}
		});
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("slot browser", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.phase() == 2 && DataReader.current == null;
			}
		});

		// The next start, as a new run: no save read yet, the start-up from its beginning
		set(Game.class, "slotLoaded", new boolean[4]);
		set(Game.class, "slotData", new byte[4][]);
		set(DataReader.class, "phase", Integer.valueOf(0));
		Phone.waitUntil("field on its map", new Phone.Condition() {
			public boolean holds() throws Exception {
				Assert.assertTrue("no slot browser", Phone.phase() != 2);
				return DataReader.current instanceof BattleMenu && DataReader.current.currentIndex == 2;
			}
		});
		Assert.assertEquals(1234, Game.saveData.gold);
		Assert.assertEquals(7, Game.saveData.members[1].hp);
		int[] place = (int[]) Phone.get(DataReader.current, "playerPos");
		Assert.assertEquals("world map", 0, Game.saveData.mapId);
		Assert.assertEquals("one step down the road", 8 * 100 + 12, place[0] * 100 + place[1]);
	}

	private static void set(Class type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
