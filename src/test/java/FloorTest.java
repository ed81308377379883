/*
 * What stepping and looking do beyond warps and talk, played on the places WORLD.md gives them:
 * the damage floor, the door to the room on layer 1, the pit and the secret walls of the deep
 * cave (B2-B4, below the stairs down of B1), and the town's sign.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import org.junit.Assert;
import org.junit.Test;

public class FloorTest {

	private static BattleMenu field;

	@Test
	public void damageFloorCostsOneHpAStepButNeverTheLast() throws Exception {
		b2();
		Combatant[] party = Game.saveData.members;
		int hp = party[0].hp;
		party[1].hp = 2;
		walk(Phone.RIGHT, 3);
		at(28, 5, 5);
		Assert.assertEquals("three steps on tile 4", hp - 3, party[0].hp);
		Assert.assertEquals("not below 1", 1, party[1].hp);
	}

	@Test
	public void doorOpensOntoTheRoomOnTheOtherLayerAndClosesBehind() throws Exception {
		b2();
		walk(Phone.UP, 1);
		at(28, 2, 4);
		Assert.assertEquals("open", 14, tile(2, 4));
		Assert.assertEquals(1, Game.saveData.layer);
		walk(Phone.UP, 1);
		at(28, 2, 3);
		BufferedImage room = Phone.shot("floor-door-room");
		// The floor right of the party (lit: 0x706050), and the hermit above the party, who shows
		// on layer 1 only, against the floor above that tile
		Assert.assertEquals("the floor in the alternate palette", 0x383028, room.getRGB(169, 110) & 0xFFFFFF);
		Assert.assertTrue("the hermit is drawn", differs(room, 152, 88, 168, 88));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the hermit's words", new Phone.Condition() {
			public boolean holds() throws Exception {
				return String.valueOf(Phone.get(field, "dialogText")).startsWith("Shh");
			}
		});
		close();
		walk(Phone.DOWN, 2);
		at(28, 2, 5);
		Assert.assertEquals("closed", 13, tile(2, 4));
		Assert.assertEquals(0, Game.saveData.layer);
	}

	@Test
	public void pitDropsThePartyToTheFloorBelow() throws Exception {
		b2();
		walk(Phone.RIGHT, 4);
		at(18, 1, 1);
	}

	@Test
	public void secretWallsLetThePartyThrough() throws Exception {
		b2();
		walk(Phone.RIGHT, 4);
		at(18, 1, 1);
		// B3's tile 42 at (2, 1), then B4's tile 60 at (3, 1): walls on every other map
		walk(Phone.RIGHT, 2);
		at(18, 3, 1);
		walk(Phone.RIGHT, 1);
		at(10, 2, 1);
		walk(Phone.RIGHT, 2);
		at(10, 4, 1);
	}

	@Test
	public void townSignIsRead() throws Exception {
		newGame();
		walk(Phone.UP, 1);
		at(1, 11, 14);
		walk(Phone.UP, 13);
		walk(Phone.LEFT, 4);
		at(1, 7, 1);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the sign's words", new Phone.Condition() {
			public boolean holds() throws Exception {
				return String.valueOf(Phone.get(field, "dialogText")).startsWith("RIVERTON");
			}
		});
		Phone.frames(10);
		Phone.shot("floor-sign");
		close();
	}

	// A new game, the script of the world's cave tile (18, 19), then B1's stairs down: B2 at (2, 5)
	private static void b2() throws Exception {
		newGame();
		int[] x = (int[]) Phone.get(field, "moveQueue");
		int[] y = (int[]) Phone.get(field, "pageList");
		for (int i = 0; i < x.length; i++) {
			if (x[i] == 18 && y[i] == 19) {
				call("startScript", new Class[] { byte[].class },
						new Object[] { ((byte[][]) Phone.get(field, "eventData"))[((byte[]) Phone.get(field, "rawBuffer"))[i]] });
			}
		}
		at(2, 2, 20);
		walk(Phone.RIGHT, 2);
		walk(Phone.DOWN, 1);
		at(28, 2, 5);
	}

	// Ends a running game (field state 17, the party menu's quit) and starts one in the first slot
	private static void newGame() throws Exception {
		Phone.start();
		if (Phone.phase() == 3) {
			DataReader.current.targetIndex = 17;
		}
		field = Phone.newGame();
	}

	// Holds the key until the party has moved a tile or changed maps, n times
	private static void walk(int key, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			int[] from = { Game.saveData.mapId, pos()[0], pos()[1] };
			for (int t = 0; t < 40 && from[0] == Game.saveData.mapId && from[1] == pos()[0] && from[2] == pos()[1]; t++) {
				Phone.hold(key, 1);
			}
		}
	}

	// Waits until the party stands still on the map at x, y
	private static void at(final int map, final int x, final int y) throws Exception {
		Phone.waitUntil("map " + map + " at " + x + ", " + y, new Phone.Condition() {
			public boolean holds() throws Exception {
				return Game.saveData.mapId == map && pos()[0] == x && pos()[1] == y && field.currentIndex == 2
						&& Phone.getInt(field, "sceneMode") == 0 && Phone.get(field, "dirty").equals(Boolean.TRUE);
			}
		});
	}

	private static void close() throws Exception {
		for (int i = 0; i < 10 && Phone.getInt(field, "sceneMode") != 0; i++) {
			Phone.press(Phone.FIRE);
		}
	}

	private static int[] pos() throws Exception {
		return (int[]) Phone.get(field, "playerPos");
	}

	private static int tile(int x, int y) throws Exception {
		return ((Number) call("getTile", new Class[] { int.class, int.class }, new Object[] { Integer.valueOf(x), Integer.valueOf(y) }))
				.intValue();
	}

	private static Object call(String name, Class[] types, Object[] args) throws Exception {
		Method method = BattleMenu.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(field, args);
	}

	// Whether the 16x16 blocks at x, y and u, v differ
	private static boolean differs(BufferedImage image, int x, int y, int u, int v) {
		for (int i = 0; i < 256; i++) {
			if (image.getRGB(x + i % 16, y + i / 16) != image.getRGB(u + i % 16, v + i / 16)) {
				return true;
			}
		}
		return false;
	}
}
