/*
 * The field's jobs played with keys from a new game (WORLD.md gives the places): warps into and
 * out of the town and the cave and the return warp, talking, a chest, a shop, the inn with its
 * save, the church, the ship, a random encounter, the overview map and the ending. The world's
 * road (tile 38) has no encounters, so walks on it are not cut short.
 */
import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

public class FieldTest {

	private static BattleMenu field;

	@Test
	public void townAndCaveAreEnteredAndLeft() throws Exception {
		town();
		walk(Phone.DOWN, 2);
		at(0, 8, 10);
		walk(Phone.DOWN, 11);
		walk(Phone.RIGHT, 10);
		walk(Phone.UP, 2);
		at(2, 2, 20);
		walk(Phone.DOWN, 1);
		at(0, 18, 19);
	}

	@Test
	public void returnWarpTakesThePartyBackOutOfTheTown() throws Exception {
		town();
		menu();
		// Magic, Dara, her Return (level 5): the menu leaves with code 2 and script 4 runs
		keys(new int[] { Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE,
				Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE });
		at(0, 8, 10);
		Assert.assertEquals("its use is spent", 0, Game.saveData.members[3].skillUses[4]);
	}

	@Test
	public void villagerTurnsToThePlayerAndTalks() throws Exception {
		town();
		walk(Phone.UP, 6);
		int[] villagerX = (int[]) Phone.get(field, "actorX");
		int[] villagerY = (int[]) Phone.get(field, "actorY");
		// He wanders: step towards him until he stands next to the player, then face him
		for (int i = 0; i < 60 && getInt("talkTarget") < 0; i++) {
			int dx = villagerX[0] - pos()[0];
			int dy = villagerY[0] - pos()[1];
			int key = Math.abs(dx) > Math.abs(dy) ? dx > 0 ? Phone.RIGHT : Phone.LEFT : dy > 0 ? Phone.DOWN : Phone.UP;
			Phone.hold(key, 1);
			if (Math.abs(dx) + Math.abs(dy) == 1) {
				Phone.press(Phone.FIRE);
				Phone.frames(2);
			}
		}
		Assert.assertEquals("the villager is talked to", 0, getInt("talkTarget"));
		Assert.assertEquals("he faces the player", (pos()[2] + 2) % 4, ((int[]) Phone.get(field, "actorDirection"))[0]);
		Assert.assertEquals("his dialog is open", 10, getInt("sceneMode"));
		talk();
	}

	@Test
	public void chestGivesItsItemOnce() throws Exception {
		town();
		walk(Phone.UP, 7);
		walk(Phone.LEFT, 7);
		walk(Phone.UP, 3);
		int potions = count(1);
		talk();
		Assert.assertEquals("two potions more", potions + 2, count(1));
		Assert.assertTrue("the chest is taken", Game.saveData.itemsTaken[0]);
		talk();
		Assert.assertEquals("an empty chest gives nothing", potions + 2, count(1));
	}

	@Test
	public void shopSellsADaggerAndBuysAPotion() throws Exception {
		town();
		walk(Phone.LEFT, 6);
		walk(Phone.UP, 4);
		Phone.hold(Phone.LEFT, 1);
		int daggers = count(8);
		// The greeting, then Buy, the first weapon (Dagger, 60 gold), one, confirmed
		for (int i = 0; i < 12 && Game.saveData.gold == 300; i++) {
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals("gold drops by the price", 240, Game.saveData.gold);
		Assert.assertEquals("the dagger is held", daggers + 1, count(8));
		// Back to Buy / Sell / Exit, then Sell the first held item, one
		for (int i = 0; i < 6 && getInt("delayTicks") != 1; i++) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		Phone.press(Phone.DOWN);
		for (int i = 0; i < 8 && Game.saveData.gold == 240; i++) {
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals("a potion sells for half its price", 260, Game.saveData.gold);
	}

	@Test
	public void innRestsAndSavesAndTheSlotContinues() throws Exception {
		town();
		walk(Phone.RIGHT, 6);
		walk(Phone.UP, 4);
		Phone.hold(Phone.LEFT, 1);
		Game.saveData.members[0].hp = 1;
		// Greeting, Rest, Yes: 10 gold; then the slot list, slot 1, Yes
		for (int i = 0; i < 12 && Game.saveData.gold == 300; i++) {
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals(290, Game.saveData.gold);
		Assert.assertEquals("hp is full", Game.saveData.members[0].maxHp, Game.saveData.members[0].hp);
		int slot = Game.activeMember;
		for (int i = 0; i < 20 && getInt("charIndex") != 6; i++) {
			Phone.press(Phone.FIRE);
		}
		keys(new int[] { Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT });
		// Quit from the party menu (its last row): the slot browser shows the saved slot
		menu();
		keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE,
				Phone.UP, Phone.FIRE });
		browser();
		Assert.assertTrue("the slot is filled", Game.playerSlots[slot].members[0].maxHp > 0);
		Assert.assertEquals(slot, Game.getSelected());
		Phone.press(Phone.FIRE);
		field = running();
		at(1, 17, 10);
		Assert.assertEquals(290, Game.saveData.gold);
	}

	@Test
	public void churchRevivesAFallenMember() throws Exception {
		town();
		walk(Phone.RIGHT, 6);
		walk(Phone.UP, 4);
		Phone.hold(Phone.RIGHT, 1);
		Combatant bree = Game.saveData.members[1];
		bree.status = 1;
		bree.hp = 0;
		// Greeting, Bree chosen, Yes: 20 gold
		for (int i = 0; i < 20 && bree.hp == 0; i++) {
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals("revived with 1 hp", 1, bree.hp);
		Assert.assertEquals(0, bree.status);
		Assert.assertEquals(280, Game.saveData.gold);
	}

	@Test
	public void harbourMasterGivesTheShipThatSailsToTheIsland() throws Exception {
		town();
		walk(Phone.RIGHT, 8);
		walk(Phone.UP, 1);
		Phone.hold(Phone.RIGHT, 1);
		talk();
		Assert.assertTrue("the ship's flag", Game.saveData.flags[16]);
		walk(Phone.DOWN, 1);
		walk(Phone.LEFT, 8);
		walk(Phone.DOWN, 1);
		at(0, 8, 10);
		walk(Phone.DOWN, 2);
		walk(Phone.RIGHT, 15);
		at(0, 23, 12);
		Assert.assertEquals("aboard", 2, Game.saveData.vehicle);
		walk(Phone.RIGHT, 2);
		at(0, 25, 12);
		Assert.assertEquals("landed on the island's dock", 0, Game.saveData.vehicle);
	}

	@Test
	public void walkingOffTheRoadMeetsABattle() throws Exception {
		newGame();
		walk(Phone.LEFT, 1);
		for (int i = 0; i < 200 && field.currentIndex == 2; i++) {
			walk(i % 2 == 0 ? Phone.LEFT : Phone.RIGHT, 1);
		}
		Phone.waitUntil("battle (field state 5)", new Phone.Condition() {
			public boolean holds() {
				return field.currentIndex == 5;
			}
		});
	}

	@Test
	public void overviewMapOpensZoomsAndCloses() throws Exception {
		newGame();
		Phone.press('0');
		state(16);
		Phone.frames(5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.frames(10);
		Assert.assertEquals("zoomed in", 1, getInt("selectionCol"));
		Phone.press(Phone.SOFT_RIGHT);
		state(2);
	}

	@Test
	public void finalBattleWonEndsTheGame() throws Exception {
		newGame();
		for (int member = 0; member < 4; member++) {
			Combatant c = Game.saveData.members[member];
			c.attack = c.defense = c.speed = 120;
			c.attackBase = 999;
			c.maxHp = c.hp = 999;
		}
		// What the master's script op [7, 3, 123] sets (beginWalk)
		set("startY", 3);
		set("warpSrc", 123);
		Field lock = BattleMenu.class.getDeclaredField("lockInput");
		lock.setAccessible(true);
		lock.setBoolean(field, true);
		field.targetIndex = 3;
		state(5);
		for (int i = 0; i < 300 && field.currentIndex == 5; i++) {
			Phone.press(Phone.FIRE);
		}
		// The closing text (right soft key skips it), then the last picture waits for the left one
		state(11);
		Phone.press(Phone.SOFT_RIGHT);
		state(19);
		Assert.assertTrue(Game.saveData.flags[35]);
		Phone.press(Phone.SOFT_LEFT);
		browser();
	}

	/**
	 * A new game on the world map at (8, 11): a running session ends (field state 17, as the
	 * party menu's quit ends it), and the browser's first empty slot starts.
	 */
	private static void newGame() throws Exception {
		Phone.start();
		if (Phone.phase() == 3) {
			DataReader.current.targetIndex = 17;
		}
		browser();
		while (Game.playerSlots[Game.getSelected()].members[0].maxHp != 0) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		field = running();
		at(0, 8, 11);
	}

	// A new game's party at the town's gate (11, 14)
	private static void town() throws Exception {
		newGame();
		walk(Phone.UP, 1);
		at(1, 11, 14);
	}

	private static BattleMenu running() throws Exception {
		Phone.waitUntil("field on its map", new Phone.Condition() {
			public boolean holds() {
				return DataReader.current instanceof BattleMenu && DataReader.current.currentIndex == 2;
			}
		});
		return (BattleMenu) DataReader.current;
	}

	private static void browser() throws Exception {
		Phone.waitUntil("slot browser", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.phase() == 2;
			}
		});
	}

	private static void state(final int state) throws Exception {
		Phone.waitUntil("field state " + state, new Phone.Condition() {
			public boolean holds() {
				return field.currentIndex == state;
			}
		});
	}

	// Waits until the party stands on the map at x, y, ready for keys
	private static void at(final int map, final int x, final int y) throws Exception {
		Phone.waitUntil("map " + map + " at " + x + ", " + y, new Phone.Condition() {
			public boolean holds() throws Exception {
				return Game.saveData.mapId == map && pos()[0] == x && pos()[1] == y && field.currentIndex == 2
						&& getInt("sceneMode") == 0 && Phone.get(field, "dirty").equals(Boolean.TRUE);
			}
		});
	}

	// Walks n tiles a step at a time; a map change ends the walk
	private static void walk(int key, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			int x = pos()[0];
			int y = pos()[1];
			int map = Game.saveData.mapId;
			for (int t = 0; t < 40 && pos()[0] == x && pos()[1] == y && map == Game.saveData.mapId; t++) {
				Phone.hold(key, 1);
			}
		}
	}

	// Looks at what the party faces, then turns the dialog's pages until it is closed
	private static void talk() throws Exception {
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 30 && (getInt("sceneMode") != 0 || getInt("talkTarget") >= 0); i++) {
			Phone.press(Phone.FIRE);
		}
	}

	// Opens the party menu at its top list
	private static void menu() throws Exception {
		for (int i = 0; i < 40 && field.currentIndex != 8; i++) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		Phone.frames(5);
	}

	private static void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			Phone.press(codes[i]);
		}
	}

	private static int[] pos() throws Exception {
		return (int[]) Phone.get(field, "playerPos");
	}

	private static int getInt(String name) throws Exception {
		return Phone.getInt(field, name);
	}

	private static void set(String name, int value) throws Exception {
		Field member = BattleMenu.class.getDeclaredField(name);
		member.setAccessible(true);
		member.setInt(field, value);
	}

	private static int count(int item) {
		int row = Game.findItemIndex(item);
		return row < 0 ? 0 : Game.saveData.items[row][1];
	}
}
