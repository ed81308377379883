/*
 * The events the code runs by itself, reached through the data (WORLD.md gives the places): the
 * class change (flag 27, global script 6), the key items and the Bell (flag 41, global script 7),
 * the crystals and the party menu's emblems (flags 45-48), the scene at (153,147) (flags 34/35),
 * the toll (gold) and the bridge it opens (a tile set by the world's start script), and the
 * script's actor move (op 22) on the town's wandering villager and a hidden shopkeeper. The town's
 * people stand round (11,5); the far island's roads (tile 38) have no encounters.
 */
import java.awt.image.BufferedImage;

import org.junit.Assert;
import org.junit.Test;

public class EventTest {

	@Test
	public void sageChangesEveryJobAndAKnightWearsAnAxe() throws Exception {
		Phone.town();
		Phone.walk(Phone.UP, 9, Phone.RIGHT, 1);
		Phone.hold(Phone.RIGHT, 1);
		// The sage's words, then global script 6: a flash, a glow and its dialog
		for (int i = 0; i < 20 && dialog() != 1289; i++) {
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals("global script 6's dialog", 1289, dialog());
		Phone.frames(20);
		Phone.shot("class-change");
		Phone.talk();
		int[] jobs = { 6, 7, 10, 11 };
		for (int m = 0; m < 4; m++) {
			Assert.assertEquals(jobs[m], Game.saveData.members[m].classId);
		}
		Phone.state(2);
		Phone.menu();
		Phone.shot("class-change-menu");
		Assert.assertEquals("the new job's name", "Knight", DataReader.toText(DataReader.loadString(26 + 6)));
		// The spell shops' learn panel names job 6 + b for bit 8 + b of a spell's mask: Cure names
		// the Sage (job 10), and it is the Sage's own bit
		int cure = Game.skillTable[1][9];
		Assert.assertTrue("Cure names the Sage", (cure & 0x100 << (10 - 6)) != 0);
		Assert.assertEquals("Cole learns by that bit", 0x100 << (10 - 6), Game.saveData.members[2].equipMask() & cure);
		// Equipment, Aldo, the weapon slot, the axe (fighters only: job 6 is the fighter changed)
		Game.addItem(11, 1);
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		Phone.waitUntil("the axe worn", new Phone.Condition() {
			public boolean holds() {
				return Game.saveData.members[0].weaponSlot == 11 - 7;
			}
		});
	}

	@Test
	public void bellIsGivenListedAndRungWithItsDialog() throws Exception {
		Phone.town();
		Phone.walk(Phone.UP, 9, Phone.LEFT, 1);
		Phone.talk(Phone.LEFT);
		Assert.assertEquals("the Letter", 89, Game.saveData.keyItems[0]);
		Assert.assertEquals("the Bell", 104, Game.saveData.keyItems[1]);
		// Items, Key items: the list shows both names
		Phone.menu();
		Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		Menu list = (Menu) Phone.get(PartyScreen.class, "keyItemMenu");
		Assert.assertEquals("Letter", DataReader.toText(list.cellTexts[0]));
		Assert.assertEquals("Bell", DataReader.toText(list.cellTexts[1]));
		Phone.shot("key-items");
		// The Bell picked and used: the menu leaves and global script 7 shows its dialog
		Phone.keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		Phone.waitUntil("the Bell's dialog", new Phone.Condition() {
			public boolean holds() throws Exception {
				return dialog() == 1294;
			}
		});
		Phone.frames(20);
		Phone.shot("bell");
		Phone.talk();
		Assert.assertTrue(Game.saveData.flags[41] && Game.saveData.flags[39]);
	}

	@Test
	public void eachCrystalLightsTheEmblemItNames() throws Exception {
		BattleMenu field = Phone.newGame();
		Phone.warp(0, 7, 140, 1);
		// The shrines west of the dock name red, blue, green, yellow; the party menu draws each
		// emblem (12x16 at 229 + 21i, 170) in its colour, grey while unlit
		int[] colours = { 0xDC2828, 0x285AE6, 0x28B43C, 0xE6C81E };
		for (int i = 0; i < 4; i++) {
			Phone.walk(Phone.LEFT, 1);
			Phone.talk();
			Assert.assertEquals("shrine " + i + "'s dialog", 1290 + i, dialog());
			Phone.menu();
			BufferedImage screen = Phone.shot("crystals-" + i);
			for (int e = 0; e < 4; e++) {
				int rgb = screen.getRGB(229 + 21 * e + 6, 178) & 0xFFFFFF;
				Assert.assertEquals("emblem " + e + " after shrine " + i, e <= i, rgb == colours[e]);
			}
			for (int t = 0; t < 20 && field.currentIndex == 8; t++) {
				Phone.press(Phone.SOFT_RIGHT);
			}
			Phone.state(2);
		}
	}

	@Test
	public void lightOnTheCapePlaysItsSceneOnce() throws Exception {
		final BattleMenu field = Phone.town();
		Phone.walk(Phone.UP, 10, Phone.RIGHT, 3, Phone.UP, 1);
		Phone.talk(Phone.RIGHT);
		Assert.assertTrue(Game.saveData.flags[34]);
		Phone.warp(0, 153, 145, 0);
		Assert.assertEquals("the spot's tile", 103, ((Byte) Phone.call(field, "getTile", 153, 147)).intValue());
		Phone.walk(Phone.DOWN, 2);
		Phone.state(11);
		Phone.frames(40);
		Phone.shot("cape-scene");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.at(0, 153, 147);
		Assert.assertTrue("seen", Game.saveData.flags[35]);
		Phone.walk(Phone.UP, 1, Phone.DOWN, 1);
		Phone.frames(10);
		Assert.assertEquals("not again", 2, field.currentIndex);
	}

	@Test
	public void tollRefusesWithoutGoldAndTakesIt() throws Exception {
		Phone.town();
		Phone.walk(Phone.UP, 10, Phone.RIGHT, 1, Phone.UP, 1);
		Phone.hold(Phone.RIGHT, 1);
		Game.saveData.gold = 99;
		Phone.talk();
		Assert.assertEquals("refused", 1284, dialog());
		Assert.assertEquals(99, Game.saveData.gold);
		Assert.assertFalse(Game.saveData.flags[71]);
		Game.saveData.gold = 300;
		Phone.talk();
		Assert.assertEquals("paid", 1285, dialog());
		Assert.assertEquals("the toll taken", 200, Game.saveData.gold);
		Assert.assertTrue(Game.saveData.flags[71]);
	}

	@Test
	public void bridgeOpenedByTheTollLetsThePartyCross() throws Exception {
		Phone.newGame();
		Game.saveData.flags[71] = true;
		Phone.warp(0, 153, 143, 0);
		Phone.walkTo(0, 153, 145, Phone.DOWN, 2);
	}

	@Test
	public void scriptedMoveWaitsForAWalkerAndSkipsAHiddenActor() throws Exception {
		BattleMenu field = Phone.town();
		final int[] states = (int[]) Phone.get(field, "actorStates");
		final int[] y = (int[]) Phone.get(field, "actorY");
		final int[] nextY = (int[]) Phone.get(field, "actorNextY");
		int[] x = (int[]) Phone.get(field, "actorX");
		// A step of his own that is not upwards, so it ends off the tile above his target
		Phone.waitUntil("the villager's own step", new Phone.Condition() {
			public boolean holds() {
				return states[0] == 200 && nextY[0] >= y[0];
			}
		});
		int stopX = ((int[]) Phone.get(field, "actorNextX"))[0];
		int stopY = nextY[0];
		// Move actor 0 down: it goes once its own step has ended
		Phone.script(field, new byte[] { 22, 0, 0, 16 });
		Assert.assertEquals(stopX, x[0]);
		Assert.assertEquals("a tile down from where it stopped", stopY + 1, y[0]);
		// Hide actor 1, move it (it stays), show it again
		int[] at = { x[1], y[1] };
		Phone.script(field, new byte[] { 19, 1, 22, 1, 3, 18, 1, 16 });
		Assert.assertEquals(at[0], x[1]);
		Assert.assertEquals(at[1], y[1]);
	}

	// The text id of the field's last dialog
	private static int dialog() throws Exception {
		return Phone.getInt(DataReader.current, "dialogId");
	}
}
